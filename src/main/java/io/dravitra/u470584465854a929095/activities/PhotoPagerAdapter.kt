/*
 * ViewPager adapter that builds one ImageView per entry of the activity's mImages list and loads
 * each with Picasso. When an entry matches a photo from the given list, tapping it opens full
 * screen. Page count and content come from the activity, so changes there show after
 * notifyDataSetChanged.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.Photo

/**
 * Pages through the point of interest's images: the loaded photos' URLs and the URIs of photos
 * just uploaded, as held in the activity's mImages. A loaded photo opens full screen on tap.
 */
internal class PhotoPagerAdapter(
    private val activity: RideSharePointOfInterestActivity,
    private val photos: List<Photo>
) : PagerAdapter() {

    /**
     * The count comes from mImages, not photos, so images without a Photo still get pages.
     */
    override fun getCount(): Int = activity.mImages.size

    override fun isViewFromObject(view: View, any: Any): Boolean = view === any

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val image = activity.mImages[position]
        // A Uri is loaded directly, and any other entry is turned into a string and loaded as a
        // URL.
        val request = if (image is Uri) Picasso.with(activity).load(image) else Picasso.with(activity).load(image.toString())
        request.placeholder(R.drawable.placeholder).fit().centerCrop().into(imageView)
        // Only an entry equal to some photo's highURL opens PhotoShowActivity, and a missing photo
        // id is sent as 0.
        photos.firstOrNull { it.highURL == image }?.let { photo ->
            imageView.setOnClickListener {
                activity.startActivity(Intent(activity, PhotoShowActivity::class.java)
                        .putExtra(PhotoShowActivity.PHOTO_ID, photo.id ?: 0L)
                        .putExtra(PhotoShowActivity.PHOTO_URL, photo.highURL))
            }
        }
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
    }

    // Lets notifyDataSetChanged redraw pages after an upload adds an image.
    override fun getItemPosition(any: Any): Int = POSITION_NONE
}
