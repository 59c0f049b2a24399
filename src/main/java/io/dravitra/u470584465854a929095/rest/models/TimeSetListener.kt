/*
 * Writes the picked hour and minute into the Date that DateSetListener stored, then shows it again
 * with the field's sdf.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.app.TimePickerDialog
import android.widget.TimePicker
import java.util.Date

internal class TimeSetListener(private val dateSetListener: DateSetListener) : TimePickerDialog.OnTimeSetListener {

    /**
     * The stored value must be a non-null Date, as DateSetListener sets it; otherwise the casts
     * throw.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        (dateSetListener.click.setup.customField.data?.value as Date).hours = hourOfDay
        (dateSetListener.click.setup.customField.data?.value as Date).minutes = minute
        dateSetListener.click.editText.setText(
                dateSetListener.click.setup.sdf.format(dateSetListener.click.setup.customField.data?.value as Date)
        )
    }
}
