/*
 * Opens a date picker starting at today's date when the date field is tapped. The picked date goes
 * to DateSetListener, which reaches the field and its setup back through this listener.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.app.DatePickerDialog
import android.view.View
import android.widget.EditText
import java.util.Calendar

internal class DateFieldClick(val setup: DateFieldSetup,
                     val editText: EditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, and so is the month argument of the dialog.
        DatePickerDialog(setup.context, DateSetListener(this, cal),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
}
