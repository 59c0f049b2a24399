/*
 * Sets up RideShareActivity once the ride owner's User is loaded: share intent, subtitle, owner
 * photo and every action's click listener. Comparing the owner with myUser decides whether the
 * owner-only layout is shown. Each listener is its own class built with this handler as its first
 * argument, most with the owner as well.
 */
package io.dravitra.u470584465854a929095.activities

import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.models.Track
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils

/**
 * Callback run with the ride's owner once it is known; sets the owner header, photo and every
 * share/contact action for the track.
 */
class RideOwnerHandler(val activity: RideShareActivity,
                                                 val track: Track,
                                                 val myUser: User,
                                                 val trackIdStr: String) : Function1<User, Unit> {
  override fun invoke(user: User) {
    // The share intent is built from both the owner and the track.
    activity.mShareActionProvider?.setShareIntent(activity.getShareIntent(user, track))

    // The subtitle is the localized from-string, a space, and the owner's displayed name.
    activity.mActionBar?.subtitle =
        "${activity.getString(R.string.from)} ${user.displayedName}"
    // Owner and viewer are matched by id, so two distinct User objects for the same account still
    // count as the viewer's own ride.
    val byMyself = myUser.id == user.id
    // Nothing here sets the views back to visible, so the non-owner layout relies on their
    // existing state.
    if (byMyself) {
      // The owner sees owner controls: the message and profile actions and the user bar hide, the
      // owner bar shows, and the POI button is hidden.
      activity.sendMessageActionTextView?.visibility = View.GONE
      activity.showProfileActionTextView?.visibility = View.GONE
      activity.userBottomLinearLayout?.visibility = View.GONE
      activity.ownerBottomLinearLayout?.visibility = View.VISIBLE
      activity.fabPOI?.hide()
    }

    // Listeners are attached even when byMyself hid these views, so they stay wired but cannot be
    // tapped.
    activity.sendMessageActionTextView
        ?.setOnClickListener(PrivateConversationClickListener(this, user))
    activity.showProfileActionTextView
        ?.setOnClickListener(SheetUserClickListener(this, user))
    // A 32dp placeholder serves both as the loading image and as the final image when the user has
    // no high-resolution photo.
    val placeHolder = IconUtils.getDarkPersonIcon(activity).sizeDp(32)
    val highURL = user.displayedPhoto?.highURL
    if (highURL != null) {
      highURL.loadImageFromURL(activity, activity.profilePhotoImageView, placeHolder)
    } else {
      activity.profilePhotoImageView?.setImageDrawable(placeHolder)
    }
    // Tapping the photo goes to UserClickListener even when only the placeholder is shown.
    activity.profilePhotoImageView
        ?.setOnClickListener(UserClickListener(this, user))

    activity.shareActionTextView
        ?.setOnClickListener(ShareChooserClickListener(this, user))
    activity.shareByPrivateMessageActionTextView
        ?.setOnClickListener(NewConversationClickListener(this, user))
    activity.downloadKMLFileActionTextView?.
        setOnClickListener(KmlDownloadClickListener(this, user))
    // One listener instance is shared by the wall action and the rapid share button, so both do
    // the same thing.
    val shareOnWall =  ShareOnWallClickListener(this, user)
    activity.shareOnMyWallActionTextView
        ?.setOnClickListener(shareOnWall)
    activity.rapidShareButton
        ?.setOnClickListener(shareOnWall)
    activity.copyLinkActionTextView?.
        setOnClickListener(CopyLinkClickListener(this))

    // The stop-tracking listener takes only this handler, not the user.
    activity.stopTrackingButton?.setOnClickListener(StopRideShareClickListener(this))
  }
}
