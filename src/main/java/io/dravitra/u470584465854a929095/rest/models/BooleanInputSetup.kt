/*
 * A (Spinner) -> Unit that CustomField.addView applies through also. It fills the new spinner with
 * yes and no, selects an entry from the stored value and attaches the listener.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Spinner
import io.dravitra.u470584465854a929095.R

/**
 * Binds a Boolean custom field to a true/false spinner; BooleanSelectionListener writes the pick
 * back.
 */
class BooleanInputSetup(val customField: CustomField,
                                 val context: Context) : (Spinner) -> Unit {

    override fun invoke(spinner: Spinner) {
        // Position 0 is yes and position 1 is no. Any non-null value other than a case-insensitive
        // "true" selects 1; for example, a Double 1.0 reads as "1.0" and shows no.
        val items = arrayOf(context.getString(R.string.yes), context.getString(R.string.no))
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // Only a stored false selects "no"; no value shows "yes" like the listener's position 0.
        spinner.setSelection(if (customField.data?.value?.toString()?.toBoolean() == false) 1 else 0)
        // The listener receives this setup, which exposes customField and context.
        spinner.onItemSelectedListener = BooleanSelectionListener(this)
    }
}
