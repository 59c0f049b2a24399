/*
 * Error callback for loading reviews: it prints the stack trace, then runs the supplied function
 * that enables the rating bar, ignoring the bar that function returns.
 */
package io.dravitra.u470584465854a929095.activities

import android.support.v7.widget.AppCompatRatingBar

/**
 * A failed review load still lets the user rate the point of interest.
 */
internal class ReviewLoadErrorHandler(
    private val activateMyRateBar: () -> AppCompatRatingBar?
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
        activateMyRateBar()
    }
}
