/*
 * Wraps the picker in a platform AlertDialog with OK and Cancel, unlike the library, whose dialog
 * lays out its own header and Done button.
 */
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Stand-in for the datetimepicker library's time dialog (not served here): a DialogFragment showing
 * a RadialPickerLayout; OK hands the picked hour and minute to the listener.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minute);
        args.putBoolean("is24", is24HourMode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        RadialPickerLayout layout = new RadialPickerLayout(getActivity(), args.getInt("hour"), args.getInt("minute"), args.getBoolean("is24"));
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) listener.onTimeSet(layout, layout.getHours(), layout.getMinutes());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
