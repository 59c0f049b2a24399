/*
 * Serializable listener a dialog fragment notifies on dismissal or when submitting a result of
 * type T.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments

import android.support.v4.app.DialogFragment

import java.io.Serializable

interface FragmentDialogCallback<in T> : Serializable {
    fun onDismiss(fragment: DialogFragment)
    fun onSubmit(fragment: DialogFragment, result: T)
}
