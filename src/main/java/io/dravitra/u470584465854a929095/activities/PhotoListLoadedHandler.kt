package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.Photo

/**
 * Photo list loaded handler class.
 * Handle the loaded photo list
 *
 * @param activity PoI activity class
 */
internal class PhotoListLoadedHandler(
    private val activity: RideSharePointOfInterestActivity
) : (List<Photo>) -> Unit {

    override fun invoke(photos: List<Photo>) {
        // Photos without a highURL are skipped, so mImages can hold fewer entries than the photos
        // list.
        activity.mImages.addAll(photos.mapNotNull { p -> p.highURL })
        activity.mPagerAdapter = PhotoPagerAdapter(activity, photos)
        activity.viewPager?.adapter = activity.mPagerAdapter
        // The indicator is bound after the adapter is set, so it reads the new pages.
        activity.viewPagerIndicator?.setViewPager(activity.viewPager)
    }
}
