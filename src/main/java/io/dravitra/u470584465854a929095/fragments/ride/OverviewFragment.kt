/*
 * Shows a ride's summary page inside RideActivity's pager: name, description, estimated time,
 * distance, start and end places, owner photo, and buttons that act on the ride. All data comes
 * from the host activity's streams. obsRide fills the fields and click handlers, a paged rideTrip
 * query reveals the roadtrips card, and linkedEventsPublishSubject reveals the events card. A
 * check combining obsRide and obsAccount sets rideOwner, which decides, together with
 * editMenuItem, whether the edit menu entry and the owner layout are shown. Every view is
 * nullable, so each update goes through a safe call and is skipped when the inflated layout lacks
 * that view.
 */
package io.dravitra.u470584465854a929095.fragments.ride

import android.content.Intent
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

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getCityAndCountryObservable
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TimeConverter

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class OverviewFragment : Fragment() {

    /**
     * The cast runs lazily on first use, which is after attachment, and throws ClassCastException
     * if the hosting activity is not a RideActivity.
     */
    val rideActivity: RideActivity by lazy { activity as RideActivity }

    /**
     * Every view below is declared nullable, so each access uses a safe call and does nothing when
     * the layout has no view with that id.
     */
    val ownerPhotoImageView: RoundedImageView? by bindOptionalView(R.id.owner_photo)
    val nameTextView: TextView? by bindOptionalView(R.id.name)
    val descriptionTextView: TextView? by bindOptionalView(R.id.description)
    val timeAverageButton: Button? by bindOptionalView(R.id.time_average)
    val totalDistanceButton: Button? by bindOptionalView(R.id.total_distance)
    val cloneRideButton: Button? by bindOptionalView(R.id.clone_button)
    val shareButton: Button? by bindOptionalView(R.id.share_button)
    val exportRideButton: Button? by bindOptionalView(R.id.export_button)
    val linkButton: Button? by bindOptionalView(R.id.link_button)
    val deleteButton: Button? by bindOptionalView(R.id.delete_button)
    private val showRoadtripsCardView: CardView? by bindOptionalView(R.id.show_roadtrips_cardview)
    private val showRoadtripsButton: Button? by bindOptionalView(R.id.show_roadtrips_button)
    val startLocationBottomTextView: TextView? by bindOptionalView(R.id.start_location_bottom)
    val endLocationBottomTextView: TextView? by bindOptionalView(R.id.end_location_bottom)
    private val locationSeparatorImageView: ImageView? by bindOptionalView(R.id.locations_image_separator)
    val showEventsCardView: CardView? by bindOptionalView(R.id.show_events_cardview)
    val showEventsButton: Button? by bindOptionalView(R.id.show_events_button)
    val ownerLinearLayout: LinearLayout? by bindOptionalView(R.id.owner_linear_layout)
    /**
     * Stays null until onCreateOptionsMenu runs, which may happen before or after the ride and
     * account arrive.
     */
    var editMenuItem: MenuItem? = null
    /**
     * Only ever set to true in this class, when the ride has no owner or its owner matches the
     * current account.
     */
    var rideOwner: Boolean = false
    /**
     * Kept so onDestroyView can stop the subscription; the other subscriptions in onViewCreated
     * are not stored.
     */
    private var linkedEventsSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment manager never calls onCreateOptionsMenu, and the edit
        // item would not exist.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ride_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Icons are set at once, before any ride data arrives.
        loadIcons()

        // Requests page 0 with 50 items of the ride's trips. The card text uses the size of this
        // page, so the count shown is at most what the page returns.
        rideActivity.obsRide.flatMap {
            rideActivity.backend.rideTrip.list(it.id, 0, 50).prepareAsync()
        }?.subscribeAsync { paginatedList ->
            if (paginatedList.isEmpty() || !isAdded) {
                // Skipping here leaves the card as the layout defines it. The isAdded check comes
                // before getString, which throws when the fragment is no longer attached.
                return@subscribeAsync
            }
            showRoadtripsCardView?.visibility = View.VISIBLE

            // With 3 trips the text is the _show, __the, "3" and associated_roadtrips strings
            // joined by spaces. With exactly 1 trip, a single dedicated string is used instead.
            showRoadtripsButton?.text = if (paginatedList.size > 1)
                getString(R.string._show) + " " +
                        getString(R.string.__the) + " " +
                        paginatedList.size + " " +
                        getString(R.string.associated_roadtrips)
            else
                getString(R.string.show_the_associated_roadtrip)
            showRoadtripsButton?.setOnClickListener {
                // No action on click
            }
        }

        // Observed on the main thread because the handler changes view visibility and text.
        linkedEventsSubscription = rideActivity.linkedEventsPublishSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { linkedEvents ->
                    if (linkedEvents.isEmpty()) {
                        return@subscribe
                    }
                    // Nothing in this class hides the card again, so a later empty list leaves it
                    // visible.
                    showEventsCardView?.visibility = View.VISIBLE
                    showEventsButton?.text = if (linkedEvents.size > 1)
                        getString(R.string._show) + " " +
                                getString(R.string.__the) + " " +
                                linkedEvents.size + " " +
                                getString(R.string.associated_events)
                    else
                        getString(R.string.show_the_associated_event)
                    showEventsButton?.setOnClickListener {
                        // Scrolls to the events page with a smooth animation; the distance and
                        // time buttons below jump without one.
                        rideActivity.viewPager?.setCurrentItem(RideActivity.PAGE_EVENT, true)
                    }
                }

        // Each ride emission rebinds every field and replaces every listener with one that
        // captures the new ride.
        rideActivity.obsRide.subscribeAsync {
            // The menu item is toggled when it already exists. If the menu is built later,
            // onCreateOptionsMenu decides from rideOwner alone.
            rideActivity.obsAccount.subscribe { account ->
                // A ride without owner is handled as owned by the current account
                if (it.owner == null || it.owner?.idStr == account.idStr) {
                    rideOwner = true
                    editMenuItem?.setVisible(true)
                    ownerLinearLayout?.visibility = View.VISIBLE
                } else {
                    editMenuItem?.setVisible(false)
                    ownerLinearLayout?.visibility = View.GONE
                }
            }
            // The named parameter keeps `it` referring to the ride, so the click handler acts on
            // the ride that was bound.
            ownerPhotoImageView?.setOnClickListener { _ ->
                it.owner?.onClick(rideActivity)
            }
            shareButton?.setOnClickListener { _ ->
                startActivity(Intent.createChooser(rideActivity.getShareIntent(it), getString(R.string.share)))
            }
            cloneRideButton?.setOnClickListener { _ ->
                it.goToClone(context!!)
            }
            exportRideButton?.setOnClickListener { _ ->
                it.exportRide(context!!)
            }
            linkButton?.setOnClickListener { _ ->
                it.linkRide(context!!)
            }
            // estimatedRideTime is truncated to Int before TimeConverter formats it as hours and
            // minutes.
            timeAverageButton?.text = TimeConverter.getHoursMinutes(it.estimatedRideTime.toInt())
            // Divides by 1000 and keeps one decimal, so 12345 becomes "12.3 km". String.format
            // uses the default locale, so some locales show a comma, as in "12,3 km".
            totalDistanceButton?.text = String.format("%.1f km", it.totalDistance.toFloat() / 1000)
            // In these two listeners `it` is the clicked View, not the ride. Both buttons only
            // switch the pager to the map page.
            timeAverageButton?.setOnClickListener {
                rideActivity.viewPager?.setCurrentItem(RideActivity.PAGE_MAP)
            }
            totalDistanceButton?.setOnClickListener {
                rideActivity.viewPager?.setCurrentItem(RideActivity.PAGE_MAP)
            }
            nameTextView?.text = it.name
            descriptionTextView?.text = it.description
            // Inside this callback `it` is the resolved city and country text. The isAdded guard
            // skips results that arrive after the fragment has left its activity.
            it.startLocation?.getCityAndCountryObservable(context!!)?.subscribeAsync {
                if (isAdded) {
                    startLocationBottomTextView?.text = it
                }
            }
            it.endLocation?.getCityAndCountryObservable(context!!)?.subscribeAsync {
                if (isAdded) {
                    endLocationBottomTextView?.text = it
                }
            }
            // The same 32dp person icon is the loading placeholder and also the final image when
            // the owner has no photo URL.
            val imagePlaceholder = IconUtils.getDarkPersonIcon(context).sizeDp(32)
            val ownerPhotoURL = it.owner?.displayedPhoto?.highURL
            if (ownerPhotoURL != null) {
                ownerPhotoURL.loadImageFromURL(context, ownerPhotoImageView, imagePlaceholder)
            } else {
                ownerPhotoImageView?.setImageDrawable(imagePlaceholder)
            }
            deleteButton?.setOnClickListener { _ ->
                it.requestForDelete(rideActivity, rideActivity.backend)
            }
        }

    }

    override fun onDestroyView() {
        // Cleared so that a view created again later gets a fresh subscription from onViewCreated.
        linkedEventsSubscription?.unsubscribe()
        linkedEventsSubscription = null
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.ride_overview, menu)
        editMenuItem = menu?.findItem(R.id.edit);
        // This only hides the item. When rideOwner is already true, the item keeps the visibility
        // that comes from the inflated menu resource.
        if (!rideOwner) editMenuItem?.setVisible(false)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.edit -> {
                // The activity's return value is passed back as the handled flag; any other item
                // falls through to the default handling.
                return rideActivity.goToEditRideActivity()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Called once each time the view is created, before any data binds, so only context and the
     * icon library are needed.
     */
    private fun loadIcons() {
        timeAverageButton?.setCompoundDrawables(
                IconUtils.getButtonIcon(context, GoogleMaterial.Icon.gmd_timelapse), null, null, null
        )
        totalDistanceButton?.setCompoundDrawables(
                IconUtils.getButtonIcon(context, GoogleMaterial.Icon.gmd_straighten), null, null, null
        )
        cloneRideButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_content_copy, R.color.colorFourth).sizeDp(24), null, null, null)
        shareButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_share, R.color.colorFourth).sizeDp(24), null, null, null)
        exportRideButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_save, R.color.colorFourth).sizeDp(24), null, null, null)
        linkButton?.setCompoundDrawables(IconUtils.getIcon(context, FontAwesome.Icon.faw_link, R.color.colorFourth).sizeDp(24), null, null, null)
        deleteButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_delete_forever, R.color.colorFourth).sizeDp(24), null, null, null)
        showRoadtripsButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_landscape, R.color.colorSeventh).sizeDp(24), null, null, null)
        // The motorcycle icon is drawn between the start and end location texts.
        locationSeparatorImageView?.setImageDrawable(IconUtils.getIcon(context, FontAwesome.Icon.faw_motorcycle, R.color.colorSixth).sizeDp(24))
        linkButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_event, R.color.colorFourth).sizeDp(24), null, null, null)
    }


}
