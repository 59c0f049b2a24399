/*
 * A function object that, when invoked, turns the activity's own rating bar into an input and
 * returns it. It returns null when the activity has no bar.
 */
package io.dravitra.u470584465854a929095.activities

import android.support.v7.widget.AppCompatRatingBar
import android.view.View

/**
 * Makes the user's own rating bar editable; touching it opens the review message field.
 */
internal class ActivateMyRateBarFunction(
    private val activity: RideSharePointOfInterestActivity
) : () -> AppCompatRatingBar? {

    override fun invoke(): AppCompatRatingBar? {
        val myRateBar = activity.myRateBar
        myRateBar?.setIsIndicator(false)
        // fromUser skips ratings set in code, so only a touch reveals the message field.
        myRateBar?.setOnRatingBarChangeListener { _, _, fromUser ->
            if (fromUser) activity.messageLinearLayout?.visibility = View.VISIBLE
        }
        return myRateBar
    }
}
