/*
 * Works in three steps. onViewCreated asks for the map; once the map is ready, showUsersNear
 * centres it, then fetches nearby users and adds one marker per located user. Each marker's user
 * is kept in usersByMarker for the click handler.
 */
package io.dravitra.u470584465854a929095.fragments.home

import android.os.Bundle
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toLatLng
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.LocationUtils

/**
 * The home map page: the users living near the place it is opened on (the activity's ZOOM and
 * GO_TO_LOCATION extras, else the device's location or where the viewer lives); tapping a user's
 * marker opens that user.
 */
class MapFragment : SupportMapFragment() {

    companion object {
        const val ZOOM = "zoom"
        const val GO_TO_LOCATION = "go_to_location"
    }

    private val usersByMarker = mutableMapOf<Marker, User>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getMapAsync { map -> showUsersNear(map) }
    }

    private fun showUsersNear(map: GoogleMap) {
        // A host that is not a BaseActivity, or no location from any source, leaves the map blank.
        val activity = activity as? BaseActivity ?: return
        val here = activity.intent.getSerializableExtra(GO_TO_LOCATION) as? BaseLocation
                ?: LocationUtils.getLastKnownLocationOrMyLivingLocation(activity) ?: return
        here.toLatLng()?.let {
            // Zoom 10 is used when the intent carries no ZOOM. When toLatLng gives null, the
            // camera is not moved.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, activity.intent.getFloatExtra(ZOOM, 10f)))
        }
        // Returning true only for user markers consumes those taps; other markers keep the map's
        // default tap handling.
        map.setOnMarkerClickListener { marker ->
            usersByMarker[marker]?.onClick(activity)
            usersByMarker.containsKey(marker)
        }
        // Users whose living location gives no LatLng get no marker and cannot be tapped.
        activity.backend.user.list(here.latitude, here.longitude, 0, true).subscribeAsync { result ->
            result.users?.forEach { user ->
                user.livingLocation.toLatLng()?.let { position ->
                    map.addMarker(MarkerOptions().position(position).title(user.displayedName))?.let { usersByMarker[it] = user }
                }
            }
        }
    }
}
