/*
 * Turns camera movement into an Observable of visible bounds. Subscribing registers a fresh
 * VisibleBoundsCameraChangeListener on the shared MultipleCameraChangedListener, and that listener
 * reaches the map through this object's activity.
 */
package io.dravitra.u470584465854a929095.activities

import com.google.android.gms.maps.model.LatLngBounds

import io.dravitra.u470584465854a929095.views.MultipleCameraChangedListener

import rx.Observable
import rx.Subscriber

/**
 * Emits the visible map bounds each time the camera changes; nothing here removes the listener
 * when the subscriber unsubscribes.
 */
internal class VisibleBoundsOnSubscribe<T>(val activity: RideShareActivity,
                                            private val multipleCameraChangeListener: MultipleCameraChangedListener) :
    Observable.OnSubscribe<LatLngBounds> {

  override fun call(subscriber: Subscriber<in LatLngBounds?>) {
    // Skips registration when the subscriber is already gone, so no camera listener is added for a
    // dead subscription.
    if (!subscriber.isUnsubscribed) {
      // Every subscription adds its own listener, so two subscribers get two listeners and each
      // one receives every camera change.
      multipleCameraChangeListener.addOnCameraChangeListener(
          VisibleBoundsCameraChangeListener(this@VisibleBoundsOnSubscribe, subscriber))
    }
  }
}
