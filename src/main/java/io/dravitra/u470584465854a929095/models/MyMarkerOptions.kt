/*
 * Pairs map MarkerOptions with its coordinates and title, and compares instances by coordinates
 * and title only.
 */
package io.dravitra.u470584465854a929095.models

import com.google.android.gms.maps.model.MarkerOptions

class MyMarkerOptions(val latitude: Double, val longitude: Double, val title: String?, val markerOptions: MarkerOptions) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (latitude != (other as MyMarkerOptions).latitude) return false
        if (longitude != other.longitude) return false
        // Titles match when both are null or equal; a null title against "A" gives false.
        return !if (title != null) title != other.title else other.title != null

    }

    /**
     * markerOptions is left out, as in equals, so two instances with the same spot and title count
     * as one in sets.
     */
    override fun hashCode(): Int {
        var result: Int = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
            "MyMarkerOptions(latitude=$latitude, longitude=$longitude, title='$title', markerOptions=$markerOptions)"
}
