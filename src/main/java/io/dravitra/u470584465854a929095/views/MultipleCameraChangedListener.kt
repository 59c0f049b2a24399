/*
 * Fans a single map camera callback out to any number of listeners.
 */
package io.dravitra.u470584465854a929095.views

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A map takes a single camera listener: this one passes each camera change on to all the
 * listeners added, in the order they were added.
 */
class MultipleCameraChangedListener : GoogleMap.OnCameraChangeListener {

    /**
     * Copy-on-write, so a listener added during dispatch does not disturb the loop; it is called
     * from the next change on.
     */
    private val listeners = CopyOnWriteArrayList<GoogleMap.OnCameraChangeListener>()

    fun addOnCameraChangeListener(listener: GoogleMap.OnCameraChangeListener) {
        listeners.add(listener)
    }

    override fun onCameraChange(position: CameraPosition?) {
        listeners.forEach { it.onCameraChange(position) }
    }
}
