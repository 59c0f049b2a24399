/*
 * Connects the shared wall to an event. The wall subject is the activity's event stream, and feed
 * pages come from the event wall endpoint by event id. Uploads use the event-photo selector, and
 * the publish intent passes through unchanged.
 */
package io.dravitra.u470584465854a929095.fragments.event

import android.content.Intent

import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.fragments.WallFragment
import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.WallTextable
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService

import rx.Observable

class EventWallFragment : WallFragment() {

    private val eventActivity: EventActivity by lazy { activity as EventActivity }

    override fun getPhotoUploadSelector(): Int {
        return ImageUploaderIntentService.UPLOAD_SELECT_EVENT_PHOTO
    }

    override val wallTextableObservable: Observable<WallTextable> get() {
        // Each read of this property builds a new cached stream, so only subscribers of one
        // returned stream share its emissions.
        return  (eventActivity.obsEvent as Observable<WallTextable>).cache()
    }

    override fun getFeedsObservable(wallTextable: WallTextable, page: Int): Observable<List<Feed>> {
        return eventActivity.backend.eventWall.list((wallTextable as Base).id, page)
    }

    override fun getPublishActivityIntent(wallTextable: WallTextable, intent: Intent): Intent {
        return intent
    }
}
