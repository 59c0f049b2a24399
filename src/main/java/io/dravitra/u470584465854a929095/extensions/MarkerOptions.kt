/*
 * Copies a marker's position coordinates and title into MyMarkerOptions and keeps a reference to
 * the source options.
 */
package io.dravitra.u470584465854a929095.extensions

import com.google.android.gms.maps.model.MarkerOptions

import io.dravitra.u470584465854a929095.models.MyMarkerOptions

fun MarkerOptions.toMyMarkerOptions():MyMarkerOptions{
    return MyMarkerOptions(this.position.latitude,this.position.longitude,
            this.title,this)
}
