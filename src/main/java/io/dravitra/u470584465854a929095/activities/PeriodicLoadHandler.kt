/*
 * Refreshes the ride screen on each periodic load. New points are merged into the activity's
 * stored locations, and the status, battery, time and distance views are updated from that sorted
 * history. The route polyline options and the start and end markers are then rebuilt through the
 * shared references and list. The camera either frames the finished route once and stops the
 * timer, or keeps following the latest point.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.ProgressDialog
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.elapsedTimeString
import io.dravitra.u470584465854a929095.extensions.findByEndFlag
import io.dravitra.u470584465854a929095.extensions.findBySignalLostFlag
import io.dravitra.u470584465854a929095.extensions.findByStartFlag
import io.dravitra.u470584465854a929095.extensions.getBatteryIcon
import io.dravitra.u470584465854a929095.extensions.getLatLng
import io.dravitra.u470584465854a929095.extensions.getLatLngLocations
import io.dravitra.u470584465854a929095.extensions.getStatus
import io.dravitra.u470584465854a929095.extensions.getTotalDistanceInMeters
import io.dravitra.u470584465854a929095.models.MyMarkerOptions
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.DateParser
import io.dravitra.u470584465854a929095.utils.LocationUtils
import io.dravitra.u470584465854a929095.utils.TimeAgo

import java.util.Date

import kotlin.jvm.internal.Ref

/**
 * The references and the marker list are owned outside this class. They are cleared and rewritten
 * on every call, so the caller sees the current polyline options and markers.
 */
class PeriodicLoadHandler(
    private val activity: RideShareActivity,
    private val progressDialog: ProgressDialog,
    private val polylineRef: Ref.ObjectRef<Polyline?>,
    private val polylineOptionsRef: Ref.ObjectRef<PolylineOptions?>,
    private val markers: MutableList<Marker?>,
    private val getMarkerOptions: (BitmapDescriptor, LatLng?, String?, String?, Float?) -> MyMarkerOptions?) : (Pair<List<RideShareData>, User>) -> Unit {


    override fun invoke(data: Pair<List<RideShareData>, User>) {
        // Points accumulate in activity.mLocations across calls, so every step below works on the
        // whole history rather than only the latest batch.
        activity.mLocations.addAll(data.first)
        val user = data.second
        val locations = activity.mLocations.sortedWith(RideShareDataComparator())
        // With no points, only the status line is set and the dialog is closed. Every later step
        // calls first() or last(), which would throw on an empty list.
        if (locations.isEmpty()) {
            activity.statusTextView?.text = "${user.firstName} ${locations.getStatus(activity)}"
            progressDialog.cancel()
            return
        }

        // The latest point becomes the camera target used further down when following the user.
        activity.mapConfiguration.userLastLocation = locations.last().getLatLng()
        LocationUtils.getLastKnownOrCurrentLocation(activity, LastLocationCallback(activity, locations))

        val endFlag = locations.findByEndFlag()
        val signalLostFlag = locations.findBySignalLostFlag()
        if (endFlag != null || signalLostFlag != null) {
            //Tracking has ended or lost signal, hide the end tracking button and show the meet button
            activity!!.stopTrackingCardView?.visibility = View.GONE
            activity!!.showMeetUsersCardView?.visibility = View.VISIBLE
        }
        activity.statusTextView?.text = "${user.firstName} ${locations.getStatus(activity)}"
        activity.lastUpdateTextView?.text = "${activity.getString(R.string.last_update)} ${TimeAgo.getTimeAgo(locations.last().timestamp ?: 0L, activity)}"

        //latest battery level
        activity.batteryImageView?.setImageDrawable(locations.last().getBatteryIcon(activity))
        activity.batteryLevelTextView?.text = "${locations.last().batteryLevel}%"

        //time elapsed since start
        activity.totalRideTimeTextView?.text = locations.last().timestamp.elapsedTimeString(locations.first().timestamp)

        // The distance in metres is divided by 1000 and shown with one decimal, so 12345 m
        // displays as "12.3 km".
        activity.totalDistanceTextView?.text = String.format("%.1f km", locations.getTotalDistanceInMeters() / 1000)

        val newLocations = locations.getLatLngLocations()

        // The previous route line is removed from the map before new options are built, so lines
        // from earlier loads do not stay on the map.
        polylineRef.element?.remove()
        polylineOptionsRef.element = PolylineOptions().addAll(newLocations)
            .color(activity.resources.getColor(R.color.colorPrimary)).geodesic(true).visible(true).width(10F)

        // Old markers are removed from the map and the list is emptied. After this call the list
        // holds only the start entry and the end entry, and either can be null.
        markers.forEach { marker -> marker?.remove() }
        markers.clear()

        //get first start marker
        val locationDataStart: RideShareData? = locations.findByStartFlag()
        //add start marker
        markers.add(activity.addMarker(getMarkerOptions(activity.startFlagIcon!!, locationDataStart?.getLatLng(), activity.getString(R.string._start), locationDataStart?.let { DateParser.humanDate(Date(it.timestamp!!)) }, 99F)))

        //add end marker or last location marker
        val endMarker: Marker?
        if (endFlag != null) {
            // An end flag takes precedence over a signal-lost flag, and both markers use z-index
            // 99.
            endMarker = activity.addMarker(getMarkerOptions(activity.endFlagIcon!!, endFlag.getLatLng(), activity.getString(R.string._end), DateParser.humanDate(Date(endFlag.timestamp!!)), 99F))
        } else if (signalLostFlag != null) {
            endMarker = activity.addMarker(getMarkerOptions(activity.signalLostIcon!!, signalLostFlag.getLatLng(), activity.getString(R.string.signal_lost), DateParser.humanDate(Date(signalLostFlag.timestamp!!)), 99F))
        } else {
            // With neither flag, a person pin marks the latest point at z-index 100. This draws it
            // above the start flag at 99 when the two overlap.
            endMarker = activity.addMarker(getMarkerOptions(activity.personPinIcon!!, locations.last().getLatLng(), user.displayedName, DateParser.humanDate(Date(locations.last().timestamp!!)), 100F))
        }
        markers.add(endMarker)

        // Fuzz circles are drawn at the start and at an end flag, but not at a signal-lost point.
        if (locationDataStart != null) {
            activity.addFuzzCircle(locationDataStart)
        }

        if (endFlag != null) {
            activity.addFuzzCircle(endFlag)
        }

        // On a finished ride, followUser is set to false after the route is framed. As a result,
        // the camera move and the timer stop happen on only one load.
        if (endFlag != null || signalLostFlag != null) {
            if (activity.mapConfiguration.followUser) {
                val builder = LatLngBounds.Builder()
                for (location in newLocations) {
                    builder.include(location)
                }
                //Move the camera to include all locations
                activity.map?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
                //reset camera follow mode
                activity.mapConfiguration.followUser = false
                //Stop timer
                activity.stopIntervalTrigger.onNext(true)
            }
         } else {
            // While the ride is live and following is on, each load recentres the camera on the
            // latest point at the stored zoom level.
            if (activity.mapConfiguration.followUser) {
                //Follow current user location if there's a signal
                activity.map?.moveCamera(CameraUpdateFactory.newLatLngZoom(activity.mapConfiguration.userLastLocation, activity.mapConfiguration.zoomLevel))
            }
        }

        // The route line itself is added by RideShareActivity's refresh, so the map holds one.
        progressDialog.cancel()
    }
}
