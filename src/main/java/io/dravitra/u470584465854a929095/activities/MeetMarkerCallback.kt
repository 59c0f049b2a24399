/*
 * Takes the marker options built for one meet and adds them to the activity's cluster marker
 * collection. It records the meet with the resulting marker, which is null when there is no
 * cluster manager.
 */
package io.dravitra.u470584465854a929095.activities

import com.google.android.gms.maps.model.MarkerOptions

import io.dravitra.u470584465854a929095.rest.models.RideShareMeet

class MeetMarkerCallback(
    private val meet: RideShareMeet,
    private val owner: MeetUsersListHandler) :
    (MarkerOptions) -> Unit {

    override fun invoke(it: MarkerOptions) {
        owner.activity.mMeetUserMarkers.add(RideShareActivity.MeetMarker(meet, owner.activity.mClusterManager?.markerCollection?.addMarker(it)))

    }
}
