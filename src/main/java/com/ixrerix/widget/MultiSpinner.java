/*
 * Shows a set of checkable string items as one text view. setAdapter sizes the selected flags to
 * the adapter and fills them, setSelected overwrites them, and a click builds a multiple choice
 * dialog over those same flags. Every change goes through refreshText, which lists the checked
 * items joined by commas. Dismissing the dialog also hands a copy of the flags to the listener.
 * Before setAdapter a click does nothing and the text is empty.
 */
package com.ixrerix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;

/**
 * A spinner-looking view that opens a multiple choice list of its adapter's items; when the list
 * is closed it shows the checked items and reports them to its listener.
 */
public class MultiSpinner extends TextView {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private ArrayAdapter<String> adapter;
    private boolean[] selected = new boolean[0];
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        this(context, null);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Makes the view clickable, so that taps reach performClick, which opens the dialog.
        setClickable(true);
    }

    /** Fills the list from the adapter, every item checked or none, and sets who hears the choice. */
    public void setAdapter(ArrayAdapter<String> adapter, boolean allSelected, MultiSpinnerListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        // Sizes the flags to the adapter's count at this moment. For example, 4 items with
        // allSelected true give four true flags, and the text lists all four items.
        selected = new boolean[adapter.getCount()];
        Arrays.fill(selected, allSelected);
        refreshText();
    }

    /** Checks the items whose flags are true; flags past the adapter's items are ignored. */
    public void setSelected(boolean[] selection) {
        // Walks only the existing flags, so a shorter selection clears the items it doesn't reach:
        // flags [true] over three items check only the first.
        for (int i = 0; i < selected.length; i++) {
            selected[i] = i < selection.length && selection[i];
        }
        refreshText();
    }

    @Override
    public boolean performClick() {
        // The super call keeps the view's click listener and accessibility event. The click is
        // reported as handled either way.
        super.performClick();
        if (adapter == null) return true;
        CharSequence[] items = new CharSequence[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(adapter.getItem(i));
        }
        // Toggled boxes write straight into selected, so the choice stands however the dialog
        // closes, whether by OK, back or a tap outside. The dismiss listener then shows and
        // reports the choice.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selected, (dialog, which, isChecked) -> selected[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> {
                    refreshText();
                    // The listener gets a copy, so changing that array can't alter the view's own
                    // flags.
                    if (listener != null) listener.onItemsSelected(selected.clone());
                })
                .show();
        return true;
    }

    private void refreshText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                if (text.length() > 0) text.append(", ");
                text.append(adapter.getItem(i));
            }
        }
        setText(text);
    }
}
