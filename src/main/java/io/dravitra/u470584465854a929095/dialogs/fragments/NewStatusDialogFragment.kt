/*
 * Dialog for writing and posting a new status. newInstance stores a StatusCallback in the
 * arguments, and onCreateView restores it. onViewCreated builds the Backend and wires up the two
 * buttons. On submit, empty text is rejected with an error on the field. Otherwise a Status is
 * posted, the dialog is dismissed at once and a toast is shown. The callback's onPostStatus runs
 * only when the asynchronous post emits, which is after the dialog is already gone.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Status

import java.io.Serializable

class NewStatusDialogFragment : DialogFragment() {
    internal var callback: StatusCallback? = null
    private val statusEditText: EditText? by bindOptionalView(R.id.status)
    private val cancelButton: ImageButton? by bindOptionalView(R.id.cancel)
    private val submitButton: ImageButton? by bindOptionalView(R.id.submit)

    internal var backend: Backend? = null

    companion object {
        private const val CALLBACK = "callback"
        fun newInstance(callback: StatusCallback): NewStatusDialogFragment {
            val frag = NewStatusDialogFragment()
            val args = Bundle()
            // The cast throws ClassCastException unless the callback implementation is
            // Serializable.
            args.putSerializable(CALLBACK, callback as Serializable)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val dialog = dialog
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.dialog_fragment_new_status, container, false)
        callback = arguments!!.getSerializable(CALLBACK) as StatusCallback
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backend = Backend(activity!!.applicationContext, context?.let { AppPersistence(it).find() })

        // Cancel only closes the dialog. Nothing is posted.
        cancelButton?.setOnClickListener { dismiss(); }
        submitButton?.setOnClickListener {

            // The string template turns a missing field into the text "null", so only an existing
            // field with no text counts as empty here.
            if ("${statusEditText?.text}".isEmpty()) {
                statusEditText?.error = getString(R.string.you_cant_set_empty_status)
            } else {
                backend?.status?.post(Status("${statusEditText?.text}"))
                        ?.subscribeAsync(onNext = {
                            callback?.onPostStatus(it)
                        })
                // The dismiss does not wait for the post to finish. The subscription lambda keeps
                // the callback reference and notifies it later.
                dismiss()
                Toast.makeText(activity, getString(R.string.status_update_in_progress), Toast.LENGTH_SHORT).show()
            }

        }
    }

}
