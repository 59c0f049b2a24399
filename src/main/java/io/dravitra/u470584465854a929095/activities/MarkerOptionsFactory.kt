/*
 * Builds map marker options from an icon, a position, a title, a snippet and a z-index, then
 * converts them to MyMarkerOptions. It returns null when no position is given, so callers can skip
 * that marker.
 */
package io.dravitra.u470584465854a929095.activities

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import io.dravitra.u470584465854a929095.extensions.toMyMarkerOptions
import io.dravitra.u470584465854a929095.models.MyMarkerOptions

object MarkerOptionsFactory : (BitmapDescriptor, LatLng?, String?, String?, Float?) -> MyMarkerOptions? {

    override fun invoke(icon: BitmapDescriptor, location: LatLng?, title: String?, snippet: String?, zIndex: Float?): MyMarkerOptions? {
        return location?.let {
            val options = MarkerOptions()
                .icon(icon)
                .title(title)
                .snippet(snippet)
                .position(it)

            options.also {
                // The z-index is set only when one is supplied. With null, the options keep their
                // default z-index.
                zIndex?.apply {
                    it.zIndex(zIndex)
                }
            }.toMyMarkerOptions()
        }
    }
}
