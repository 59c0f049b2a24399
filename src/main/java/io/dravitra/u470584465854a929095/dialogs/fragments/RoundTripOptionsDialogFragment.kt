/*
 * Shows a dialog with no title bar for entering a round-trip distance and returns it as an Int
 * through a FragmentDialogCallback. newInstance stores the title, starting distance and callback
 * in the argument Bundle. onCreateView reads the title and callback, and onViewCreated prefills
 * the field and wires the buttons. Submit sends the parsed value, and cancel calls onDismiss.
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
import android.widget.TextView
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import java.io.Serializable

class RoundTripOptionsDialogFragment : DialogFragment(), Serializable {
    companion object {
        private val TITLE = "title"
        private val DISTANCE = "distance"
        private val CALLBACK = "callback"

        fun newInstance(title: String, distance: Int, callback: FragmentDialogCallback<Int>): RoundTripOptionsDialogFragment {
            val f = RoundTripOptionsDialogFragment()

            val args = Bundle()
            args.putString(TITLE, title)
            args.putInt(DISTANCE, distance)
            args.putSerializable(CALLBACK, callback)

            f.arguments = args

            return f
        }
    }

    /**
     * Set in onCreateView and null before that, so the button handlers call it null-safely.
     */
    private var callback: FragmentDialogCallback<Int>? = null

    private val distanceEditText by bindOptionalView<EditText>(R.id.distance)
    private val submitButton by bindOptionalView<ImageButton>(R.id.submit)
    private val cancelButton by bindOptionalView<ImageButton>(R.id.cancel)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        val view = inflater.inflate(R.layout.dialog_fragment_round_trip_options, container, false)
        (view?.findViewById(R.id.title) as TextView).text = arguments!!.getString(TITLE)
        callback = arguments!!.getSerializable(CALLBACK) as FragmentDialogCallback<Int>

        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialogFragment = this
        // A missing DISTANCE argument prefills 100, the same default that submit sends for
        // unusable text.
        distanceEditText?.setText(arguments!!.getInt(DISTANCE, 100).toString())

        cancelButton?.setOnClickListener({
            callback?.onDismiss(dialogFragment)
        })

        // toIntOrNull rejects blanks, non-digits and values beyond Int range, so "abc" and
        // "3000000000" both send 100.
        submitButton?.setOnClickListener({
            // Falls back to 100 when the field is missing or not a number
            callback?.onSubmit(dialogFragment, distanceEditText?.text?.toString()?.toIntOrNull() ?: 100)
        })
    }




}
