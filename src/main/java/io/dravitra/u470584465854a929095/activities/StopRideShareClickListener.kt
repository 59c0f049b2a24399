/*
 * Asks for confirmation before ride sharing stops. A tap builds a question dialog. Its submit
 * callback stops the service, swaps which card is visible and dismisses the dialog, while its
 * dismiss callback only closes it. The dialog that is shown is then stored on the activity.
 */
package io.dravitra.u470584465854a929095.activities

import android.support.v4.app.DialogFragment
import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.utils.RideShareUtils

class StopRideShareClickListener(private val ownerHandler: RideOwnerHandler): View.OnClickListener {

    override fun onClick(view: View?) {
        val questionDialogFragment = QuestionDialogFragment.newInstance(ownerHandler.activity.getString(R.string.stop_ride_share), ownerHandler.activity.getString(R.string.would_you_really_want_to_stop_ride_share), object : QuestionCallback {
            override fun onSubmit(fragment: DialogFragment?) {
                // The card swap runs only after the stop call. Both cards are nullable, and a
                // missing one is skipped.
                RideShareUtils.stopService(ownerHandler.activity, true)
                ownerHandler.activity.stopTrackingCardView?.visibility = View.GONE
                ownerHandler.activity.showMeetUsersCardView?.visibility = View.VISIBLE
                fragment?.dismiss()
            }

            override fun onDismiss(fragment: DialogFragment?) {
                fragment?.dismiss()
            }
        })
        questionDialogFragment.show(ownerHandler.activity.supportFragmentManager, "dialog")
        // The reference is stored after show(), so each tap replaces the dialog the activity
        // holds. Unlike the other listeners, this one leaves the sheet alone.
        ownerHandler.activity.stopRideShareDialog = questionDialogFragment
    }
}
