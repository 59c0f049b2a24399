/*
 * Supplies the ride-specific parts of a wall screen: the ride photo upload selector, the hosting
 * activity's ride stream as the wall's subject, and feed pages keyed by that ride's id.
 */
package io.dravitra.u470584465854a929095.fragments.ride

import android.content.Intent
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.fragments.WallFragment
import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.WallTextable
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import rx.Observable

class RideWallFragment : WallFragment() {

    /**
     * Resolved on first use, so the fragment must be attached by then; any other host activity
     * makes the cast throw.
     */
    private val rideActivity: RideActivity by lazy { activity as RideActivity }

    override fun getPhotoUploadSelector(): Int {
        return ImageUploaderIntentService.UPLOAD_SELECT_RIDE_PHOTO
    }

    override val wallTextableObservable: Observable<WallTextable> get() {
        // Each access builds a new cached stream, so replay is shared only among subscribers of
        // one returned instance.
        return (rideActivity.obsRide as Observable<WallTextable>).cache()
    }

    override fun getFeedsObservable(wallTextable: WallTextable, page: Int): Observable<List<Feed>> {
        // The subject must also be a Base to supply its id.
        return rideActivity.backend.rideWall.list((wallTextable as Base).id, page)
    }

    override fun getPublishActivityIntent(wallTextable: WallTextable, intent: Intent): Intent {
        // The intent is returned unchanged.
        return intent
    }
}
