/*
 * Reads the device's Settings.Secure ANDROID_ID string through the given context's content
 * resolver.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import android.provider.Settings

object DeviceId {
  fun get(context: Context): String {
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
  }
}
