/*
 * Gives WallFragment a user-specific source. The wall owner is the host UserActivity's user
 * stream, feed pages come from the backend's user wall list, and the publish intent is flagged as
 * not being a photo upload.
 */
package io.dravitra.u470584465854a929095.fragments.user

import android.content.Intent

import io.dravitra.u470584465854a929095.activities.PublishActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.fragments.WallFragment
import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.WallTextable

import rx.Observable

class UserWallFragment : WallFragment() {

    private val userActivity by lazy { activity as UserActivity }

    @Suppress("UNCHECKED_CAST")
    override val wallTextableObservable: Observable<WallTextable> get() {
        // cache() makes later subscribers to the returned observable replay the user already
        // emitted instead of resubscribing upstream.
        return (userActivity.obsUser as Observable<WallTextable>).cache()
    }

    override fun getFeedsObservable(wallTextable: WallTextable, page: Int): Observable<List<Feed>> {
        // This relies on the wall-textable being a Base, so its id can be read; any other type
        // throws ClassCastException.
        return userActivity.backend.userWall.list((wallTextable as Base).id, page)
    }

    override fun getPublishActivityIntent(wallTextable: WallTextable, intent: Intent) =
            intent.putExtra(PublishActivity.PHOTO_UPLOAD, false)

    override fun getPhotoUploadSelector(): Int =
        -1
}
