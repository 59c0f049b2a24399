/*
 * Adds View helpers that show a styled Snackbar anchored to the view, and tint the view's
 * background. The notification variant passes through to snackShow with the "show" string as its
 * action label.
 */
package io.dravitra.u470584465854a929095.extensions

import android.graphics.Color
import android.graphics.PorterDuff
import android.support.annotation.ColorInt
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import io.dravitra.u470584465854a929095.R

fun View.snackNotificationShow(text: String, duration: Int = 3000,
                               @ColorInt backgroundColor: Int, clickListener: View.OnClickListener? = null) {
    // The action label only appears if clickListener is non-null, because snackShow adds the
    // action only in that case.
    snackShow(text, duration, context.getString(R.string.show), backgroundColor, clickListener)
}

fun View.snackShow(text: String, duration: Int = 3000,
                   clickText: String? = null, backgroundColor: Int = ContextCompat.getColor(context, R.color.colorPrimary),
                   clickListener: View.OnClickListener? = null) {
    // LENGTH_SHORT is replaced right away by setDuration, so the bar stays for duration
    // milliseconds (3000 by default).
    val snackbar = Snackbar
            .make(this, text, Snackbar.LENGTH_SHORT).setActionTextColor(Color.WHITE).setDuration(duration)
    snackbar.view.setBackgroundColor(backgroundColor)
    // The message view is looked up by the support library's id and forced to one line.
    val textView = snackbar.view.findViewById<View>(android.support.design.R.id.snackbar_text) as TextView
    textView.isSingleLine = true
    if (clickListener != null) {
        snackbar.setAction(clickText, clickListener)
    }
    snackbar.show()
}

fun View.setTint(color: Int) {
    // SRC_IN paints the whole drawable in color while keeping the drawable's own alpha shape.
    this.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)

}
