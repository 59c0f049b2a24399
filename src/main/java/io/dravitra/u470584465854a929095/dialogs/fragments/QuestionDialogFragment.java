/*
 * Asks a yes or no question with a title, a message and two buttons. The factory stores both texts
 * and the callback in the arguments, and onCreateView shows the texts and reads the callback.
 * onViewCreated connects accept to onSubmit and cancel to onDismiss, each receiving this dialog.
 * Neither button closes the dialog itself, so the callback has to call dismiss.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import io.dravitra.u470584465854a929095.R;

public class QuestionDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String CALLBACK = "callback";
    private QuestionCallback callback;
    private TextView titleTextView;
    private TextView messageTextView;
    private ImageButton acceptButton;
    private ImageButton cancelButton;

    public static QuestionDialogFragment newInstance(final String title, final String message, final QuestionCallback callback) {
        final QuestionDialogFragment fragment = new QuestionDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(QuestionDialogFragment.TITLE, title);
        bundle.putString(QuestionDialogFragment.MESSAGE, message);
        bundle.putSerializable(QuestionDialogFragment.CALLBACK, callback);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.dialog_fragment_question, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString(QuestionDialogFragment.TITLE));
        ((TextView) view.findViewById(R.id.message)).setText(getArguments().getString(QuestionDialogFragment.MESSAGE));
        // The callback must be non-null, because both button listeners call it without a check.
        callback = (QuestionCallback) getArguments().getSerializable(QuestionDialogFragment.CALLBACK);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final QuestionDialogFragment fragment = this;
        // These look up the same views whose text onCreateView already set; nothing here changes
        // their contents.
        titleTextView = (TextView) view.findViewById(R.id.title);
        messageTextView = (TextView) view.findViewById(R.id.message);
        acceptButton = (ImageButton) view.findViewById(R.id.accept);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);

        // Only this button reaches the callback's onDismiss; closing the dialog any other way does
        // not call it.
        cancelButton.setOnClickListener(v -> fragment.callback.onDismiss(fragment));

        acceptButton.setOnClickListener(v -> fragment.callback.onSubmit(fragment));
    }
}
