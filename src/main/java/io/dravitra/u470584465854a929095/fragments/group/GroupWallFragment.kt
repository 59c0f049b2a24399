/*
 * Specializes the shared wall screen for a group hosted by GroupActivity. The wall source comes
 * from the activity's group stream, and feed pages come from the backend's group wall, looked up
 * by that source's id. When publishing, only a bare Group carrying the id fields is passed on.
 */
package io.dravitra.u470584465854a929095.fragments.group

import android.content.Intent
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.activities.PublishActivity
import io.dravitra.u470584465854a929095.fragments.WallFragment
import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.WallTextable
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import java.io.Serializable
import rx.Observable

class GroupWallFragment : WallFragment() {

    /**
     * The cast runs on first access and its result is kept, so the fragment must already be
     * attached to a GroupActivity by then.
     */
    private val groupActivity by lazy {
        activity as GroupActivity
    }

    override fun getPhotoUploadSelector(): Int =
        ImageUploaderIntentService.UPLOAD_SELECT_CLUB_PHOTO

    override val wallTextableObservable: Observable<WallTextable>
        get() = (groupActivity.obsGroup as Observable<WallTextable>).cache()

    override fun getFeedsObservable(wallTextable: WallTextable, page: Int): Observable<List<Feed>> {
        // This assumes the wall source is a Base; any other type fails the cast.
        return groupActivity.backend.groupWall.list((wallTextable as Base).id, page)
    }

    override fun getPublishActivityIntent(wallTextable: WallTextable, intent: Intent): Intent {
        // When the source is not a Base, the intent is returned without the extra.
        if (wallTextable !is Base) {
            return intent
        }
        // A fresh Group gets only id and idStr, so no other group data reaches the publish screen.
        val group = Group()
        group.id = (wallTextable as Base).id
        group.idStr = (wallTextable as Base).idStr
        return intent.putExtra(PublishActivity.WALL_TEXTABLE, group as Serializable)
    }
}
