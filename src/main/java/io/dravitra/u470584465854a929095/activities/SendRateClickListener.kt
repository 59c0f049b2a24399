/*
 * Posts a RideShareReview for the point, with the current account as author, from the rating bar
 * and message field. On success it hides the message area and calls refresh. On failure it
 * re-enables the button and shows an error toast.
 */
package io.dravitra.u470584465854a929095.activities

import android.view.View
import android.widget.Toast

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.RideShareReview

/**
 * Sends the user's rating, stored on the 0..10 scale (twice the stars), with the optional message,
 * then reloads the point of interest.
 */
internal class SendRateClickListener(
    private val activity: RideSharePointOfInterestActivity,
    private val id: String
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // 3.5 stars gives 7, and 4.25 gives 9 because 8.5 rounds up; a missing bar counts as 0.
        val rate = Math.round((activity.myRateBar?.rating ?: 0f) * 2)
        // Blank or missing text is sent as null, not as an empty string.
        val message = activity.rateMessageEditText?.text?.toString()?.takeIf { it.isNotBlank() }
        // The view stays disabled until either callback enables it again, which prevents a double
        // submission.
        v?.isEnabled = false
        activity.backend.pointOfInterestReview
                .post(id, RideShareReview(parentId = id, userId = activity.mAccount.id, message = message, rate = rate))
                .subscribeAsync({ throwable ->
                    throwable.printStackTrace()
                    v?.isEnabled = true
                    Toast.makeText(activity, R.string.an_error_occured, Toast.LENGTH_LONG).show()
                }, {
                    v?.isEnabled = true
                    activity.messageLinearLayout?.visibility = View.GONE
                    activity.refresh(id)
                })
    }
}
