/*
 * Confirmation dialog that previews an image and lets the user edit its title before upload. The
 * newInstance overloads all lead to the four-argument one, which stores the title, the optional
 * tag entities, the image URI string and a serializable callback in the arguments. onCreateView
 * restores these into fields, and onViewCreated shows a downsampled preview and wires the buttons.
 * Submit hands the title, the entities and the URI to the callback and closes the dialog; cancel
 * only closes it.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.rest.models.TagEntities;
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils;

import java.util.concurrent.atomic.AtomicReference;

public class ImageUploadDialogFragment extends DialogFragment {

    private static final String CALLBACK = "callback";
    private static final String IMAGE_TITLE = "imageTitle";
    private static final String IMAGE_TITLE_TAG_ENTITIES = "imageTitleTagEntities";
    private static final String IMAGE_URI = "imageUri";
    private ImageUploadCallback callback;
    private ImageView imageView;
    private ImageButton submitButton;
    private ImageButton cancelButton;
    private EditText photoTitleEditText;
    /**
     * Parsed image URI, set in onCreateView and read by both the preview and the submit listener.
     */
    private final AtomicReference<Uri> imageUri = new AtomicReference<>();
    private String imageTitle;
    /**
     * Stays null when no entities were passed, and is forwarded to the callback as it is.
     */
    private TagEntities tagEntities;


    public ImageUploadDialogFragment() {
        super();
    }

    public static ImageUploadDialogFragment newInstance(final String imageUri, final ImageUploadCallback callback) {
        // Starts without a title, so the title field opens empty.
        return newInstance(null, imageUri, callback);
    }

    public static ImageUploadDialogFragment newInstance(final String imageTitle, final String imageUri, final ImageUploadCallback callback) {
        // Passes no tag entities, so the bundle holds null for them and tagEntities stays null.
        return newInstance(imageTitle, null, imageUri, callback);
    }

    public static ImageUploadDialogFragment newInstance(final String imageTitle, final TagEntities entities, final String imageUri, final ImageUploadCallback callback) {
        ImageUploadDialogFragment fragment = new ImageUploadDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_TITLE, imageTitle);
        bundle.putSerializable(IMAGE_TITLE_TAG_ENTITIES, entities);
        bundle.putString(IMAGE_URI, imageUri);
        bundle.putSerializable(CALLBACK, callback);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        final Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.dialog_fragment_image_upload, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.validate_to_send));
        // The URI travels through the bundle as a string and is parsed back here.
        imageUri.set(Uri.parse(getArguments().getString(IMAGE_URI)));
        callback = (ImageUploadCallback) getArguments().getSerializable(CALLBACK);
        imageTitle = getArguments().getString(IMAGE_TITLE);
        // The field is assigned only when entities were supplied and stays null otherwise.
        if (getArguments().getSerializable(IMAGE_TITLE_TAG_ENTITIES) != null) {
            tagEntities = (TagEntities) getArguments().getSerializable(IMAGE_TITLE_TAG_ENTITIES);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = (ImageView) view.findViewById(R.id.image);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);
        submitButton = (ImageButton) view.findViewById(R.id.submit);
        photoTitleEditText = (EditText) view.findViewById(R.id.photo_title);

        // The preview shows a downsampled bitmap instead of the full-size image.
        imageView.setImageBitmap(PhotoEditUtils.INSTANCE.downSampleBitmapFromUri(imageUri.get()));
        photoTitleEditText.setText(imageTitle);

        cancelButton.setOnClickListener(v -> dismiss());
        submitButton.setOnClickListener(v -> {
            final String photoTitle = photoTitleEditText.getText().toString();
            // An empty title is sent as null; for example, a blank field gives doUploadImage(null,
            // tagEntities, uri), so the callback has a single value meaning no title.
            callback.doUploadImage(photoTitle.isEmpty() ? null : photoTitle, tagEntities, imageUri.get());
            dismiss();
        });
    }
}
