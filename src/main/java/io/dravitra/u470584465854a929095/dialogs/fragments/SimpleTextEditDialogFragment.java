/*
 * Edits one line of text with a title and an optional hint. The factories store title, text, hint
 * and callback in the arguments. onCreateView reads only the callback, and onViewCreated fills the
 * views and wires the buttons. Submit passes non-empty text to the callback and dismisses; empty
 * text shows an error and keeps the dialog open.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import io.dravitra.u470584465854a929095.R;

public class SimpleTextEditDialogFragment extends DialogFragment {
    private static final String CALLBACK = "callback";
    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String HINT = "hint";
    private SimpleTextEditCallback callback;
    private TextView titleTextView;
    private EditText editText;
    private ImageButton cancelButton;
    private ImageButton submitButton;

    public static SimpleTextEditDialogFragment newInstance(final String title, final String text, final SimpleTextEditCallback callback) {
        // Without a hint the field gets a null hint, so it shows none.
        return newInstance(title, text, null, callback);
    }

    public static SimpleTextEditDialogFragment newInstance(final String title, final String text, final String hint, final SimpleTextEditCallback callback) {
        final SimpleTextEditDialogFragment fragment = new SimpleTextEditDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(SimpleTextEditDialogFragment.TITLE, title);
        bundle.putString(SimpleTextEditDialogFragment.TEXT, text);
        bundle.putString(SimpleTextEditDialogFragment.HINT, hint);
        bundle.putSerializable(SimpleTextEditDialogFragment.CALLBACK, callback);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.dialog_fragment_simple_text_edit, container, false);

        // The callback must be non-null, because submit calls it unchecked.
        callback = (SimpleTextEditCallback) getArguments().getSerializable(SimpleTextEditDialogFragment.CALLBACK);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleTextView = (TextView) view.findViewById(R.id.title);
        editText = (EditText) view.findViewById(R.id.text);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);
        submitButton = (ImageButton) view.findViewById(R.id.submit);

        titleTextView.setText(getArguments().getString(SimpleTextEditDialogFragment.TITLE));
        // A missing TEXT argument yields null, which leaves the field empty.
        editText.setText(getArguments().getString(SimpleTextEditDialogFragment.TEXT));
        editText.setHint(getArguments().getString(SimpleTextEditDialogFragment.HINT));

        final SimpleTextEditDialogFragment fragment = this;

        cancelButton.setOnClickListener(v -> fragment.dismiss());

        submitButton.setOnClickListener(v -> {
            // Only an empty string is rejected; whitespace such as " " passes and reaches the
            // callback unchanged.
            if (!fragment.editText.getText().toString().isEmpty()) {
                fragment.callback.onTextEdit(fragment.editText.getText().toString());
                fragment.dismiss();
            } else {
                fragment.editText.setError(fragment.getString(R.string.this_field_can_not_be_empty));
            }
        });
    }
}
