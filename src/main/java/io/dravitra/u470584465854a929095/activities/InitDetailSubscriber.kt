/*
 * Takes one loaded RideSharePointOfInterest and writes it into RideSharePointOfInterestActivity:
 * it sets the views and the share provider, and wires the map, photo, edit and contact buttons. It
 * reads the activity's account to decide ownership and starts other screens or apps only from
 * click handlers. Every view is reached through a safe call, so a view absent from the layout is
 * skipped rather than failing.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.net.Uri
import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.utils.IconUtils

/**
 * Fills the screen with the loaded point of interest: title, note, type, address, owner, and the
 * actions; the owner gets the edit card, everyone else the contact card.
 */
internal class InitDetailSubscriber(
    private val activity: RideSharePointOfInterestActivity,
    private val id: String
) : (RideSharePointOfInterest) -> Unit {

    override fun invoke(poi: RideSharePointOfInterest) {
        activity.mActionBar?.title = poi.title
        activity.titleTextView?.text = poi.title
        activity.descriptionTextView?.text = poi.note
        activity.poiTypeTextView?.text = poi.getFlagStr(activity)
        activity.poiTypeIconImageView?.setImageDrawable(
                poi.getFlagIcon(activity, poi.flagColorRes))
        // The address arrives asynchronously; on failure the stack trace is printed and the
        // address view keeps its previous text.
        activity.getAddress(poi.location).subscribe({ activity.addressTextView?.text = it }, { it.printStackTrace() })

        // One share intent serves both the toolbar share provider and the share button's chooser.
        val shareIntent = activity.getShareIntent(poi)
        activity.mShareActionProvider?.setShareIntent(shareIntent)
        activity.shareButton?.setOnClickListener {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)))
        }

        // The map button gets a listener only when the point has a location.
        poi.location?.let { location ->
            activity.mapImageButton?.setOnClickListener {
                // For latitude 45.5 and longitude 6.2 this builds geo:45.5,6.2?q=45.5,6.2(title),
                // with the title URI-encoded, or empty when null, as the pin label.
                val geo = "geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}(${Uri.encode(poi.title ?: "")})"
                val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geo))
                // resolveActivity returns null when no installed app handles geo URIs, and the tap
                // then does nothing instead of throwing.
                if (mapIntent.resolveActivity(activity.packageManager) != null) activity.startActivity(mapIntent)
            }
        }
        activity.addPhotoButton?.setOnClickListener { activity.selectPhoto() }

        val owner = poi.owner
        // With no owner, the owner row, name and photo are left as they were.
        if (owner != null) {
            activity.ownerLinearLayout?.visibility = View.VISIBLE
            activity.createdByTextView?.text = "${activity.getString(R.string.by)} ${owner.displayedName}"
            val placeHolder = IconUtils.getDarkPersonIcon(activity).sizeDp(32)
            val photoURL = owner.displayedPhoto?.highURL
            if (photoURL != null) {
                photoURL.loadImageFromURL(activity, activity.ownerPhotoImageView, placeHolder)
            } else {
                activity.ownerPhotoImageView?.setImageDrawable(placeHolder)
            }
            activity.ownerLinearLayout?.setOnClickListener { owner.onClick(activity) }
        }

        // The point's own userId wins, and the owner's id is used only when userId is null.
        val isMine = (poi.userId ?: owner?.id) == activity.mAccount.id
        activity.editCardView?.visibility = if (isMine) View.VISIBLE else View.GONE
        // The contact card also hides when there is no owner to message.
        activity.contactMeCardView?.visibility = if (isMine || owner == null) View.GONE else View.VISIBLE
        activity.editButton?.setOnClickListener {
            // The edit screen gets the id this subscriber was built with, not a field of the
            // loaded point.
            activity.startActivity(Intent(activity, EditRideSharePointOfInterestActivity::class.java)
                    .putExtra(EditRideSharePointOfInterestActivity.ID, id))
        }
        activity.contactMeButton?.setOnClickListener { activity.goToPrivateConversation(owner) }
    }
}
