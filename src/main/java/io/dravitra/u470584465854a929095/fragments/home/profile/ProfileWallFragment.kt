/*
 * Adapts the generic wall fragment to the signed-in user's own profile. The cached account is the
 * wall owner, and its id selects pages of the user's wall feed. Photo uploads use the plain photo
 * selector, and the publish intent always gets an upload id of 0.
 */
package io.dravitra.u470584465854a929095.fragments.home.profile

import android.content.Intent

import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.fragments.WallFragment
import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.WallTextable
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService

import rx.Observable

class ProfileWallFragment : WallFragment() {

    private val homeProfileActivity: HomeProfileActivity by lazy {
        activity as HomeProfileActivity
    }

    override fun getPhotoUploadSelector(): Int {
        return ImageUploaderIntentService.UPLOAD_SELECT_PHOTO
    }

    override val wallTextableObservable: Observable<WallTextable> get() {
        // Each read of this property builds a new cached observable, so caching holds only within
        // one returned instance. The cast assumes the account model is a WallTextable.
        return (homeProfileActivity.backend.accountGetFromCache as Observable<WallTextable>).cache()
    }

    override fun getFeedsObservable(wallTextable: WallTextable, page: Int): Observable<List<Feed>> {
        // The wall owner must also be a Base to supply the id, otherwise the cast fails.
        return homeProfileActivity.backend.userWall.list((wallTextable as Base).id, page)
    }

    override fun getPublishActivityIntent(wallTextable: WallTextable, intent: Intent): Intent {
        return intent.putExtra(ImageUploaderIntentService.ID, 0)
    }

}
