/*
 * Invoked with the meet setting fetched for the ride. An active setting makes the activity show
 * meet users according to the item's current checked state, and an inactive one locks the item.
 */
package io.dravitra.u470584465854a929095.activities

import android.view.MenuItem

import io.dravitra.u470584465854a929095.rest.models.RideShareMeetSetting

/**
 * Applies the server's meet setting to the menu item.
 */
internal class MeetSettingHandler(val activity: RideShareActivity, private val item: MenuItem) :
    Function1<RideShareMeetSetting, Unit> {
  override fun invoke(it: RideShareMeetSetting) {
    // An inactive setting disables and unchecks the item permanently for this callback and never
    // shows meet users.
    if (!it.active) {
      item.isEnabled = false
      item.isChecked = false
      item.setOnMenuItemClickListener(MeetDisabledClickListener(this))
      return
    }
    // Reads the checked state at callback time and passes false when the item is unchecked.
    activity.showMeetUsers(item.isChecked)
  }
}
