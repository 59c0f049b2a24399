/*
 * Wraps one map marker as a Kotlin () -> Unit, so invoking the object or calling showInfo directly
 * opens that marker's info window.
 */
package io.dravitra.u470584465854a929095.activities

import com.google.android.gms.maps.model.Marker

/**
 * Adapts the marker's info-window display to a no-argument function.
 */
internal class ShowInfoWindowAction(private val marker: Marker) :
    () -> Unit {

  override fun invoke() {
    showInfo()
  }

  fun showInfo() {
    marker.showInfoWindow()
  }
}
