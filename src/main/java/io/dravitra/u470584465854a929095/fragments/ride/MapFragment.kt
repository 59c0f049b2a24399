/*
 * Shows one ride on a Google map, with a summary of time, distance and waypoint count and a
 * swipeable pager. The pager has an overview page followed by one page per marker. Two
 * subscriptions to the activity's ride stream run side by side. One fills the summary text. The
 * other starts once the map is ready, and for each ride it fetches the detailed route, redraws
 * markers and polyline and rebuilds the pager. The insertion order of locationByMarker ties these
 * together: it sets the marker order, the page order (shifted by one for the overview page) and
 * the lookup when a marker is tapped.
 */
package io.dravitra.u470584465854a929095.fragments.ride

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PolylineOptions
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.HomeActionBarActivity
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.distanceBetween
import io.dravitra.u470584465854a929095.extensions.findValuables
import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.getGoogleMapURL
import io.dravitra.u470584465854a929095.extensions.goToMapLocation
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toLatLng
import io.dravitra.u470584465854a929095.extensions.toSimpleLocation
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.RideLocation
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TimeConverter

import me.relex.circleindicator.CircleIndicator

import java.io.Serializable

class MapFragment : Fragment() {

    /**
     * Camera move that fits the whole route. It stays null until the first non-empty route
     * arrives, and the pager's overview page animates back to it.
     */
    private var globalCameraUpdate: CameraUpdate? = null
    /**
     * Latest ride from the activity stream. The options menu ignores item clicks while this is
     * null.
     */
    private var ride: Ride? = null
    /**
     * Casts on first access, so the fragment must be hosted by a RideActivity or this throws
     * ClassCastException.
     */
    private val rideActivity: RideActivity by lazy { activity as RideActivity }
    private val estimatedTimeTextView: TextView? by bindOptionalView(R.id.estimated_time)
    private val totalDistanceTextView: TextView? by bindOptionalView(R.id.total_distance)
    private val totalWaypointsTextView: TextView? by bindOptionalView(R.id.total_waypoints)
    private val showPointOfInterestsButton: Button? by bindOptionalView(R.id.show_point_of_interests_button)
    private val fullscreenButton: ImageButton? by bindOptionalView(R.id.fullscreen)
    private val viewPagerIndicator: CircleIndicator? by bindOptionalView(R.id.view_pager_indicator)
    private val viewPager: android.support.v4.view.ViewPager? by bindOptionalView(R.id.view_pager)
    private val bodyBottomRelativeLayout: RelativeLayout? by bindOptionalView(R.id.body_bottom_relative_layout)
    /**
     * A LinkedHashMap, so iteration follows insertion order. The pager pages and the index lookup
     * in the marker click listener both rely on that order.
     */
    val locationByMarker: MutableMap<Marker, RideLocation> = LinkedHashMap()
    var currentMode = Mode.DETAILS

    enum class Mode {
        NAVIGATE,
        DETAILS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's options menu callbacks are never invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater!!.inflate(R.layout.fragment_ride_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadIcons()
        // Passed to init so the pager is built only after markers exist. locationByMarker is its
        // real data source, and the list is used only for distances.
        val onCompleteInitMap = { map: GoogleMap, locations: List<RideLocation> ->
            initDetailsViewPager(map, locations)
        }
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map ->
            init(map, onCompleteInitMap)
            // Turns on the map's own device-location layer.
            map.isMyLocationEnabled = true
            map.setOnMarkerClickListener { targetMarker ->
                initMode(Mode.DETAILS)
                map.goToMapLocation(targetMarker.position)
                // Page 0 is the overview, so marker index i maps to page i + 1. A marker missing
                // from the map gives indexOf -1, which lands on page 0.
                viewPager?.setCurrentItem(locationByMarker.keys.indexOf(targetMarker) + 1, true)
                // Returning true consumes the click, so the map's default info window and camera
                // centering do not run.
                true
            }
            showPointOfInterestsButton?.setOnClickListener {
                val intent = Intent(context, HomeActivity::class.java)
                intent.putExtra("goToPage", HomeActionBarActivity.MAP)
                // Passes the current zoom and camera target so the home map opens where this map
                // is looking.
                intent.putExtra(io.dravitra.u470584465854a929095.fragments.home.MapFragment.ZOOM, map.cameraPosition.zoom)
                intent.putExtra(io.dravitra.u470584465854a929095.fragments.home.MapFragment.GO_TO_LOCATION, map.cameraPosition.target.toSimpleLocation() as Serializable)
                startActivity(intent)
            }
            // Reapplies the stored mode once the map is ready, since initMode may have been called
            // before.
            initMode(currentMode)
        }
        // Separate from the route fetch in init. This only stores the ride for the menu and
        // refreshes the summary texts.
        rideActivity.obsRide.subscribeAsync {
            ride = it
            init(it)
        }

        fullscreenButton?.setOnClickListener {
            // GONE is set only when the hide animation ends. Until then the panel still counts as
            // visible.
            if (bodyBottomRelativeLayout?.visibility == View.VISIBLE) {
                bodyBottomRelativeLayout?.let {
                    // Slides the panel down by its own height while fading it out over 100 ms.
                    it.animate()
                            .translationY(it.height.toFloat())
                            .alpha(0.0f)
                            .setDuration(100)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    it.visibility = View.GONE
                                }
                            })
                }
            } else {
                bodyBottomRelativeLayout?.let {
                    // Restores the offset and opacity. The panel is already GONE, so it only
                    // reappears once this animation ends.
                    it.animate()
                            .translationY(0.0f)
                            .alpha(1.0f)
                            .setDuration(100)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    it.visibility = View.VISIBLE
                                }
                            })
                }
            }
        }
    }

    private fun init(ride: Ride) {
        estimatedTimeTextView?.text = TimeConverter.getHoursMinutes(ride.estimatedRideTime.toInt())
        // Treats totalDistance as meters, so 12345 becomes 12.345 and is shown as "12.3 km".
        totalDistanceTextView?.text = String.format("%.1f km", ride.totalDistance.toFloat() / 1000)
        // If locations is null, the safe calls yield null and the text becomes the string "null".
        totalWaypointsTextView?.text = ride.locations?.findValuables()?.size.toString()
    }

    private fun initDetailsViewPager(map: GoogleMap, detailedRideLocations: List<RideLocation>) {
        // Both arrays are snapshots of the same LinkedHashMap, so index i of one matches index i
        // of the other.
        val locations = locationByMarker.values.toTypedArray()
        val markers = locationByMarker.keys.toTypedArray()

        // A single drawable instance is shared by every page's distance separators.
        val drawable = IconUtils.getIcon(context, FontAwesome.Icon.faw_arrows_alt_h, R.color.colorSixth).sizeDp(24)

        // Page 0 is the overview, the following pages match the markers in order
        val pagerAdapter = object : PagerAdapter() {
            // instantiateItem returns the page view itself, so identity is enough here.
            override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

            // One extra page for the overview. With 3 markers there are 4 pages.
            override fun getCount(): Int = locations.size + 1

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                if (position == 0) {
                    val view = View.inflate(container.context, R.layout.ride_location_details_first_pager_item, null)
                    val chevron = IconUtils.getIcon(this@MapFragment.context, GoogleMaterial.Icon.gmd_chevron_right, R.color.colorSeventh).sizeDp(32)
                    view.findViewById<TextView>(R.id.text).setCompoundDrawables(null, null, chevron, null)
                    container.addView(view)
                    return view
                } else {
                    // Shifts past the overview page. Page 1 shows marker 0.
                    val pos = position - 1
                    val location = locations[pos]
                    val marker = markers[pos]
                    val view = View.inflate(container.context, R.layout.ride_location_details_pager_item, null)
                    view.findViewById<TextView>(R.id.title)?.let {
                        // Uses the page position as the step number, so the first marker reads as
                        // step 1.
                        it.text = "${this@MapFragment.context!!.getString(R.string._step)} $position - ${marker.title}"
                    }
                    view.findViewById<ImageView>(R.id.title_icon)?.let {
                        it.setImageDrawable(location.getIcon(context!!, R.color.colorSeventh))
                    }
                    val addressTextView = view.findViewById<TextView>(R.id.address)
                    // The address may arrive later and is written into this page's view when it
                    // does.
                    location.getCompleteAddressObservable(context!!)?.subscribeAsync {
                        addressTextView.text = it
                    }
                    addressTextView.setOnClickListener {
                        // Hands the location's map URL to any app that handles ACTION_VIEW.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(location.getGoogleMapURL())))
                    }
                    view.findViewById<TextView>(R.id.note)?.let {
                        it.text = marker.snippet
                    }
                    view.findViewById<ImageView>(R.id.distance_image_separator_1)?.setImageDrawable(drawable)
                    view.findViewById<ImageView>(R.id.distance_image_separator_2)?.setImageDrawable(drawable)
                    view.findViewById<TextView>(R.id.distance_start_bottom)?.let {
                        it.text = getString(R.string.from_the_departure)
                    }
                    view.findViewById<TextView>(R.id.distance_start_top)?.let {
                        // Distance from the first marker's location to this one.
                        it.text = detailedRideLocations.distanceBetween(locations.firstOrNull(), location as BaseLocation)
                    }
                    view.findViewById<TextView>(R.id.distance_middle_bottom)?.let {
                        it.text = getString(R.string.from_the_next)
                    }
                    view.findViewById<TextView>(R.id.distance_middle_top)?.let {
                        // getOrNull(position) is the next marker, because position is pos + 1. On
                        // the last page it is null, and a null distance falls back to "0.0 km".
                        it.text = detailedRideLocations.distanceBetween(location, locations.getOrNull(position)) ?: "0.0 km"
                    }
                    (view.findViewById<View>(R.id.distance_end_bottom) as TextView).let {
                        it.text = getString(R.string.from_the_arrival)
                    }
                    (view.findViewById<View>(R.id.distance_end_top) as TextView).let {
                        // Distance from this location to the last marker's location.
                        it.text = detailedRideLocations.distanceBetween(location, locations.lastOrNull())
                    }

                    container.addView(view)
                    return view
                }
            }

        }

        viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    // Returns to the fitted route over 500 ms. globalCameraUpdate is set before
                    // this listener is installed, because init assigns it before calling
                    // onComplete.
                    map.animateCamera(globalCameraUpdate, 500, null)
                } else {
                    val pos = position - 1
                    // Uses the markers snapshot taken when this pager was built, with a fixed zoom
                    // of 10.
                    map.goToMapLocation(markers[pos].position, 10.0f)
                }
            }
        })
        // Runs on every route emission, replacing the previous adapter and listener with ones
        // built from the new markers.
        viewPager?.adapter = pagerAdapter
        viewPagerIndicator?.setViewPager(viewPager)
    }

    internal fun init(map: GoogleMap, onComplete: (GoogleMap, List<RideLocation>) -> Unit) {
        // This runs once for every ride emission. Each one fetches the detailed route and replaces
        // the markers and polyline drawn before.
        rideActivity.obsRide.flatMap { ride ->
            rideActivity.backend.rideLocationDetail.list(ride.id).prepareAsync()
        }.subscribe {
            // isAdded guards the resources and context access after detach. An empty result is
            // skipped, so the previous drawing stays on screen.
            if (isAdded && !it.isEmpty()) {
                val polylineOptions = PolylineOptions()
                        .addAll(it.map { it.toLatLng() })
                        .color(resources.getColor(R.color.colorPrimary))
                        .geodesic(true)
                val builder = LatLngBounds.Builder()
                // Nulls are dropped before building bounds and markers.
                val validLocations = it.filterNotNull()
                validLocations.forEach {
                    builder.include(it.toLatLng())
                }
                // Clears markers and polyline together with the lookup map, so the map and
                // locationByMarker stay in step.
                map.clear()
                locationByMarker.clear()
                // Only locations kept by findValuables get markers, and the same filter gives the
                // waypoint count in the summary.
                validLocations.findValuables().forEach {
                    locationByMarker.put(map.addMarker(it.getMarkerOptions(context!!)), it)
                }
                // Padding of 100 pixels around the route bounds.
                globalCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 100)
                map.moveCamera(globalCameraUpdate)
                map.addPolyline(polylineOptions)
                // Receives the full fetched list, not only the marked locations, for distance
                // calculations.
                onComplete(map, it)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.ride_map, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Before the first ride arrives, every item does nothing here.
        if (ride != null) {
            when (item?.itemId) {
                R.id.export -> ride!!.exportRide(context!!)
                R.id.share -> startActivity(Intent.createChooser(rideActivity.getShareIntent(ride!!), getString(R.string.share)))
                R.id.duplicate -> ride!!.goToClone(context!!)
            }
        }
        // Always defers to the superclass for the return value, even after handling an item.
        return super.onOptionsItemSelected(item)
    }

    fun initMode(mode: Mode) {
        when (mode) {
            Mode.NAVIGATE -> initNavigateMode()
            Mode.DETAILS -> initDetailsMode()
        }
        // The mode is recorded after dispatching, so currentMode is the last mode applied.
        currentMode = mode
    }

    private fun loadIcons() {
        // Icons are set before any data arrives, so the summary rows show them while the ride
        // loads.
        estimatedTimeTextView?.setCompoundDrawables(IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_timelapse).sizeDp(24), null, null, null)
        totalDistanceTextView?.setCompoundDrawables(IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_straighten).sizeDp(24), null, null, null)
        totalWaypointsTextView?.setCompoundDrawables(IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_location_on).sizeDp(24), null, null, null)
        showPointOfInterestsButton?.setCompoundDrawables(IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_location_on, R.color.colorSeventh).sizeDp(24), null, null, null)
        fullscreenButton?.setImageDrawable(IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_aspect_ratio, R.color.colorSeventh).sizeDp(24))
    }

    private fun initDetailsMode() {

    }

    private fun initNavigateMode() {

    }
}
