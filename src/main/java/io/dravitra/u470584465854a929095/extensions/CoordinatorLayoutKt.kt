/*
 * Turns each notification the listener delivers into a snack notification on this layout.
 */
package io.dravitra.u470584465854a929095.extensions

import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.models.SnackNotificationListener

fun CoordinatorLayout.getSnackNotificationListener(): SnackNotificationListener {
    return SnackNotificationListener(context) { snw ->
        this.snackNotificationShow(text = snw.title,
            backgroundColor = snw.backgroundColor ?: ContextCompat.getColor(context, R.color.colorPrimary),
            clickListener = View.OnClickListener {
                // A tap on the snack notification runs cls with the layout's context.
                snw.cls(context)
            })
    }
}
