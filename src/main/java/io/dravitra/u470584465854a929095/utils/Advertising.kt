/*
 * Wraps the Google Play advertising ID lookup in an Observable that emits one value and then
 * completes.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import rx.Observable

object Advertising {

  fun getId(ctx: Context): Observable<String> {
    return Observable.create<String> { s ->
      try {
        val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
        s.onNext(idInfo?.id)
      } catch (e: Exception) {
        // A failed lookup still emits exactly one value, null, before completion.
        s.onNext(null)
      }
      s.onCompleted()
    }
  }
}
