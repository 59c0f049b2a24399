/*
 * After a date is picked, stores it as the field's value and shows it. It then opens a time picker
 * whose result TimeSetListener writes into the same stored Date.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.DatePicker
import java.util.Calendar

internal class DateSetListener(val click: DateFieldClick,
                      val cal: Calendar) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?, year: Int,
                           monthOfYear: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        // Only the date parts are set, so the new Calendar keeps the current time of day until the
        // time picker changes it.
        c.set(year, monthOfYear, dayOfMonth)
        click.setup.customField.data?.value = c.time
        click.editText.setText(click.setup.sdf.format(c.time))
        // The picker starts at the hour and minute read from cal, the Calendar taken when the date
        // dialog opened; false asks for a 12-hour display.
        TimePickerDialog(
                click.setup.context, TimeSetListener(this),
                cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE),
                false
        ).show()
    }
}
