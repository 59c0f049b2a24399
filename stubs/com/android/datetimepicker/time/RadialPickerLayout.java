/*
 * Wraps a platform TimePicker instead of drawing the library's radial clock face.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * Stand-in for the datetimepicker library's time picking view (not served here): it holds the
 * platform TimePicker in which the user picks the hour and minute.
 */
public class RadialPickerLayout extends FrameLayout {

    final TimePicker picker;

    public RadialPickerLayout(Context context, int hourOfDay, int minute, boolean is24HourMode) {
        super(context);
        picker = new TimePicker(context);
        picker.setIs24HourView(is24HourMode);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        addView(picker);
    }

    public int getHours() {
        return picker.getHour();
    }

    public int getMinutes() {
        return picker.getMinute();
    }
}
