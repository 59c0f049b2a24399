/*
 * Dialog click listener that dismisses the dialog for any button, ignoring the button index.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.DialogInterface

internal object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
