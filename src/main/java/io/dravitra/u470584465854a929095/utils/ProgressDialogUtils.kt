/*
 * Builds, but does not show, an indeterminate spinner ProgressDialog that is not cancelable by
 * default. The resource overload resolves the title and message strings and delegates to the
 * string overload.
 */
package io.dravitra.u470584465854a929095.utils

import android.app.ProgressDialog
import android.content.Context

object ProgressDialogUtils {

    fun getSimpleIndeterminate(
        context: Context,
        titleResource: Int,
        messageResource: Int,
        cancelable: Boolean = false
    ) = getSimpleIndeterminate(context, context.getString(titleResource), context.getString(messageResource), cancelable)

    fun getSimpleIndeterminate(
        context: Context,
        title: String,
        message: String,
        cancelable: Boolean = false
    ) = ProgressDialog(context).apply {
        setTitle(title)
        setMessage(message)
        setProgressStyle(ProgressDialog.STYLE_SPINNER)
        // Indeterminate mode spins continuously instead of showing a progress value.
        isIndeterminate = true
        setCancelable(cancelable)
    }

}
