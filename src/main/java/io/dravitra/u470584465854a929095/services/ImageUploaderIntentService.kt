/*
 * Turns one upload intent into one multipart request and reports the outcome. The extras become
 * request bodies, the selector picks the backend call, and the worker thread blocks until the
 * first result. A result is handed to the bus from the main looper, while a failure is logged and
 * shown as a toast. Each intent finishes before the next one starts.
 */
package io.dravitra.u470584465854a929095.services

import android.app.IntentService
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.AccessControl
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.ImageUploadUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import rx.Observable

/**
 * Uploads one picked image per intent, off the main thread, to the endpoint that UPLOAD_SELECTOR
 * names; ID is the owning entity (a String for points of interest, a Long otherwise). The created
 * feed entry or photo is posted on the bus, where walls and profiles pick it up.
 */
class ImageUploaderIntentService : IntentService(TAG) {

    /**
     * Built on first use from what AppPersistence(this).find() returns, then reused for later
     * intents while the service lives.
     */
    private val backend by lazy { Backend(this, AppPersistence(this).find()) }

    override fun onHandleIntent(intent: Intent?) {
        // Missing extras, a missing image Uri or an image that yields no request body end the
        // intent with no request and no toast.
        val extras = intent?.extras ?: return
        val imageUri = extras.getParcelable<Uri>(IMAGE_PATH) ?: return
        val photo = ImageUploadUtils.getImageRequestBody(this, imageUri) ?: return
        // toString lets both kinds of id travel as text: a Long 42 becomes "42", and toLong turns
        // it back into 42.
        val id = extras.get(ID)?.toString()
        val name = part(extras.getString(PHOTO_NAME))
        val album = part(extras.getString(ALBUM_NAME))
        // An absent key sends no access part at all; a present key sends PUBLIC or PRIVATE.
        val accessControl = if (extras.containsKey(PHOTO_IS_PUBLIC))
            part(if (extras.getBoolean(PHOTO_IS_PUBLIC)) AccessControl.PUBLIC.name else AccessControl.PRIVATE.name)
        else null
        // The tags go out as one JSON text part written by the shared Gson.
        val tags = (extras.getSerializable(TAG_ENTITIES) as TagEntities?)?.let { part(GsonUtils.getGson().toJson(it)) }

        // A missing selector reads as 0; like UPLOAD_SELECT_PHOTO and UPLOAD_SELECT_TRIP_PHOTO, it
        // falls to the else branch.
        val upload: Observable<*> = when (extras.getInt(UPLOAD_SELECTOR)) {
            UPLOAD_SELECT_PROFILE_PHOTO -> backend.accountProfilePhoto.post(photo, tags)
            UPLOAD_SELECT_PROFILE_COVER_PHOTO -> backend.accountProfileCoverPhoto.post(photo, tags)
            UPLOAD_SELECT_RIDE_PHOTO -> backend.ridePhoto.post(id?.toLong(), photo, album, name, accessControl, tags)
            UPLOAD_SELECT_EVENT_PHOTO -> backend.eventPhoto.post(id?.toLong(), photo, album, name, accessControl, tags)
            UPLOAD_SELECT_EVENT_COVER_PHOTO -> backend.eventProfileCoverPhoto.post(id?.toLong(), photo, tags)
            UPLOAD_SELECT_CLUB_PHOTO -> backend.groupPhoto.post(id?.toLong(), photo, album, name, accessControl, tags)
            UPLOAD_SELECT_CLUB_PROFILE_PHOTO -> backend.groupProfilePhoto.post(id?.toLong(), photo, tags)
            UPLOAD_SELECT_CLUB_PROFILE_COVER_PHOTO -> backend.groupProfileCoverPhoto.post(id?.toLong(), photo, tags)
            // Points of interest take the id as a String; without one the intent ends with no
            // upload.
            UPLOAD_SELECT_RIDESHARE_POI_PHOTO -> backend.pointOfInterestPhoto.post(id ?: return, photo, name, tags)
            // The account's own photos; the backend has no trip photo endpoint, so trip wall
            // pictures go there too.
            else -> backend.photo.post(photo, album, name, accessControl, tags)
        }
        try {
            // Blocks until the first emitted item or completion. An empty stream gives null and
            // posts nothing, and a failure is rethrown here and caught below.
            val result: Any? = upload.toBlocking().toIterable().firstOrNull()
            // The bus delivers on the main thread only.
            if (result != null) Handler(Looper.getMainLooper()).post { BusUtils.getInstance().post(result) }
        } catch (e: Exception) {
            Log.e(TAG, "upload failed", e)
            // Toasts need a looper thread, so the message is shown from the main looper rather
            // than from the worker.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(applicationContext, R.string.an_error_occured, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Wraps an optional text as a multipart form-data body; null in gives null out.
     */
    private fun part(text: String?): RequestBody? =
            text?.let { RequestBody.create(MediaType.parse("multipart/form-data"), it) }

    companion object {
        private const val TAG = "ImageUploader"

        val UPLOAD_SELECTOR = "upload_selector"
        val ID = "id"
        val IMAGE_PATH = "image_path"
        val PHOTO_NAME = "photo_name"
        val PHOTO_IS_PUBLIC = "photo_is_public"
        val TAG_ENTITIES = "tag_entities"
        val ALBUM_NAME = "album_name"

        val UPLOAD_SELECT_PHOTO = 1
        val UPLOAD_SELECT_PROFILE_PHOTO = 2
        val UPLOAD_SELECT_PROFILE_COVER_PHOTO = 3
        val UPLOAD_SELECT_RIDE_PHOTO = 4
        val UPLOAD_SELECT_EVENT_PHOTO = 5
        val UPLOAD_SELECT_EVENT_COVER_PHOTO = 6
        val UPLOAD_SELECT_CLUB_PHOTO = 7
        val UPLOAD_SELECT_CLUB_PROFILE_PHOTO = 8
        val UPLOAD_SELECT_CLUB_PROFILE_COVER_PHOTO = 9
        val UPLOAD_SELECT_RIDESHARE_POI_PHOTO = 10
        val UPLOAD_SELECT_TRIP_PHOTO = 11
    }
}
