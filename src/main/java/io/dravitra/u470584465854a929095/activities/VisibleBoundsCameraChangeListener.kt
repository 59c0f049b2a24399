/*
 * Bridges Google Maps camera callbacks into an RxJava subscriber. VisibleBoundsOnSubscribe creates
 * one of these per subscription and registers it, and each camera change then pushes the latest
 * visible bounds into that subscriber.
 */
package io.dravitra.u470584465854a929095.activities

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds

import rx.Subscriber

/**
 * Forwards each camera change to the subscriber as the current visible bounds.
 */
internal class VisibleBoundsCameraChangeListener(private val boundsOnSubscribe: VisibleBoundsOnSubscribe<*>, private val subscriber: Subscriber<in LatLngBounds?>) : GoogleMap.OnCameraChangeListener {

  /**
   * The map is read from the activity at every change rather than kept here, so each emission
   * reflects the map's current state.
   */
  override fun onCameraChange(position: CameraPosition?) {
    // Emits null when the map or its projection is unavailable, so downstream must accept null
    // bounds.
    subscriber.onNext(boundsOnSubscribe.activity.map?.projection?.visibleRegion?.latLngBounds)
  }
}
