/*
 * Edits the name and description of the ride held by EditRideActivity. The fields start from the
 * ride's values, and every change is written straight back into that shared ride object, so there
 * is no separate save step here.
 */
package io.dravitra.u470584465854a929095.fragments.ride

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.extensions.bindOptionalView

/**
 * The last page of the ride editor: the name and description sent with the ride.
 */
class EditRideInfoFragment : Fragment() {

    private val nameEditText: EditText? by bindOptionalView(R.id.title)
    private val descriptionEditText: EditText? by bindOptionalView(R.id.description)

    /**
     * Cast on first use, once the fragment is attached; any other host activity makes it throw.
     */
    private val editRideActivity: EditRideActivity by lazy {
        activity as EditRideActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_ride_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nameEditText?.setText(editRideActivity.ride.name)
        descriptionEditText?.setText(editRideActivity.ride.description)
        // Watchers are added after setText so that filling the fields writes nothing back; a null
        // name stays null until the user types.
        nameEditText?.addTextChangedListener(watcher { editRideActivity.ride.name = it })
        descriptionEditText?.addTextChangedListener(watcher { editRideActivity.ride.description = it })
    }

    private fun watcher(set: (String) -> Unit) = object : TextWatcher {
        // Runs after every keystroke with the field's whole text, so the ride always holds the
        // current value.
        override fun afterTextChanged(s: Editable?) = set(s.toString())
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}
