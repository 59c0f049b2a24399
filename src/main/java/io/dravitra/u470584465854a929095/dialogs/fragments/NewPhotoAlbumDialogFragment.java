/*
 * Asks for a new photo album name. The callback comes from the arguments in onCreateView, and
 * onViewCreated wires the buttons. Submitting a non-empty name hands a new PhotoAlbum to the
 * callback, closes the dialog and shows a toast saying creation is in progress. An empty name
 * shows an inline error and keeps the dialog open.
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
import android.widget.Toast;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.persistence.AppPersistence;
import io.dravitra.u470584465854a929095.rest.Backend;
import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum;

public class NewPhotoAlbumDialogFragment extends DialogFragment {
    private static final String CALLBACK = "callback";
    private PhotoAlbumCallback callback;
    private EditText photoAlbumEditText;
    private ImageButton cancelButton;
    private ImageButton submitButton;
    private Backend backend;

    public static NewPhotoAlbumDialogFragment newInstance(final PhotoAlbumCallback callback) {
        NewPhotoAlbumDialogFragment dialogFragment = new NewPhotoAlbumDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(NewPhotoAlbumDialogFragment.CALLBACK, callback);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.dialog_fragment_new_photo_album, container, false);
        // The callback must be non-null, because submit calls it without a check.
        callback = (PhotoAlbumCallback) getArguments().getSerializable(NewPhotoAlbumDialogFragment.CALLBACK);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoAlbumEditText = (EditText) view.findViewById(R.id.photo_album);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);
        submitButton = (ImageButton) view.findViewById(R.id.submit);
        AppPersistence appPersistence = new AppPersistence(getContext());
        // Built from the application context and whatever settings AppPersistence.find() returns.
        backend = new Backend(getActivity().getApplicationContext(), appPersistence.find());

        cancelButton.setOnClickListener(v -> dismiss());

        submitButton.setOnClickListener(v -> {
            // Only an empty string is rejected, so a name made only of spaces, such as "  ", is
            // accepted.
            if (!photoAlbumEditText.getText().toString().isEmpty()) {
                callback.onPostPhotoAlbum(new PhotoAlbum(photoAlbumEditText.getText().toString()));
                dismiss();
                // The toast only announces the request; any actual creation is left to the
                // callback.
                Toast.makeText(getActivity(), getString(R.string.photo_album_creation_in_progress), Toast.LENGTH_SHORT).show();
            } else {
                photoAlbumEditText.setError(getString(R.string.you_cant_set_empty_photo_album_name));
            }
        });
    }
}
