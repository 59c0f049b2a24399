/*
 * A stateless do-nothing dialog click listener; being an object, one instance serves every dialog.
 */
package io.dravitra.u470584465854a929095.fragments.home

import android.content.DialogInterface

/**
 * Click listener that does nothing, so pressing its button only lets the dialog close.
 */
internal object NoActionDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {

    }
}
