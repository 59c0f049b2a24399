package io.dravitra.u470584465854a929095.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toLatLng
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.LocationUtils

/**
 * The map of the users living near the viewer (the device's location, else where the viewer
 * lives); tapping a user's marker opens that user.
 */
class UsersMapActivity : BaseActivity() {

    private val usersByMarker = mutableMapOf<Marker, User>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithContent(savedInstanceState, FrameLayout(this).apply { id = R.id.container })
        mActionBar?.setTitle(R.string.title_map)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.container) as SupportMapFragment?
                ?: SupportMapFragment().also {
                    supportFragmentManager.beginTransaction().replace(R.id.container, it).commit()
                }
        mapFragment.getMapAsync { map -> showUsersNearMe(map) }
    }

    private fun showUsersNearMe(map: GoogleMap) {
        val here = LocationUtils.getLastKnownLocationOrMyLivingLocation(this) ?: return
        here.toLatLng()?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 10f)) }
        map.setOnMarkerClickListener { marker ->
            usersByMarker[marker]?.onClick(this)
            usersByMarker.containsKey(marker)
        }
        backend.user.list(here.latitude, here.longitude, 0, true).subscribeAsync { result ->
            result.users?.forEach { user ->
                user.livingLocation.toLatLng()?.let { position ->
                    map.addMarker(MarkerOptions().position(position).title(user.displayedName))?.let { usersByMarker[it] = user }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
