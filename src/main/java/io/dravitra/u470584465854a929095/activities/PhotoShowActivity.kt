/*
 * Shows one photo full screen and, when a positive photo id arrives in the extras, fetches that
 * photo's record to fill the action bar, the title, the like and comment bar and an owner-only
 * delete action. onCreate sets up the window and icons, starts loading the image from the extras
 * URL, and subscribes to the cached account and then the photo. Menu wiring that needs both the
 * photo and the inflated menu goes through the menuCreated subject, which onCreateOptionsMenu
 * feeds only after it has looked up the items. The share item gets its intent once Picasso
 * delivers a bitmap, which is written as a PNG into the cache and exposed through the file
 * provider.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.ShareActionProvider
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ToggleButton

import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.darkenColor
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.URLConverter
import io.dravitra.u470584465854a929095.views.TagEntityTextView
import io.dravitra.u470584465854a929095.views.TouchImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable

import rx.subjects.BehaviorSubject

/**
 * Relies on BaseActivity for onCreateWithViewId, sharedApp, mActionBar and backend, all used
 * below.
 */
class PhotoShowActivity : BaseActivity() {

    companion object {
        const val TAG = "PhotoShowActivity"
        /**
         * Extras keys: PHOTO_URL is loaded at start, PHOTO_URL_HIGH_RESOLUTION is preferred by
         * photoURL for sharing and the browser, and PHOTO_ID switches on the full photo mode when
         * positive.
         */
        const val PHOTO_URL = "photoUrl"
        const val PHOTO_URL_HIGH_RESOLUTION = "photoUrlHighResolution"
        const val PHOTO_ID = "photoId"
    }

    private var openBrowserMenuItem: MenuItem? = null
    /**
     * The resolution item's current icon is compared by reference with increasePhotoResolutionIcon
     * to decide which URL to load next, so these two instances must stay the ones set on the item.
     */
    private var increasePhotoResolutionIcon: IconicsDrawable? = null
    private var decreasePhotoResolutionIcon: IconicsDrawable? = null
    private var changePhotoResolutionMenuItem: MenuItem? = null
    private var deletePhotoMenuItem: MenuItem? = null
    /**
     * Keeps a strong reference to the share target, since Picasso holds targets only weakly and a
     * collected target would never receive the bitmap.
     */
    private var shareTarget: Target? = null
    /**
     * Each options menu once made, so the photo's menu actions are set whichever comes first.
     */
    private val menuCreated = BehaviorSubject.create<Menu>()
    private val imageView by bindOptionalView<TouchImageView>(R.id.image)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)
    /**
     * Reads 0 when the extra is absent, and any value of 0 or below means only the URL is shown.
     */
    val photoId: Long by lazy { intent.extras.getLong(PHOTO_ID, 0L) }
    val photoTitleTextView: TagEntityTextView? by bindOptionalView(R.id.photo_title)
    val likeButton: ToggleButton? by bindOptionalView(R.id.like)
    val commentButton: Button? by bindOptionalView(R.id.comment)
    private val bottomBarLayout: LinearLayout? by bindOptionalView(R.id.bottom_bar_layout)
    val bottomBarSeparator: View? by bindOptionalView(R.id.bottom_bar_separator)

    /**
     * Lazy so the icons are built on first use, after the activity context is ready.
     */
    private val deleteIcon: IconicsDrawable by lazy { IconUtils.getButtonIcon(this, GoogleMaterial.Icon.gmd_delete).sizeDp(24) }
    private val browserIcon: IconicsDrawable by lazy { IconUtils.getButtonIcon(this, GoogleMaterial.Icon.gmd_open_in_browser).sizeDp(24) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // the base class setup.
        window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY)//action bar is drawn over the photo

        super.onCreateWithViewId(savedInstanceState, R.layout.activity_photo_show)
        increasePhotoResolutionIcon = IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_high_quality,R.color.colorSeventh).sizeDp(24)
        // Uses the app's primary color when one is set; otherwise falls back to the primary color
        // button icon at 24dp.
        decreasePhotoResolutionIcon = sharedApp?.primaryColor?.toColor()?.let { color -> IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_high_quality).actionBar().color(color) } ?:
                IconUtils.getPrimaryColorButtonIcon(this, GoogleMaterial.Icon.gmd_high_quality).sizeDp(24)
        loadIcons()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar color can only be set from Lollipop on, and it is a darkened shade of
            // the primary color.
            this.sharedApp?.primaryColor?.let { colorStr -> window?.statusBarColor = colorStr.toColor().darkenColor() }
        }
        mActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#68000000")))//change the default action bar style
        mActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without an id the bottom bar stays hidden, no photo is fetched and no menu listeners are
        // wired; only the URL image is loaded.
        if (photoId <= 0) {
            loadImage(intent.extras.getString(PHOTO_URL))
            return
        }

        bottomBarLayout?.visibility = View.VISIBLE

        // Nested subscriptions: the cached account comes first, then the photo for photoId is
        // fetched asynchronously, and everything below runs for each photo emitted.
        backend.accountGetFromCache.subscribe { user ->
            backend.photo[photoId].subscribeAsync { photo ->
                val ownerName = photo.owner?.displayedName
                mActionBar?.title = ownerName
                // The delete item is shown only to the owner, once the menu exists; a null owner
                // throws here.
                menuCreated.subscribe {
                    if (user.id == photo.owner!!.id && deletePhotoMenuItem != null) {
                        deletePhotoMenuItem?.setOnMenuItemClickListener {
                            photo.delete(backend)
                            finish()
                            true
                        }
                        deletePhotoMenuItem?.setVisible(true)
                    }
                }
                // Lists only the counts that are above zero. For example, 3 comments and 0 likes
                // give "3" plus the comments string, and both at zero give null, which clears the
                // subtitle.
                mActionBar?.subtitle =
                        if (photo.commentsTotal > 0 && photo.likersTotal > 0)
                            "${photo.commentsTotal} ${getString(R.string._comments)} / ${photo.likersTotal} ${getString(R.string._likes)}"
                        else if (photo.commentsTotal > 0)
                            "${photo.commentsTotal} ${getString(R.string._comments)}"
                        else if (photo.likersTotal > 0)
                            "${photo.likersTotal} ${getString(R.string._likes)}"
                        else null
                // Sets the starting toggle state, color and thumbs-up icon from the server's liked
                // flag.
                if (photo.isLiked) {
                    likeButton?.isChecked = true
                    likeButton?.setTextColor(sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
                    likeButton?.setCompoundDrawablesWithIntrinsicBounds(
                            sharedApp?.primaryColor?.toColor()?.let { color -> IconUtils.getButtonIcon(this, FontAwesome.Icon.faw_thumbs_up).color(color).sizeDp(18) }
                                    ?: IconUtils.getButtonIcon(this, FontAwesome.Icon.faw_thumbs_up).sizeDp(18), null, null, null)
                } else {
                    likeButton?.isChecked = false
                    likeButton?.setCompoundDrawablesWithIntrinsicBounds(IconUtils.getButtonIcon(this, FontAwesome.Icon.faw_thumbs_up).sizeDp(18), null, null, null)
                    likeButton?.setTextColor(resources.getColor(R.color.colorSeventh))
                }
                // By the time the click listener runs the toggle has already flipped, so checked
                // means the user has just liked the photo and unchecked means they have just
                // removed the like.
                likeButton?.setOnClickListener { view ->
                    val tb = view as ToggleButton
                    if (tb.isChecked) {
                        photo.postLike(backend).subscribeAsync()
                        tb.setTextColor(sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
                        tb.setCompoundDrawablesWithIntrinsicBounds(
                                sharedApp?.primaryColor?.toColor()?.let { color -> IconUtils.getButtonIcon(this, FontAwesome.Icon.faw_thumbs_up).color(color).sizeDp(18) }
                                        ?: IconUtils.getButtonIcon(this, FontAwesome.Icon.faw_thumbs_up).sizeDp(18), null, null, null)
                        // Only the count on the held photo object changes, for example 4 becomes
                        // 5.
                        photo.likersTotal = photo.likersTotal + 1
                    } else {
                        photo.deleteLike(backend)
                        tb.setTextColor(resources.getColor(R.color.colorSeventh))
                        tb.setCompoundDrawablesWithIntrinsicBounds(
                                IconUtils.getButtonIcon(this, FontAwesome.Icon.faw_thumbs_up).sizeDp(18), null, null, null)
                        photo.likersTotal = photo.likersTotal - 1
                    }
                }
                // Hidden by default, so a photo without a non-empty name shows neither the title
                // nor its separator.
                photoTitleTextView?.visibility = View.GONE
                bottomBarSeparator?.visibility = View.GONE
                if (photo.displayedName != null && photo.displayedName!!.isNotEmpty()) {
                    // Null tag entities are passed on as an empty list.
                    if(photo.tagEntities != null) {
                        photoTitleTextView?.setText(photo.displayedName, photo.tagEntities!!.allTagEntities)
                    }
                    else{
                        photoTitleTextView?.setText(photo.displayedName, emptyList())
                    }
                    photoTitleTextView?.visibility = View.VISIBLE
                    bottomBarSeparator?.visibility = View.VISIBLE
                }
                // The comment screen is titled with the photo name, or with the owner name when
                // the photo name is null or empty, and it receives the photo itself as the
                // commentable.
                commentButton?.setOnClickListener { v ->
                    val title = if (photo.displayedName != null && photo.displayedName!!.isNotEmpty()) photo.displayedName else ownerName
                    val intent = Intent(this@PhotoShowActivity, CommentActivity::class.java)
                    intent.putExtra("title", title)
                    intent.putExtra("commentable", photo as Serializable)
                    startActivity(intent)
                }

                // Assigned once the menu exists, whether it was made before or after the photo
                // arrived.
                menuCreated.subscribe {
                    // Toggles on the current icon. While the increase icon shows, a tap loads
                    // photo.url and shows the decrease icon; otherwise it loads photo.highURL and
                    // restores the increase icon.
                    changePhotoResolutionMenuItem?.setOnMenuItemClickListener { menuItem ->
                        if(menuItem.icon ==  increasePhotoResolutionIcon) {
                            loadImage(photo.url)
                            menuItem.setIcon(decreasePhotoResolutionIcon)
                        }
                        else {
                            loadImage(photo.highURL)
                            menuItem.setIcon(increasePhotoResolutionIcon)
                        }
                        true
                    }
                }
                intent.extras.putString(PHOTO_URL_HIGH_RESOLUTION, photo.url)
                intent.extras.putString(PHOTO_URL, photo.highURL)
            }
        }
        // Runs right away in full mode, without waiting for the photo fetch, so the image appears
        // while the record loads.
        loadImage(intent.extras.getString(PHOTO_URL))

    }

    /**
     * A null URL returns at once with no change to the views. The spinner shows and the image
     * stays hidden until Picasso reports success; on error the spinner stays up and only a log
     * line is written.
     */
    fun loadImage(url: String?){
        if(url == null)
            return
        val newUrl = URLConverter.encode(url)
        progressBar?.visibility = View.VISIBLE
        imageView?.visibility = View.GONE
        Picasso.with(this).load(newUrl).into(imageView, object : Callback {
            override fun onSuccess() {
                progressBar?.visibility = View.GONE
                imageView?.visibility = View.VISIBLE
            }

            override fun onError() {
                Log.e(TAG, "error loading image: $newUrl")
            }
        })
    }

    /**
     * Sets the starting icons for the comment and like buttons; the like icon is replaced once the
     * photo's liked state is known.
     */
    private fun loadIcons() {
        commentButton?.setCompoundDrawables(IconUtils.getButtonIcon(this, FontAwesome.Icon.faw_comments).sizeDp(18), null, null, null)
        likeButton?.setCompoundDrawables(IconUtils.getButtonIcon(this, FontAwesome.Icon.faw_thumbs_up).sizeDp(18), null, null, null)
    }

    /**
     * The order matters: items are looked up and given icons before menuCreated emits, so
     * subscribers never see null items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.photo_show, menu)

        changePhotoResolutionMenuItem = menu.findItem(R.id.change_photo_resolution)
        changePhotoResolutionMenuItem?.setIcon(increasePhotoResolutionIcon)

        deletePhotoMenuItem = menu.findItem(R.id.delete)
        deletePhotoMenuItem?.setIcon(deleteIcon)

        openBrowserMenuItem = menu.findItem(R.id.open_from_browser)
        openBrowserMenuItem?.setIcon(browserIcon)

        // The cast throws if the share item's provider is not a ShareActionProvider.
        val actionProvider = MenuItemCompat.getActionProvider(menu.findItem(R.id.share)) as ShareActionProvider
        Picasso.with(applicationContext).load(photoURL).into(object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
                if (bitmap != null) {
                    try {
                        // Only a non-null bitmap produces a share intent; an IOException while
                        // writing the file is printed, and sharing then stays without an intent.
                        actionProvider.setShareIntent(getShareIntent(bitmap))
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {}
        }.also { shareTarget = it })
        // BehaviorSubject replays the latest menu to later subscribers, so a photo that arrives
        // after the menu was made still gets its listeners.
        menuCreated.onNext(menu)
        return true
    }

    /**
     * Writes the bitmap into the cache under one fixed name, so each share overwrites the last
     * file. PNG is lossless, so the quality value of 100 has no effect on the output.
     */
    private fun getShareIntent(bitmap: Bitmap): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/*"

        val file = File(cacheDir, "shareimage.png")
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        val fout = FileOutputStream(file)
        fout.write(bytes.toByteArray())
        fout.flush()
        fout.close()
        bytes.flush()
        bytes.close()
        // Handed on through the app's file provider, as the receiving app cannot read this cache.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
        return intent
    }

    /**
     * Prefers the high-resolution extra and falls back to PHOTO_URL; both sharing and the browser
     * action read it.
     */
    private val photoURL: String
        get() {
            return if (intent.extras.getString(PHOTO_URL_HIGH_RESOLUTION) != null) {
                intent.extras.getString(PHOTO_URL_HIGH_RESOLUTION)
            } else {
                intent.extras.getString(PHOTO_URL)
            }
        }

    /**
     * Up navigation behaves like back, and the browser item opens photoURL with ACTION_VIEW. Any
     * other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.open_from_browser -> {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(photoURL))
                startActivity(i)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
