/*
 * Fills a trip overview screen from the trip that the host TripActivity emits: name, description,
 * owner photo, status, start and end places and dates, a duration and steps summary, contributor
 * count, and up to six round photos. For each trip it also asks the backend for the trip's rides
 * to reveal the roadbooks card. It watches the account to decide whether the edit menu item shows.
 * Because the menu and the account can arrive in either order, rideOwner and editMenuItem carry
 * that state between onCreateOptionsMenu and the account subscription.
 */
package io.dravitra.u470584465854a929095.fragments.trip

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.TripActivity
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getCityAndCountryObservable
import io.dravitra.u470584465854a929095.extensions.humanDayOfWeekDayMonthYear
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.Trip
import io.dravitra.u470584465854a929095.utils.IconUtils

import rx.Observable

class OverviewFragment : Fragment() {
    /**
     * The cast runs on first access and is then cached, so this must not be read before the
     * fragment is attached to a TripActivity.
     */
    internal val tripActivity: TripActivity by lazy {
        activity as TripActivity
    }
    /**
     * True when the trip has no owner or the owner's idStr equals the account's;
     * onCreateOptionsMenu reads it if the menu is built after the account arrived.
     */
    internal var rideOwner = false
    internal var editMenuItem: MenuItem? = null
    /**
     * Keeps each Picasso Target referenced by the fragment while its load is pending, since
     * Picasso holds targets only weakly; entries are only added, never removed.
     */
    private val photoTargets = mutableSetOf<Target>()

    /**
     * Every view is bound optionally, so a layout without one of these ids yields null and each
     * use goes through a safe call.
     */
    private val ownerLinearLayout: LinearLayout? by bindOptionalView(R.id.owner_linear_layout)
    private val ownerPhotoImageView: RoundedImageView? by bindOptionalView(R.id.top_photo)
    private val nameTextView: TextView? by bindOptionalView(R.id.top_name)
    private val descriptionTextView: TextView? by bindOptionalView(R.id.top_description)
    private val cloneRideButton: Button? by bindOptionalView(R.id.clone_button)
    private val shareButton: Button? by bindOptionalView(R.id.share_button)
    private val showRoadbooksCardView : CardView? by bindOptionalView(R.id.show_roadbooks_cardview)
    private val showRoadbooksButton : Button? by bindOptionalView(R.id.show_roadbooks_button)
    private val locationSeparatorImageView : ImageView? by bindOptionalView(R.id.locations_image_separator)
    private val startLocationTextView : TextView? by bindOptionalView(R.id.start_location)
    private val startDateTextView : TextView? by bindOptionalView(R.id.start_date)
    private val endLocationTextView : TextView? by bindOptionalView(R.id.end_location)
    private val endDateTextView : TextView? by bindOptionalView(R.id.end_date)
    private val tripStatusTextView : TextView? by bindOptionalView(R.id.trip_status)
    private val bottomTextLeftTextView : TextView? by bindOptionalView(R.id.bottom_text_left)
    private val bottomTextRightTextView : TextView? by bindOptionalView(R.id.bottom_text_right)
    private val photo1RoundedImageView : RoundedImageView? by bindOptionalView(R.id.photo_1)
    private val photo2RoundedImageView : RoundedImageView? by bindOptionalView(R.id.photo_2)
    private val photo3RoundedImageView : RoundedImageView? by bindOptionalView(R.id.photo_3)
    private val photo4RoundedImageView : RoundedImageView? by bindOptionalView(R.id.photo_4)
    private val photo5RoundedImageView : RoundedImageView? by bindOptionalView(R.id.photo_5)
    private val photo6RoundedImageView : RoundedImageView? by bindOptionalView(R.id.photo_6)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never invoked, and the
        // edit item never exists.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trip_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadIcons()
        // Everything below reruns on each trip emission, and each run subscribes again to rides,
        // the account and the contributor list.
        tripActivity.obsTrip.subscribe { trip ->

            tripActivity.backend.tripRide.list(trip.id, 0, 50).subscribeAsync { rides ->
                if (rides.isEmpty() || !isAdded) return@subscribeAsync
                // Reached only when at least one ride came back in the first page (offset 0, up to
                // 50) and the fragment is still added, so getString has a context.
                showRoadbooksCardView?.visibility = View.VISIBLE
                // For 3 rides the label is the _show, __the, "3" and associated_roadbooks pieces
                // joined by single spaces; exactly one ride uses a single ready-made string
                // instead.
                if (rides.size > 1) {
                    showRoadbooksButton?.text = getString(R.string._show) + " " +
                            getString(R.string.__the) + " " +
                            rides.size + " " +
                            getString(R.string.associated_roadbooks)
                } else {
                    showRoadbooksButton?.text =  getString(R.string.show_the_associated_roadbook)
                }
                showRoadbooksButton?.setOnClickListener {

                }
            }

            // Edit visibility is set only when the options menu already exists; if the account
            // arrives first, onCreateOptionsMenu falls back to rideOwner, which is recorded
            // here.
            tripActivity.obsAccount.subscribe { user ->
                rideOwner = trip.owner == null || trip.owner!!.idStr == user.idStr
                if (editMenuItem != null) {
                    // Mirrors rideOwner: an ownerless trip or a matching idStr shows the item, and
                    // only a different owner hides it.
                    if (trip.owner != null && trip.owner!!.idStr != user.idStr) {
                        editMenuItem?.isVisible = false
                    } else {
                        editMenuItem?.isVisible = true
                    }
                }
            }

            shareButton?.setOnClickListener {
                // Wraps the activity's share intent in a system chooser titled with the share
                // string.
                startActivity(
                        Intent.createChooser(
                                tripActivity.getShareIntent(trip),
                                getString(R.string.share)
                        ))
            }

            cloneRideButton?.setOnClickListener {
                // context!! throws if the click arrives after the fragment is detached.
                trip.goToClone(context!!)
            }

            nameTextView?.text = trip.name
            descriptionTextView?.text = trip.description
            ownerLinearLayout?.setOnClickListener {
                trip.owner?.onClick(context!!)
            }



            // The 32dp person icon serves both as the loading placeholder and as the final image
            // when the owner has no photo URL.
            val placeHolder = IconUtils.getDarkPersonIcon(context).sizeDp(32)
            val topPhotoURL = trip.owner?.displayedPhoto?.highURL
            if (topPhotoURL != null) {
                topPhotoURL.loadImageFromURL(context, ownerPhotoImageView, placeHolder)
            } else {
                ownerPhotoImageView?.setImageDrawable(placeHolder)
            }

            tripStatusTextView?.apply {
                text = trip.getTripStatusStr(context)
                setTextColor(trip.getTripStatusTextColor(context))
            }

            // A location with no observable leaves the text unchanged; otherwise the city and
            // country text is filled in whenever the async lookup emits.
            trip.startLocation?.getCityAndCountryObservable(context!!)?.let {
                it.subscribeAsync { startLocationTextView?.text = it }
            }
            startDateTextView?.text = trip.startDate?.humanDayOfWeekDayMonthYear()
            trip.endLocation?.getCityAndCountryObservable(context!!)?.let {
                it.subscribeAsync { endLocationTextView?.text = it }
            }
            endDateTextView?.text = trip.endDate?.humanDayOfWeekDayMonthYear()
            // Produces "<_in> <duration>, <steps>", with the duration and step phrases formatted
            // by the trip itself.
            bottomTextLeftTextView?.text = StringBuilder().apply {
                append(context!!.getString(R.string._in)).append(' ')
                append(trip.getDaysAndHoursDifferenceBetweenStartAndEndDate(context!!)).append(", ")
                append(trip.getNumberOfStepsStr(context!!))
            }.toString()
            bottomTextRightTextView?.text = trip.getNumberOfContributorsStr(context!!)

            initContributorsPhoto(trip)

        }
    }

    /**
     * Slot 1 always shows the owner, and slots 2 to 6 are filled from the backend contributor
     * list; each image is loaded by Picasso, scaled, and set through a per-slot callback.
     */
    internal fun initContributorsPhoto(trip: Trip) {
        // Size in pixels that each loaded bitmap is scaled to before it is shown.
        val mediumPictureSize = 150
        // Wraps a Picasso load in a Target so the bitmap can be resized before the slot's callback
        // receives it; placeholder and error both use the splash mipmap.
        fun loadImage(imageUrl: String?, cls: (b: Bitmap) -> Unit) {
            Picasso.with(context)
                    .load(imageUrl)
                    .placeholder(R.mipmap.splash)
                    .error(R.mipmap.splash)
                    .into(object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            // Scales to a 150 by 150 square without keeping the aspect ratio, so a
                            // 300 by 200 image is squeezed horizontally.
                            val targetBitmap = Bitmap.createScaledBitmap(
                                    bitmap,
                                    mediumPictureSize,
                                    mediumPictureSize,
                                    true)
                            cls(targetBitmap)
                        }

                        override fun onBitmapFailed(errorDrawable: Drawable?) {
                            //do nothing
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            //do nothing
                        }
                    }.also { photoTargets.add(it) })
        }

        // 1st photo is for the owner
        photo1RoundedImageView?.setOnClickListener {
            // Tapping the owner's slot opens the same owner action as the owner row at the top.
            trip.owner?.onClick(context!!)
        }
        loadImage(trip.owner?.displayedPhoto?.mediumURL, { photo1RoundedImageView?.setImageBitmap(it) })

        // isEmpty() != false is true for both a null list and an empty one, so the backend is
        // asked only when the trip reports contributors. The fetched list is flattened and zipped
        // with the five remaining slots, so at most five contributors are shown and any extras are
        // dropped; three contributors fill slots 2 to 4 and leave 5 and 6 as they were.
        if (trip.contributors?.isEmpty() != false) return

        // other from contributors
        tripActivity.backend.tripContributor.list(trip.id)
                .flatMap { contributors ->
                    Observable.from(contributors)
                }.zipWith(listOf(photo2RoundedImageView,
                photo3RoundedImageView,
                photo4RoundedImageView,
                photo5RoundedImageView,
                photo6RoundedImageView), { contributor, contributorPhotoImageView ->
            contributor to contributorPhotoImageView
        }).subscribeAsync({ (contributor, contributorPhotoImageView) ->
            // called for each contributor returned
            contributorPhotoImageView?.setOnClickListener {
                // Runs once for each contributor paired with a slot, wiring that slot's tap to the
                // contributor.
                contributor.onClick(context!!)
            }
            loadImage(contributor.displayedPhoto?.mediumURL, { contributorPhotoImageView?.setImageBitmap(it) })
        })

    }

    /**
     * Hides edit only when the account has already shown the user is not the owner; the default
     * rideOwner = false also hides it until the account subscription turns it back on.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.ride_overview, menu)
        // Stored so that a later account emission can toggle the item's visibility directly.
        editMenuItem = menu?.findItem(R.id.edit)
        if (!rideOwner) {
            editMenuItem?.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // The result of goToEditTripActivity is returned as the handled flag for the menu
            // event.
            R.id.edit -> tripActivity.goToEditTripActivity()
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets 24dp vector icons as the left compound drawable of the clone, share and roadbooks
     * buttons and as the image of the arrow between the two locations.
     */
    private fun loadIcons() {
        locationSeparatorImageView?.setImageDrawable(
                IconUtils.getIcon(
                        context,
                        FontAwesome.Icon.faw_arrow_right,
                        R.color.colorSixth)
                        .sizeDp(24)
        )
        cloneRideButton?.setCompoundDrawables(IconUtils
                .getIcon(tripActivity, GoogleMaterial.Icon.gmd_content_copy, R.color.colorFourth)
                .sizeDp(24),null,null,null)
        shareButton?.setCompoundDrawables(IconUtils
                .getIcon(tripActivity, GoogleMaterial.Icon.gmd_share, R.color.colorFourth)
                .sizeDp(24),null,null,null)
        showRoadbooksButton?.setCompoundDrawables(IconUtils
                .getIcon(tripActivity, GoogleMaterial.Icon.gmd_landscape, R.color.colorSeventh)
                .sizeDp(24),null,null,null)
    }
}
