/*
 * Supplies the trip-specific pieces that WallFragment asks for. These are the trip photo upload
 * selector, the hosting TripActivity's trip as the wall's subject, and feed pages from the
 * backend's trip wall for a trip's id.
 */
package io.dravitra.u470584465854a929095.fragments.trip

import android.content.Intent

import io.dravitra.u470584465854a929095.activities.TripActivity
import io.dravitra.u470584465854a929095.fragments.WallFragment
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.Trip
import io.dravitra.u470584465854a929095.rest.models.WallTextable
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService

import rx.Observable

class TripWallFragment : WallFragment() {


  private val tripActivity: TripActivity by lazy { activity as TripActivity }


  override fun getPhotoUploadSelector(): Int {
    return ImageUploaderIntentService.UPLOAD_SELECT_TRIP_PHOTO
  }

  override val wallTextableObservable: Observable<WallTextable> get() {
    val observable = tripActivity.obsTrip
    // cache() replays the trip to later subscribers. Because this is a getter, each read builds a
    // new cached observable.
    return (observable as Observable<WallTextable>)
        .cache()
  }


  override fun getFeedsObservable(wallTextable: WallTextable, page: Int): Observable<List<Feed>> {
    // The textable is cast to Trip so its id can pick which trip wall page to fetch.
    return tripActivity.backend
        .tripWall.list((wallTextable as Trip).id, page)
  }

  override fun getPublishActivityIntent(wallTextable: WallTextable, intent: Intent): Intent {
    // The intent is returned unchanged, with no trip data added.
    return intent
  }

}
