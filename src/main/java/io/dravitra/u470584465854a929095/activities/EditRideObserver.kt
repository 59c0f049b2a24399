/*
 * Receives marker actions, action-mode changes and positions from the subject, and reports its map
 * and submit readiness.
 */
package io.dravitra.u470584465854a929095.activities

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

interface EditRideObserver {
    fun getGoogleMap(): GoogleMap?
    fun isReadyToSubmit(): Boolean
    fun action(action: MarkerAction)
    fun change(actionMode: ActionMode)
    fun change(latLng: LatLng)
}
