/*
 * Shows a ride's waypoints as draggable markers on a Google map and keeps three things in step:
 * the activity's ride.locations list, the activity's locationByMarker map, and the markers and
 * route line drawn on the map. The fragment registers as an observer of the hosting
 * EditRideActivity, which drives it through change(actionMode), change(latLng) and
 * action(markerAction); the fragment calls back into the activity to switch modes, sort locations
 * and request deletions. Every add, drag, delete or reversal ends in refreshPolyline, which posts
 * the locations to the backend direction endpoint and redraws the route and the time, distance and
 * waypoint labels from the reply. Map-dependent setup waits for getMapAsync to deliver the map.
 */
package io.dravitra.u470584465854a929095.fragments.ride

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.ActionMode
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.activities.EditRideObserver
import io.dravitra.u470584465854a929095.activities.MarkerAction
import io.dravitra.u470584465854a929095.activities.RoadbookType
import io.dravitra.u470584465854a929095.dialogs.fragments.FragmentDialogCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.RideLocationDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.findValuables
import io.dravitra.u470584465854a929095.extensions.goToMapLocation
import io.dravitra.u470584465854a929095.extensions.sortByClosestLocations
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toLatLng
import io.dravitra.u470584465854a929095.extensions.toSimpleLocation
import io.dravitra.u470584465854a929095.rest.models.RideLocation
import io.dravitra.u470584465854a929095.rest.models.RideLocationType
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LocationUtils
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils
import io.dravitra.u470584465854a929095.utils.TimeConverter
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton

/**
 * Must be hosted by EditRideActivity, because every interaction goes through the cast in
 * editRideActivity.
 */
class EditRideMapFragment : Fragment(), EditRideObserver {

    /**
     * Stays null until the getMapAsync callback fires, so code that can run earlier reaches the
     * map through ?. or returns early.
     */
    private var map: GoogleMap? = null
    /**
     * Holds only the latest route line; each direction reply removes it before drawing a new one.
     */
    private var polyline: Polyline? = null
    /**
     * Set by a marker click or by removeFinishMarker, and read by action() to find the matching
     * location.
     */
    private var selectedMarker: Marker? = null
    /**
     * Kept so onPause can dismiss an edit dialog that is still open.
     */
    private var rideLocationDialogFragment: RideLocationDialogFragment? = null

    /**
     * These bindings are typed nullable, so every use below goes through ?.
     */
    private val fabSearch: MyFloatingActionButton? by bindOptionalView(R.id.fab_search)
    private val fabAddMarker: MyFloatingActionButton? by bindOptionalView(R.id.fab_add_marker)
    private val fabAddMarkerWithOptions: MyFloatingActionButton? by bindOptionalView(R.id.fab_add_marker_with_options)
    private val fabAddMarkerBetweenMarkers: MyFloatingActionButton? by bindOptionalView(R.id.fab_add_marker_between_markers)
    private val fabGenerateRoundTrip: MyFloatingActionButton? by bindOptionalView(R.id.fab_generate_round_trip)
    private val markerSight: ImageView? by bindOptionalView(R.id.poi_sight)
    private val estimatedTimeTextView: TextView? by bindOptionalView(R.id.estimated_time)
    private val totalDistanceTextView: TextView? by bindOptionalView(R.id.total_distance)
    private val totalWaypointsTextView: TextView? by bindOptionalView(R.id.total_waypoints)

    /**
     * The cast runs on first access, which happens in onViewCreated while the fragment is
     * attached; any other host activity throws ClassCastException here.
     */
    private val editRideActivity: EditRideActivity by lazy {
        activity as EditRideActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_ride_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registration happens before the map is ready, so activity callbacks can arrive while map
        // is still null.
        editRideActivity.addObserver(this)

        fabSearch?.setOnClickListener {
            editRideActivity.init(ActionMode.SEARCH)
        }

        // A new ride starts with no waypoints, so the buttons that work on existing points start
        // hidden.
        when (editRideActivity.currentMode) {
            EditRideActivity.Mode.NEW_RIDE -> {
                fabAddMarkerWithOptions?.hide()
                fabAddMarkerBetweenMarkers?.hide()
            }
            else -> {
                fabAddMarkerWithOptions?.show()
                fabAddMarkerBetweenMarkers?.show()
            }
        }


        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map ->
            this.map = map

            loadIcons()

            // Prefers the activity's target location, then falls back to a last known or stored
            // location; the conversion can yield null, which skips the camera move.
            val lng = (editRideActivity.targetLocation
                    ?: LocationUtils.getLastKnownLocationOrMyLivingLocation(editRideActivity)).toLatLng()
            if (lng != null) {
                this.map.goToMapLocation(lng, 13f)
            }

            // Listeners and markers are set up only after the camera has been placed.
            init(map)
        }
    }

    private fun init(map: GoogleMap) {
        // Returning true consumes the click, so the map's default behaviour is skipped and this
        // listener centres the camera and opens the info window itself.
        map.setOnMarkerClickListener { marker ->
            selectedMarker = marker
            editRideActivity.init(ActionMode.SELECT_MARKER)

            map.goToMapLocation(marker.position)
            marker.showInfoWindow()
            true
        }
        map.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker) {

            }

            // The stored coordinates change only when the drag ends, so one direction request is
            // made per drag instead of one per movement; markers that are not in locationByMarker
            // are ignored.
            override fun onMarkerDragEnd(marker: Marker) {
                val location = editRideActivity.locationByMarker[marker]
                if (location != null) {
                    location.latitude = marker.position.latitude
                    location.longitude = marker.position.longitude

                    refreshPolyline()
                }
            }

            override fun onMarkerDragStart(marker: Marker) {

            }

        })

        // A trailing finish point is deleted first, so the new point is appended without leaving a
        // finish marker in the middle of the route.
        fabAddMarker?.setOnClickListener {
            // remove finish marker
            removeFinishMarker()

            // add new marker
            addMarker(map)

            editRideActivity.requestToSelectRoadbookType()

            fabAddMarkerWithOptions?.show()
            refreshFabAddMarkerBetweenMarkers()
        }
        // Drops a point at the camera centre and opens the edit dialog on it right away.
        fabAddMarkerWithOptions?.setOnClickListener {
            val (location, marker) = addMarker(map)

            // manual edit dialog
            showMarkerEditDialog(location, marker)
        }
        // Needs at least two points. The location nearest the camera centre gives its position
        // field as the list index, and the new point goes in at that index, so that location and
        // all after it shift back one slot. Example: for A(0), B(1), C(2) with B nearest, the list
        // becomes A, new, B, C. A null position appends instead.
        fabAddMarkerBetweenMarkers?.setOnClickListener {
            val locations = editRideActivity.ride.locations
            if (locations == null || locations.size < 2) {
                return@setOnClickListener
            }
            val closestLocation = locations.sortByClosestLocations(map.cameraPosition.target.toSimpleLocation()).first() as RideLocation
            var index = closestLocation.position

            addMarker(map, position = index ?: -1)
        }
        fabGenerateRoundTrip?.setOnClickListener {
            editRideActivity.setRoadbookType(RoadbookType.ROUND_TRIP)
        }

        // On first load the route is drawn with a progress dialog and the camera is fitted to the
        // points.
        val locations = editRideActivity.ride.locations
        if (locations != null && !locations.isEmpty()) {
            refreshPolyline(locations, true, true)

            for (location in locations) {
                // Loaded FINISH tags are cleared; isReadyToSubmit assigns FINISH again to whatever
                // point is last at submit time.
                if (location.locationType == RideLocationType.FINISH) {
                    // clear finish markers
                    location.locationType = null
                }
                // context!! throws if the fragment has been detached by the time this runs.
                val marker = map.addMarker(location.getMarkerOptions(context!!))
                marker.isDraggable = true

                editRideActivity.locationByMarker.put(marker, location)
            }
            // Sorting runs once, after every marker has been registered.
            editRideActivity.sortLocations()
        }
    }

    /**
     * Acts only when there is more than one marker and the last entry in the map's iteration order
     * is tagged FINISH; the actual removal is left to the activity's delete request.
     */
    private fun removeFinishMarker() {
        if (editRideActivity.locationByMarker.size <= 1) return

        val (marker, rideLocation) = editRideActivity.locationByMarker.entries.last()
        if (rideLocation.locationType != RideLocationType.FINISH) return

        selectedMarker = marker

        // delete marker
        editRideActivity.requestForDeletingSelectedMarker()
    }

    /**
     * position -1 appends. refresh = false lets callers add many points and then call
     * refreshPolyline once themselves.
     */
    private fun addMarker(map: GoogleMap,
                          markerLatLng: LatLng = map.cameraPosition.target,
                          position: Int = -1,
                          mRideLocation: RideLocation? = null,
                          refresh: Boolean = true
    ): Pair<RideLocation, Marker> {
        // When mRideLocation is given, its own marker options are used and markerLatLng is
        // ignored; otherwise a fresh location is built at markerLatLng.
        var (location, markerOptions) = if (mRideLocation == null) {
            getMarker(markerLatLng)
        } else {
            Pair(mRideLocation, mRideLocation.getMarkerOptions(context!!))
        }

        val marker = map.addMarker(markerOptions)
        marker.isDraggable = true

        editRideActivity.locationByMarker.put(marker, location)
        // If ride.locations is null, the marker is still registered in locationByMarker but no
        // location is added to the list.
        if (position == -1) {
            editRideActivity.ride.locations?.add(location)
        } else {
            editRideActivity.ride.locations?.add(position, location)
        }

        if (refresh) {
            editRideActivity.sortLocations()
            refreshPolyline()
        }

        return Pair(location, marker)
    }

    /**
     * With no list passed in, a snapshot of ride.locations is sent, so edits made while the
     * request is pending do not change what was posted.
     */
    private fun refreshPolyline(locations: List<RideLocation>? = null, boundsLocations: Boolean = false, showProgressDialog: Boolean = false) {
        var simpleIndeterminate: ProgressDialog? =
                if (showProgressDialog) ProgressDialogUtils.getSimpleIndeterminate(editRideActivity,
                        R.string.loading, R.string.roadbook_loading_in_progress,
                        true)
                else null
        simpleIndeterminate?.show()
        // Update polyline
        val locationsToUse = locations ?: editRideActivity.ride.locations?.toList()
        locationsToUse?.let {
            editRideActivity
                    .backend
                    .publicRideDirection
                    .post(it, editRideActivity.queryParameters)
                    .subscribeAsync { rideDirection ->
                        if (!isAdded) return@subscribeAsync

                        // remove previous
                        polyline?.remove()

                        // build new
                        val plo = PolylineOptions()
                                .color(resources.getColor(R.color.colorPrimary))
                                .geodesic(true)
                        // The drawn route follows the points returned by the backend, not the
                        // waypoints themselves.
                        plo.addAll(rideDirection.locations.map { l -> l.toLatLng() })

                        polyline = map?.addPolyline(plo)


                        // set labels
                        estimatedTimeTextView?.text = TimeConverter.getHoursMinutes(rideDirection.durationInSeconds.toInt())
                        // Meters are shown in kilometres with one decimal, e.g. 12345 m gives
                        // "12.3 km"; the number format follows the default locale.
                        totalDistanceTextView?.text = "%.1f km".format(rideDirection.distanceInMeters.toFloat() / 1000)
                        totalWaypointsTextView?.text = "${editRideActivity.ride.locations?.size}"

                        simpleIndeterminate?.cancel()


                        if (boundsLocations) {
                            // zoom to bounds
                            val builder = LatLngBounds.Builder()

                            // For a round trip, waypoints picked from the returned route are added
                            // as markers without refreshing. The type is then reset to NORMAL, so
                            // a later refresh with bounds does not add them again. Bounds cover
                            // every ride location, including the new ones.
                            if (editRideActivity.currentRoadbookType == RoadbookType.ROUND_TRIP) {
                                map?.apply {
                                    rideDirection.locations.findValuables().forEach {
                                        addMarker(this, mRideLocation = it, refresh = false)
                                    }
                                }
                                totalWaypointsTextView?.text = "${editRideActivity.ride.locations?.size}"


                                editRideActivity.ride.locations?.forEach { builder.include(it.toLatLng()) }

                                refreshFabAddMarkerBetweenMarkers()
                                fabGenerateRoundTrip?.visibility = View.VISIBLE
                                editRideActivity.setRoadbookType(RoadbookType.NORMAL)
                            } else {
                                locationsToUse.forEach { builder.include(it.toLatLng()) }
                            }

                            // The bounds get 100 pixels of padding on each side.
                            map?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
                        }
                    }
        }

    }


    /**
     * The first point placed on an empty map is tagged START; later ones get no type.
     */
    private fun getMarker(latLng: LatLng): Pair<RideLocation, MarkerOptions> {
        if (editRideActivity.locationByMarker.isEmpty()) {
            // START
            return getSimpleMarker(latLng, RideLocationType.START)
        }

        return getSimpleMarker(latLng)

    }


    private fun getSimpleMarker(latLng: LatLng, locationType: RideLocationType? = null): Pair<RideLocation, MarkerOptions> {

        val location = RideLocation(null, latLng.latitude, latLng.longitude, 0.0, locationType)
        return Pair(location, location.getMarkerOptions(context!!))
    }

    /**
     * All icons are drawn at 24 dp except the round-trip button, which uses 22 dp.
     */
    private fun loadIcons() {
        markerSight?.setImageDrawable(
                IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_location_searching, R.color.colorPrimary).sizeDp(24))
        estimatedTimeTextView?.setCompoundDrawables(
                IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_timelapse).sizeDp(24)
                , null, null, null)
        totalDistanceTextView?.setCompoundDrawables(
                IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_straighten).sizeDp(24)
                , null, null, null)
        totalWaypointsTextView?.setCompoundDrawables(
                IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_location_on).sizeDp(24)
                , null, null, null)
        fabGenerateRoundTrip?.setImageDrawable(
                IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_repeat).sizeDp(22)
        )
    }

    /**
     * Rebuilds everything in reversed order. The reversed list is taken before ride.locations and
     * locationByMarker are cleared, map.clear() also removes the route line, and markers are
     * re-added without refreshing so that only one direction request follows the loop.
     */
    private fun invertRide() {
        if (map == null) return

        // change
        val finalLocations = editRideActivity.reversedLocations()

        editRideActivity.ride.locations?.clear()
        editRideActivity.locationByMarker.clear()

        map?.clear() // remove all

        map?.apply {
            // ad new markers
            finalLocations.forEach {
                // it.toLatLng()!! throws for a location without coordinates.
                addMarker(this, it.toLatLng()!!, mRideLocation = it, refresh = false)
            }
        }

        // refresh after loop
        refreshPolyline()
    }

    private fun changeRoadType() {
        refreshPolyline()
    }

    private fun changeRoadTypeAndBounds() {
        refreshPolyline(boundsLocations = true)
    }


    /**
     * SEARCH differs from NAVIGATION only in hiding the search button. SELECT_MARKER hides every
     * control while a marker is selected. The last three modes only redraw the route.
     */
    override fun change(actionMode: ActionMode) {
        when (actionMode) {
            ActionMode.NAVIGATION -> {
                markerSight?.visibility = View.VISIBLE
                fabSearch?.show()
                fabAddMarker?.show()
                if (editRideActivity.isRoundTripRide()) {
                    fabGenerateRoundTrip?.show()
                } else {
                    fabGenerateRoundTrip?.hide()
                }
                // Adding a point with options needs at least one existing point.
                if ((editRideActivity.ride.locations?.size
                                ?: 0) > 0) fabAddMarkerWithOptions?.show() else fabAddMarkerWithOptions?.hide()
                refreshFabAddMarkerBetweenMarkers()

            }
            ActionMode.SEARCH -> {
                markerSight?.visibility = View.VISIBLE
                fabSearch?.hide()
                fabAddMarker?.show()
                if (editRideActivity.isRoundTripRide()) {
                    fabGenerateRoundTrip?.show()
                } else {
                    fabGenerateRoundTrip?.hide()
                }
                if ((editRideActivity.ride.locations?.size
                                ?: 0) > 0) fabAddMarkerWithOptions?.show() else fabAddMarkerWithOptions?.hide()
                refreshFabAddMarkerBetweenMarkers()
            }
            ActionMode.SELECT_MARKER -> {
                // INVISIBLE keeps the sight's space in the layout.
                markerSight?.visibility = View.INVISIBLE
                fabSearch?.hide()
                fabAddMarker?.hide()
                fabAddMarkerWithOptions?.hide()
                fabAddMarkerBetweenMarkers?.hide()
                fabGenerateRoundTrip?.hide()
            }
            ActionMode.INVERT_RIDE -> {
                invertRide()
            }
            ActionMode.CHANGE_ROAD_TYPE -> {
                changeRoadType()
            }
            ActionMode.CHANGE_ROAD_TYPE_AND_BOUNDS -> {
                changeRoadTypeAndBounds()
            }
        }
    }

    /**
     * Search results are shown at zoom 15, closer than the zoom 13 used at start.
     */
    override fun change(latLng: LatLng) {
        map.goToMapLocation(latLng, 15f)
    }

    override fun getGoogleMap(): GoogleMap? {
        return map
    }

    override fun action(action: MarkerAction) {
        // Resolves to null when no marker is selected or the selected marker is no longer
        // registered.
        val location = editRideActivity.locationByMarker[selectedMarker]
        when (action) {
            MarkerAction.EDIT -> {
                if (location == null || selectedMarker == null) return
                showMarkerEditDialog(location, selectedMarker!!)
            }
            MarkerAction.DELETE -> {
                if ((editRideActivity.ride.locations?.size ?: 0) < 1) {
                    fabAddMarkerWithOptions?.hide()
                    fabAddMarkerBetweenMarkers?.hide()
                }

                // The point is removed from the list, the lookup map and the map, then the list is
                // re-sorted, the route is redrawn and the activity returns to NAVIGATION.
                editRideActivity.ride.locations?.remove(location)
                editRideActivity.locationByMarker.remove(selectedMarker)

                selectedMarker?.remove()
                editRideActivity.sortLocations()

                refreshPolyline()

                editRideActivity.init(ActionMode.NAVIGATION)
            }
            // Clearing the map also removes the route line; no direction request follows.
            MarkerAction.CLEAR_ALL -> {
                editRideActivity.ride.locations?.clear()
                editRideActivity.locationByMarker.clear()
                map?.clear()
            }
            MarkerAction.SET_TO_START -> {
                throw NotImplementedError()
            }
            MarkerAction.SET_TO_FINISH -> {
                throw NotImplementedError()
            }
        }
    }


    override fun isReadyToSubmit(): Boolean {
        // Submitting needs at least two points.
        if ((editRideActivity.ride.locations?.size ?: 0) < 2) return false

        // Moves the FINISH tag to the last point: the first FINISH found is cleared, then the last
        // point is tagged. Example: [A START, B FINISH, C] becomes [A START, B, C FINISH]. This
        // changes the ride itself, not a copy.
        editRideActivity.ride.locations?.firstOrNull { it.locationType == RideLocationType.FINISH }?.locationType = null
        editRideActivity.ride.locations?.last()?.locationType = RideLocationType.FINISH

        return true
    }

    /**
     * Inserting between markers only makes sense with at least two points.
     */
    private fun refreshFabAddMarkerBetweenMarkers() {
        val locations = editRideActivity.ride.locations
        if ((locations?.size ?: 0) >= 2) {
            fabAddMarkerBetweenMarkers?.show()
        } else {
            fabAddMarkerBetweenMarkers?.hide()
        }
    }


    /**
     * The dialog edits a copy, so dismissing it leaves the original untouched. On submit the
     * changes are merged into the original and its marker is replaced, because the marker options
     * are built from the location. The new marker becomes the selection and locationByMarker is
     * re-sorted.
     */
    private fun showMarkerEditDialog(rideLocation: RideLocation, marker: Marker) {
        val title = getString(R.string.edit_this_point)
        val dialog = RideLocationDialogFragment.newInstance(title,
                object : FragmentDialogCallback<RideLocation> {
                    override fun onDismiss(fragment: DialogFragment) {
                        fragment.dismiss()
                    }

                    override fun onSubmit(fragment: DialogFragment, rl: RideLocation) {

                        rideLocation.merge(rl)

                        // remove
                        editRideActivity.locationByMarker.remove(marker)
                        marker.remove()

                        // add new
                        val newMarker = map?.addMarker(rideLocation.getMarkerOptions(context!!))
                        // If the map is gone, the merged data stays in the ride list but has no
                        // marker and no locationByMarker entry.
                        if (newMarker == null) {
                            fragment.dismiss()
                            return
                        }

                        newMarker.isDraggable = true
                        selectedMarker = newMarker
                        editRideActivity.locationByMarker.put(newMarker, rideLocation)
                        editRideActivity.sortLocationByMarker()

                        fragment.dismiss()
                    }
                },
                rideLocation.copy()
                )
        // Shown through the activity's fragment manager, so the dialog is not a child of this
        // fragment.
        dialog.show(editRideActivity.supportFragmentManager, "dialog")
        rideLocationDialogFragment = dialog
    }

    override fun onPause() {
        // Dismissed before pausing so the dialog and its callback do not outlive this screen.
        rideLocationDialogFragment?.dismiss()
        super.onPause()
    }

}
