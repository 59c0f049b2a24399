/*
 * Holds no state of its own and uses the handler's activity only as the toast's context, so it
 * shows the meet-disabled message on every tap.
 */
package io.dravitra.u470584465854a929095.activities

import android.view.MenuItem
import android.widget.Toast

import io.dravitra.u470584465854a929095.R

/**
 * Replacement click handler for a disabled meet option; explains with a toast why nothing happens.
 */
internal class MeetDisabledClickListener(private val settingHandler: MeetSettingHandler) : MenuItem.OnMenuItemClickListener {

  override fun onMenuItemClick(menuItem: MenuItem): Boolean {
    Toast.makeText(settingHandler.activity, R.string.rideshare_meet_is_disable, Toast.LENGTH_LONG).show()
    // Returning true consumes the click so no other menu handling runs.
    return true
  }
}
