/*
 * Turns one banner tuple into a header banner on the feed's adapter. The users give the images and
 * the third value gives the text; the intent is started on accept and the observable is subscribed
 * on decline. It is called as a plain function with the tuple and holds the fragment whose adapter
 * it changes. Either button clears the banner, and every change is followed by
 * notifyDataSetChanged so the list redraws its header.
 */
package io.dravitra.u470584465854a929095.fragments.home

import android.content.Intent

import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.RideShareNotificationLock
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.Tuple4

import rx.Observable

internal class RideShareBannerSetter(val fragment: FeedFragment) :
    (Tuple4<out List<User?>, out Intent?, out String, out Observable<out RideShareNotificationLock?>>) -> Unit {
    /**
     * Ignores results that arrive after the fragment is detached, since context!! and
     * startActivity need it attached.
     */
    override fun invoke(it: Tuple4<out List<User?>, out Intent?, out String, out Observable<out RideShareNotificationLock?>>) {
        if (!fragment.isAdded) {
            return
        }
        val users = it.first
        val intentToStart = it.second
        val text = it.third
        val negativeObservable = it.fourth
        // One image URL per user, null where a user or photo is missing.
        val images = users.map {
            it?.displayedPhoto?.mediumURL
        }
        // Replaces any banner already shown; the new one appears only after the
        // notifyDataSetChanged at the end.
        fragment.adapter.headerBanner = object : FeedFragment.MySimpleUserHeaderBanner(
            fragment.context!!, text, images
        ) {
            override fun onPositiveClick() {
                // The banner goes before the activity starts, so it is already gone when the user
                // comes back.
                removeBanner()
                fragment.startActivity(intentToStart)
            }

            override fun onNegativeClick() {
                // Declining runs the lock request in the background and hides the banner at once,
                // without waiting for it.
                negativeObservable.subscribeAsync()
                removeBanner()
            }

            // Clearing the banner needs notifyDataSetChanged because the header row count changes.
            private fun removeBanner() {
                fragment.adapter.headerBanner = null
                fragment.adapter.notifyDataSetChanged()
            }
        }
        fragment.adapter.notifyDataSetChanged()
    }
}
