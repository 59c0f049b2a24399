/*
 * Shows one photo album as a grid. It reads the album id and flags from the launching intent and
 * waits for the cached account before loading the album once. It then fills a shared photo list,
 * page by page, through one adapter. Taps call each photo's onClick, and a long press offers
 * deletion only to the photo's owner. The upload menu item starts image selection, and the result
 * goes through PhotoEditUtils into an upload dialog whose callback starts
 * ImageUploaderIntentService with the album's details.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.Toast

import com.cocosw.bottomsheet.BottomSheet
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.PhotoAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener
import io.dravitra.u470584465854a929095.rest.models.Photo
import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils

class PhotoAlbumActivity : BaseActivity() {

    val gridView: GridView? by bindOptionalView(R.id.grid_view)

    /**
     * No default is given, so Bundle.getLong yields 0 when the extra is absent.
     */
    private val photoAlbumId by lazy { intent.extras.getLong(PHOTO_ALBUM_ID) }
    private val myPhotoAlbum by lazy { intent.extras.getBoolean(MY_PHOTO_ALBUM, false) }
    /**
     * Defaults to true. When true, photos are requested one page at a time and the endless scroll
     * listener is attached.
     */
    internal val paged by lazy { intent.extras.getBoolean(PAGED, true) }
    /**
     * Passed on unchanged to the upload service as its ID extra; 0 when absent.
     */
    internal val id by lazy { intent.extras.getLong(ID, 0) }


    /**
     * cache() makes every subscriber share one replayed result instead of issuing a new album
     * request.
     */
    val obsPhotoAlbum by lazy {
        backend.photoAlbum[photoAlbumId].prepareAsync().cache()
    }

    /**
     * Stays null until the album subscription delivers, so readers such as the upload callback
     * must tolerate null.
     */
    internal var photoAlbum: PhotoAlbum? = null

    /**
     * Tells the upload service which kind of photo upload this is; set once in onCreate from the
     * group flag.
     */
    internal var uploadSelector: Int = 0

    companion object {
        val GROUP_PHOTO_ALBUM = "groupPhotoAlbum"

        val PHOTO_ALBUM_ID = "photoAlbumId"
        val MY_PHOTO_ALBUM = "myPhotoAlbum"
        val PAGED = "paged"
        val PHOTO_ID = "photoId"
        val ID = "id"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_photo_album)
        sharedApp?.changeTheme(this)
        mActionBar?.setDisplayHomeAsUpEnabled(true)

        // The group flag defaults to false, which selects the ordinary photo upload.
        uploadSelector = if (intent.extras.getBoolean(GROUP_PHOTO_ALBUM, false))
            ImageUploaderIntentService.UPLOAD_SELECT_CLUB_PHOTO
        else
            ImageUploaderIntentService.UPLOAD_SELECT_PHOTO

        // The album setup is nested inside the account subscription so the long-press ownership
        // check can capture the current user.
        backend.accountGetFromCache.subscribe { user ->
            obsPhotoAlbum.subscribe { album ->
                photoAlbum = album
                mActionBar?.title = photoAlbum?.name
                // If the album has no count, string interpolation prints "null" in the subtitle.
                mActionBar?.subtitle = "${getString(R.string.contains)} ${photoAlbum?.totalPhotos} photos"
                gridView?.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                    val o = gridView?.getItemAtPosition(i)
                    val photo = o as Photo
                    photo.onClick(this)
                }
                gridView?.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
                    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long): Boolean {
                        val o = adapterView.getItemAtPosition(i)
                        val photo = o as Photo
                        // only the owner of the photo may delete it
                        if (user == null || photo.owner?.idStr != user.idStr)
                            // Returning false leaves the long press unhandled, so no sheet appears
                            // for photos the user doesn't own.
                            return false
                        BottomSheet.Builder(this@PhotoAlbumActivity, R.style.BottomSheet_StyleDialog).title(getString(R.string.photo_options))
                                .sheet(R.id.delete, IconUtils.getDarkButtonBottomMenuIcon(this@PhotoAlbumActivity, GoogleMaterial.Icon.gmd_delete), getString(R.string._delete))
                                .listener { di, item ->
                                    if (item == R.id.delete) {
                                        photo.delete(backend)
                                        // The photo is removed locally right after the delete call
                                        // and the grid is refreshed, without waiting for the
                                        // backend.
                                        photos.remove(photo)
                                        adapter.notifyDataSetChanged()
                                    }
                                }.show()
                        return true
                    }
                }
                gridView?.adapter = adapter
                if (paged) {
                    // Attached only in paged mode; in the other mode the single initial call loads
                    // everything.
                    gridView?.setOnScrollListener(object : EndlessScrollListener() {
                        override fun onLoadMore(page: Int, totalItemsCount: Int) {
                            // The listener's page is lowered by one before the request; for
                            // example, page 2 requests page 1.
                            getPhotos(page - 1)
                        }
                    })
                }
                // Loads the first page; with paging off, the query map is empty.
                getPhotos(0)
            }
        }
    }

    internal val photos: MutableList<Photo> = mutableListOf()

    internal val adapter by lazy { PhotoAdapter(this, photos) }

    /**
     * Appends each response's photos to the shared list in arrival order. A null photo list adds
     * nothing, but the adapter is still notified.
     */
    fun getPhotos(page: Int) {
        backend.photoAlbum.get(photoAlbumId, if (paged) mapOf("page" to "$page") else mapOf()).subscribeAsync {
            if (it.photos != null)
                photos.addAll(it.photos)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only the user's own album gets the upload menu. Returning true still shows the menu when
        // it is empty.
        if (myPhotoAlbum)
            menuInflater.inflate(R.menu.photo_album, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.upload -> {
                // Falls through to the final return true, which marks the item as handled.
                selectPhoto()
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun selectPhoto() {
        try {
            // The callback stores the requested image's URI so that onActivityResult can pass it
            // back to PhotoEditUtils.
            PhotoEditUtils.requestImageIntent(this) { uri -> selectedImageUri = uri }
        } catch (e: Exception) {
            // A failure here is only printed, so no image picker opens.
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result is ignored before it reaches PhotoEditUtils.
        if (resultCode != Activity.RESULT_OK) return
        // The URI stored at request time goes in alongside the result data.
        PhotoEditUtils.onImageActivityResult(this, requestCode, resultCode, data, selectedImageUri) { uri ->
            ImageUploadDialogFragment.newInstance(uri.toString(), object : ImageUploadCallback {
                override fun doUploadImage(name: String?, tagEntities: TagEntities?, imagePath: Uri?) {
                    val intent = Intent(this@PhotoAlbumActivity, ImageUploaderIntentService::class.java)
                    // If the album has not loaded yet, this puts a null name into the intent.
                    intent.putExtra(ImageUploaderIntentService.ALBUM_NAME, photoAlbum?.name)
                    intent.putExtra(ImageUploaderIntentService.UPLOAD_SELECTOR, uploadSelector)
                    intent.putExtra(ImageUploaderIntentService.IMAGE_PATH, imagePath)
                    intent.putExtra(ImageUploaderIntentService.PHOTO_NAME, name)
                    // Uploads from this screen are always marked not public.
                    intent.putExtra(ImageUploaderIntentService.PHOTO_IS_PUBLIC, false)
                    intent.putExtra(ImageUploaderIntentService.ID, id)
                    // The tag extra is added only when the dialog supplied tags.
                    if (tagEntities != null)
                        intent.putExtra(ImageUploaderIntentService.TAG_ENTITIES, tagEntities)
                    startService(intent)
                    Toast.makeText(this@PhotoAlbumActivity, getString(R.string.the_picture_upload_is_in_progress), Toast.LENGTH_LONG).show()
                }
            }).show(this@PhotoAlbumActivity.supportFragmentManager, "dialog")
        }
    }
}
