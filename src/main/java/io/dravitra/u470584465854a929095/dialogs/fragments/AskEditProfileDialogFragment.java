/*
 * Dialog asking whether to edit the profile: accept opens EditProfileActivity and closes the
 * dialog, while cancel only closes it.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.activities.EditProfileActivity;

public class AskEditProfileDialogFragment extends DialogFragment {

    private ImageButton acceptButton;
    private ImageButton cancelButton;

    public AskEditProfileDialogFragment() {
        super();
    }

    public static AskEditProfileDialogFragment newInstance() {
        return new AskEditProfileDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        final Window window = dialog.getWindow();
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done here; getDialog() is only non-null when the fragment is shown as a
        // dialog.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_fragment_ask_edit_profile, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        acceptButton = (ImageButton) view.findViewById(R.id.accept);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> dismiss());
        acceptButton.setOnClickListener(v -> {
            // The activity is started before dismiss so the fragment is still attached when
            // getActivity() is read.
            startActivity(new Intent(getActivity(), EditProfileActivity.class));
            dismiss();
        });
    }
}
