/*
 * Dialog with a range-selection calendar that spans two years on either side of today. The title
 * and a serializable CalendarCallback arrive through the arguments bundle, so they survive
 * fragment recreation. onCreateView reads them and initialises the picker, and onViewCreated then
 * wires the buttons. Accept passes the first and last selected dates to the callback only when at
 * least two dates are selected.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.timessquare.CalendarPickerView;

import io.dravitra.u470584465854a929095.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarFragment extends DialogFragment {

    private static final String CALLBACK = "callback";
    private static final String TITLE = "title";

    private CalendarCallback callback;
    private TextView titleTextView;
    private CalendarPickerView calendarPickerView;
    private ImageButton acceptButton;
    private ImageButton cancelButton;

    public CalendarFragment() {
        super();
    }

    public static CalendarFragment newInstance(final String title, final CalendarCallback callback) {
        final CalendarFragment fragment = new CalendarFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putSerializable(CALLBACK, callback);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        final Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.dialog_fragment_calendar, container, false);
        final TextView text = (TextView) view.findViewById(R.id.title);
        text.setText(getArguments().getString(TITLE));
        // The callback is read here, before onViewCreated installs the accept listener that calls
        // it.
        callback = (CalendarCallback) getArguments().getSerializable(CALLBACK);

        final CalendarPickerView calendar = (CalendarPickerView) view.findViewById(R.id.calendar);
        final Calendar startCalendar = Calendar.getInstance();
        // Together with the +2 below, this makes the selectable range run from year Y-2 to Y+2
        // around the current year Y.
        startCalendar.add(Calendar.YEAR, -2);
        final Calendar endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.YEAR, 2);


        calendar.init(startCalendar.getTime(), endCalendar.getTime())
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDate(new Date());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleTextView = (TextView) view.findViewById(R.id.title);
        calendarPickerView = (CalendarPickerView) view.findViewById(R.id.calendar);
        acceptButton = (ImageButton) view.findViewById(R.id.accept);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> dismiss());
        acceptButton.setOnClickListener(v -> {
            final List<Date> dates = calendarPickerView.getSelectedDates();
            // Fewer than two selected dates means no range has been picked, so a toast is shown
            // and the dialog stays open.
            if (dates.size() < 2) {
                Toast.makeText(getActivity(), getString(R.string.please_select_two_dates), Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the first and last entries are passed on as the range ends; the dates between
            // them are ignored.
            callback.onValidDate(dates.get(0), dates.get(dates.size() - 1));
            dismiss();
        });
    }
}
