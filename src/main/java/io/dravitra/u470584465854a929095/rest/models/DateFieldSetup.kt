/*
 * Turns an EditText into a date field that shows the stored value through sdf. It can be edited
 * only through the picker chain that DateFieldClick starts on a tap.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.text.InputType
import android.widget.EditText
import io.dravitra.u470584465854a929095.extensions.toDate
import java.text.SimpleDateFormat

internal class DateFieldSetup(val customField: CustomField,
                              val sdf: SimpleDateFormat,
                              val context: Context) : (EditText) -> Unit {

    override fun invoke(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_TEXT
        // Not focusable, so the text cannot be typed and taps go to the click listener instead.
        editText.isFocusable = false
        if (customField.data?.value != null) {
            // The stored value is turned into text and parsed back with the toDate extension
            // before it is formatted.
            editText.setText(sdf.format(customField.data?.value?.toString()?.toDate()))
        }
        editText.setOnClickListener(DateFieldClick(this, editText))
    }
}
