/*
 * Shows a dialog with no title bar for editing a RideLocation's type and note, then hands the
 * edited object back through a FragmentDialogCallback. newInstance packs the title, callback and
 * location into the argument Bundle. onCreateView inflates the layout, sets the title and reads
 * the callback and location back out, so it must run before onViewCreated. onViewCreated fills the
 * spinner and note field from the location and wires the buttons. Spinner changes write the type
 * straight into the held location, submit copies the note in before calling onSubmit, and cancel
 * calls onDismiss.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.rest.models.RideLocation
import io.dravitra.u470584465854a929095.rest.models.RideLocationType
import java.io.Serializable

class RideLocationDialogFragment : DialogFragment(), Serializable {
    companion object {
        private val TITLE = "title"
        private val CALLBACK = "callback"
        private val RIDE_LOCATION = "rideLocation"

        /**
         * The title, callback and location travel in the argument Bundle under the companion keys
         * and are only read back in onCreateView.
         */
        fun newInstance(title: String, callback: FragmentDialogCallback<RideLocation>, rideLocation: RideLocation): RideLocationDialogFragment {
            val f = RideLocationDialogFragment()

            val args = Bundle()
            args.putString(TITLE, title)
            args.putSerializable(CALLBACK, callback)
            args.putSerializable(RIDE_LOCATION, rideLocation)

            f.arguments = args

            return f
        }
    }

    /**
     * Both stay null until onCreateView reads the arguments, which is why the listeners below
     * reach them null-safely.
     */
    private var callback: FragmentDialogCallback<RideLocation>? = null
    private var rideLocation: RideLocation? = null

    private val locationTypeSpinner by bindOptionalView<Spinner>(R.id.location_type)
    private val noteEditText by bindOptionalView<EditText>(R.id.note)
    private val submitButton by bindOptionalView<ImageButton>(R.id.submit)
    private val cancelButton by bindOptionalView<ImageButton>(R.id.cancel)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Removes the dialog's own title bar and shows the title in the layout's TextView instead;
        // Android requires this request before the dialog's content is set.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        val view = inflater.inflate(R.layout.dialog_fragment_ride_location, container, false)
        (view?.findViewById(R.id.title) as TextView).text = arguments!!.getString(TITLE)
        callback = arguments!!.getSerializable(CALLBACK) as FragmentDialogCallback<RideLocation>
        rideLocation = arguments!!.getSerializable(RIDE_LOCATION) as RideLocation


        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialogFragment = this

        noteEditText?.setText(rideLocation?.note)
        // Maps the type to a spinner position: a null or unlisted type selects 0, and the eight
        // listed types take 1 to 8, e.g. BEWARE gives 6. This order must match the reverse mapping
        // in the listener below.
        locationTypeSpinner?.setSelection(when (rideLocation?.locationType) {
            RideLocationType.VISIBLE_POINT -> 1
            RideLocationType.HAVE_A_BREAK -> 2
            RideLocationType.TAKE_THE_MEAL -> 3
            RideLocationType.WAITING_POINT -> 4
            RideLocationType.SPEND_THE_NIGHT -> 5
            RideLocationType.BEWARE -> 6
            RideLocationType.FILL_THE_TANK -> 7
            RideLocationType.TO_VISIT -> 8
            else -> 0
        }, true)

        locationTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View, position: Int, id: Long) {
                rideLocation?.let {
                    // Reverses the mapping above, so position 0 sets the type to null and picking
                    // the first entry removes any type.
                    it.locationType = when (position) {
                        1 -> RideLocationType.VISIBLE_POINT
                        2 -> RideLocationType.HAVE_A_BREAK
                        3 -> RideLocationType.TAKE_THE_MEAL
                        4 -> RideLocationType.WAITING_POINT
                        5 -> RideLocationType.SPEND_THE_NIGHT
                        6 -> RideLocationType.BEWARE
                        7 -> RideLocationType.FILL_THE_TANK
                        8 -> RideLocationType.TO_VISIT
                        else -> null
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }

        }

        cancelButton?.setOnClickListener({
            callback?.onDismiss(dialogFragment)
        })

        submitButton?.setOnClickListener({
            // With no location, the click ends without notifying the callback.
            if (rideLocation == null) return@setOnClickListener
            // The note is copied in only on submit, while the spinner writes the type as soon as
            // it changes.
            rideLocation?.note = noteEditText?.text?.toString()
            callback?.onSubmit(dialogFragment, rideLocation!!)
        })


    }

}
