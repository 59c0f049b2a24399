/*
 * For each meet in the list, asks the activity for marker options and passes a callback that
 * stores the resulting marker.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.RideShareMeet

class MeetUsersListHandler(val activity: RideShareActivity) : (List<RideShareMeet>) -> Unit {

    override fun invoke(meets: List<RideShareMeet>) {
        meets.forEach { meet ->
            activity.getMeetMarketOptions(meet, MeetMarkerCallback(meet, this))
        }
    }
}
