/*
 * Camera helpers for a nullable GoogleMap. A null map turns each call into a no-op. The
 * single-point calls animate to a target over 500 ms and keep the current bearing and tilt. The
 * multi-point call moves the camera at once to fit every point.
 */
package io.dravitra.u470584465854a929095.extensions

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import io.dravitra.u470584465854a929095.rest.models.BaseLocation

fun GoogleMap?.goToMapLocation(loc: BaseLocation?, zoom: Float? = null, callback: (() -> Unit)?) {
    // Converts the location and then uses the LatLng overload, which returns silently when the
    // result is null.
    goToMapLocation(loc.toLatLng(), zoom, callback)
}

/**
 * A null zoom keeps the camera's current zoom level.
 */
fun GoogleMap?.goToMapLocation(latLng: LatLng?, zoom: Float? = null, callback: (() -> Unit)? = null) {
    if (this == null || latLng == null)
        return
    // use zoom if provided
    this.animateCamera(
        CameraUpdateFactory.newCameraPosition(
            CameraPosition.builder().target(
                latLng
            ).zoom(zoom ?: cameraPosition.zoom).bearing(cameraPosition.bearing).tilt(cameraPosition.tilt).build()
        ),
        500,
        object : GoogleMap.CancelableCallback {
            // The callback runs only when the animation completes, not when it is interrupted.
            override fun onFinish() {
                callback?.invoke()
            }

            override fun onCancel() {

            }
        })
}

fun GoogleMap?.goToMapLocations(locations: List<LatLng>) {
    if (this == null)
        return

    // LatLngBounds.Builder.build() throws IllegalStateException when no point was included, so an
    // empty list fails here.
    val builder = LatLngBounds.Builder()
    for (l in locations) {
        builder.include(l)
    }
    val bounds = builder.build()
    // Pixels of margin kept between the bounds and the map edges.
    val padding = 100
    val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
    moveCamera(cu)
}
