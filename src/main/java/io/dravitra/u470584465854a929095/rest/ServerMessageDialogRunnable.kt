/*
 * Runnable that shows an AlertDialog built on backend.context, with the message field of a JSON
 * response body, then calls goToParentApp once the user leaves the dialog. Both the OK button and
 * cancelling lead to the same callback, so every way out of the dialog moves on to the parent app.
 * A null body, or one that is not a JSON object, gives a dialog with no message.
 */
package io.dravitra.u470584465854a929095.rest

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.google.gson.JsonParseException
import io.dravitra.u470584465854a929095.utils.GsonUtils

internal class ServerMessageDialogRunnable(
        private val backend: Backend,
        private val goToParentApp: () -> Unit,
        private val responseBody: String?
) : Runnable {

    override fun run() {
        AlertDialog.Builder(backend.context)
                .setNeutralButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        goToParentApp()
                    }
                })
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(p0: DialogInterface?) {
                        goToParentApp()
                    }
                })
                .setMessage(responseBody?.let {
                    // A body that is not a JSON object leaves the dialog without a message.
                    try {
                        // Syntax errors are JsonParseException subclasses and are caught here.
                        // Numbers in the map come back as Double, so a message of 401 reads 401.0.
                        GsonUtils.getGson().fromJson(it, Map::class.java)
                    } catch (e: JsonParseException) {
                        null
                    }.let {
                        it?.get("message")?.toString()
                    }
                })
                .show()
    }
}
