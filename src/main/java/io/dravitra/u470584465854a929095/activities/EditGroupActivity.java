/*
 * Loads one group by the id in the launching intent, fills an edit form with its name,
 * description, address, photos and custom fields, and sends the edited group back to the backend.
 * Every listener is attached only inside the load subscription, so taps do nothing until the group
 * has arrived, and a failed load closes the screen. A photo tap records in pickingPhoto which
 * image is being replaced, and onActivityResult reads that field to route the returned image.
 * Pressing update starts the PUT request and any pending photo uploads side by side; uploads go to
 * a background service keyed by groupId.
 */
package io.dravitra.u470584465854a929095.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.dialogs.fragments.MapCallback;
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment;
import io.dravitra.u470584465854a929095.rest.models.CustomField;
import io.dravitra.u470584465854a929095.rest.models.GroupMemberAccessControl;
import io.dravitra.u470584465854a929095.rest.models.Location;
import io.dravitra.u470584465854a929095.rest.models.UserSettings;
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService;
import io.dravitra.u470584465854a929095.utils.GeoCoding;
import io.dravitra.u470584465854a929095.utils.LanguageUtils;
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditGroupActivity extends BaseActivity {

    /**
     * Intent extra key for the group id, read with getLong in onCreate, so an extras bundle
     * without it yields id 0.
     */
    public static final String GROUP_ID = "groupId";

    /**
     * Values for pickingPhoto; while it is still 0 no photo tap has happened and onActivityResult
     * ignores the image.
     */
    private static final int PROFILE_PHOTO = 1;
    private static final int COVER_PHOTO = 2;


    /**
     * Set once from the intent in onCreate and passed to the upload service as the id of the group
     * owning uploaded photos.
     */
    private long groupId = 0;

    /**
     * Local images picked in this session and not yet uploaded; null means the current photo is
     * kept when update is pressed.
     */
    private Uri profilePhotoURI = null;
    private Uri coverPhotoURI = null;

    /**
     * Target of the next picked image, set just before selectPhoto and read in onActivityResult's
     * callback.
     */
    private int pickingPhoto = 0;

    private EditText nameEditText() {
        return (EditText) findViewById(R.id.name);
    }

    private EditText descriptionEditText() {
        return (EditText) findViewById(R.id.description);
    }

    private RoundedImageView profileImageView() {
        return (RoundedImageView) findViewById(R.id.profile_photo);
    }

    private ImageView coverImageView() {
        return (ImageView) findViewById(R.id.cover_photo);
    }

    private EditText locationEditText() {
        return (EditText) findViewById(R.id.group_location);
    }

    private LinearLayout customFieldsLinearLayout() {
        return (LinearLayout) findViewById(R.id.custom_fields_linearlayout);
    }

    private ImageButton cancelButton() {
        return (ImageButton) findViewById(R.id.cancel);
    }

    private ImageButton updateButton() {
        return (ImageButton) findViewById(R.id.update);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_group);

        super.onCreate(savedInstanceState);

        getMActionBar().setDisplayShowTitleEnabled(true);
        getMActionBar().setDisplayHomeAsUpEnabled(true);
        getMActionBar().setTitle(getString(R.string.edit_group));

        getMToolbar().setTitleTextColor(getResources().getColor(R.color.colorSeventh));

        this.groupId = getIntent().getExtras().getLong(GROUP_ID);

        final EditGroupActivity activity = this;

        // Every listener is attached inside this subscription. If the load fails, the error is
        // printed, the user is told and this screen is closed.
        this.getBackend().getGroup().get(groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> {
                    e.printStackTrace();
                    Toast.makeText(activity, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show();
                    activity.finish();
                })
                .onErrorResumeNext(Observable.empty())
                .subscribe(group -> {


                    getMActionBar().setTitle(group.getName());

                    nameEditText().setText(group.getName());
                    descriptionEditText().setText(group.getDescription());

                    // The stored location is shown as a readable address computed by GeoCoding,
                    // not as coordinates.
                    locationEditText().setText(GeoCoding.INSTANCE.getCompleteAddress(activity, group.getLocation()));


                    // The map dialog opens at the group's current location, and the chosen
                    // location is written straight into the same group object that update later
                    // sends, so it only persists if update is pressed.
                    locationEditText().setOnClickListener(v ->
                            MapDialogFragment.newInstance(getString(R.string.select_your_meeting_point), new MapCallback() {
                                        @Override
                                        public void onLocation(Location location) {
                                            locationEditText().setText(getString(R.string.loading));
                                            locationEditText().setText(GeoCoding.INSTANCE.getCompleteAddress(activity, location));
                                            group.setLocation(location);
                                        }
                                    },
                                    group.getLocation()).show(activity.getSupportFragmentManager(), "dialog"));

                    // Both photos use the splash image as placeholder and as error image, and fall
                    // back to it when the group has no photo.
                    if (group.getProfilePhoto() != null) {
                        Picasso.with(activity).load(group.getProfilePhoto().getHighURL())
                                .placeholder(getResources().getDrawable(R.mipmap.splash))
                                .error(getResources().getDrawable(R.mipmap.splash))
                                .fit().centerCrop().into(profileImageView());
                    } else {
                        profileImageView().setImageDrawable(getResources().getDrawable(R.mipmap.splash));
                    }

                    if (group.getProfileCoverPhoto() != null) {
                        Picasso.with(activity).load(group.getProfileCoverPhoto().getHighURL())
                                .placeholder(getResources().getDrawable(R.mipmap.splash))
                                .error(getResources().getDrawable(R.mipmap.splash))
                                .fit().centerCrop().into(coverImageView());
                    } else {
                        coverImageView().setImageDrawable(getResources().getDrawable(R.mipmap.splash));
                    }

                    // Access control defaults to PUBLIC only when the group has none. Whatever
                    // the group had before is kept on the next update.
                    if (group.getGroupMemberAccessControl() == null) {
                        group.setGroupMemberAccessControl(GroupMemberAccessControl.PUBLIC);
                    }


                    // Cancel just goes back; edits held in the group object and the picked URIs
                    // are dropped with the activity.
                    cancelButton().setOnClickListener(b -> {
                        onBackPressed();
                    });

                    updateButton().setOnClickListener(b -> {

                        // All three fields are checked before returning, so each empty field shows
                        // its own error at once instead of only the first.
                        boolean cancel = false;

                        if (nameEditText().getText().toString().isEmpty()) {
                            nameEditText().setError(getString(R.string.this_field_can_not_be_empty));
                            cancel = true;
                        }
                        if (descriptionEditText().getText().toString().isEmpty()) {
                            descriptionEditText().setError(getString(R.string.this_field_can_not_be_empty));
                            cancel = true;
                        }

                        // The address text is checked rather than the group's location, because
                        // that text is filled from the location by both the load and the map
                        // callback.
                        if (locationEditText().getText().toString().isEmpty()) {
                            locationEditText().setError(getString(R.string.this_field_can_not_be_empty));
                            cancel = true;
                        }

                        if (cancel) {
                            return;
                        }


                        // The dialog is not cancelable, so the screen stays blocked until the PUT
                        // succeeds or fails; it is shown only at the end, after the requests are
                        // started.
                        final ProgressDialog dialog = new ProgressDialog(activity);
                        dialog.setTitle(getString(R.string.group));
                        dialog.setMessage(getString(R.string.update_group_in_progress));
                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(false);

                        // Name and description are copied into the group only after validation;
                        // the location is already on it from the map callback.
                        group.setName(nameEditText().getText().toString());
                        group.setDescription(descriptionEditText().getText().toString());


                        // On success the dialog closes, GroupActivity opens for the id returned by
                        // the server under its "id" key, and this screen finishes; on failure the
                        // dialog closes and the user stays on the form to retry.
                        this.getBackend().getGroup().put(group.getId(), group)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(e -> {
                                    e.printStackTrace();
                                    dialog.cancel();
                                    Toast.makeText(activity, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show();
                                })
                                .onErrorResumeNext(Observable.empty())
                                .subscribe((m) -> {
                                    dialog.cancel();

                                    Intent intent = new Intent(activity, GroupActivity.class);
                                    intent.putExtra("id", m.getId());
                                    activity.startActivity(intent);

                                    activity.finish();
                                });


                        // Uploads start immediately and do not wait for the PUT, so a picked photo
                        // is sent even if the update request fails.
                        if (profilePhotoURI != null) {
                            uploadProfilePhoto();
                        }
                        if (coverPhotoURI != null) {
                            uploadCoverPhoto();
                        }

                        dialog.show();
                    });


                    // pickingPhoto must be set before selectPhoto, since the result comes back
                    // later through onActivityResult with no other hint of which view was tapped.
                    profileImageView().setOnClickListener(b -> {
                        pickingPhoto = PROFILE_PHOTO;
                        selectPhoto();
                    });

                    coverImageView().setOnClickListener(b -> {
                        pickingPhoto = COVER_PHOTO;
                        selectPhoto();
                    });


                    // Each custom field adds its own views to the container, rendered for the
                    // user's current interface language.
                    final UserSettings.InterfaceLanguage userInterfaceLanguage = LanguageUtils.INSTANCE.getCurrentUserInterfaceLanguage();
                    if (group.getCustomFields() != null) {
                        for (CustomField customField : group.getCustomFields()) {
                            customField.addView(activity, customFieldsLinearLayout(), userInterfaceLanguage);
                        }
                    }

                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The callback stores the URI the picker will write to, which onActivityResult later hands
     * back through getSelectedImageUri; any exception while starting the picker is only logged and
     * nothing is selected.
     */
    private void selectPhoto() {
        try {
            final EditGroupActivity activity = this;
            PhotoEditUtils.INSTANCE.requestImageIntent(this, (image) -> {
                activity.setSelectedImageUri(image);
                return null;
            });
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final EditGroupActivity activity = this;
        // Profile images are cropped to a square and the cropped URI is kept for upload; cover
        // images are kept as returned. Both previews use a downsampled bitmap.
        PhotoEditUtils.INSTANCE.onImageActivityResult(this, requestCode, resultCode, data,
                getSelectedImageUri(), (image) -> {
                    if (pickingPhoto == PROFILE_PHOTO) {
                        this.profilePhotoURI = PhotoEditUtils.INSTANCE.cropToSquare(activity, image);
                        profileImageView().setImageBitmap(PhotoEditUtils.INSTANCE.downSampleBitmapFromUri(this.profilePhotoURI));
                    } else if (pickingPhoto == COVER_PHOTO) {
                        this.coverPhotoURI = image;
                        coverImageView().setImageBitmap(PhotoEditUtils.INSTANCE.downSampleBitmapFromUri(this.coverPhotoURI));
                    }
                    return null;
                });

    }


    private void uploadProfilePhoto() {
        uploadPhoto(ImageUploaderIntentService.Companion.getUPLOAD_SELECT_CLUB_PROFILE_PHOTO(), this.profilePhotoURI);
    }

    private void uploadCoverPhoto() {
        uploadPhoto(ImageUploaderIntentService.Companion.getUPLOAD_SELECT_CLUB_PROFILE_COVER_PHOTO(), this.coverPhotoURI);
    }

    /**
     * The service receives the group id, the selector telling it which photo slot to replace, and
     * the image URI, and does the upload on its own, so it can outlive this activity.
     */
    private void uploadPhoto(int selector, Uri imageURI) {

        Intent intent = new Intent(this, ImageUploaderIntentService.class);
        intent.putExtra(ImageUploaderIntentService.Companion.getID(), groupId);
        intent.putExtra(ImageUploaderIntentService.Companion.getUPLOAD_SELECTOR(), selector);
        intent.putExtra(ImageUploaderIntentService.Companion.getIMAGE_PATH(), imageURI);
        startService(intent);

        Toast.makeText(this, getString(R.string.the_picture_upload_is_in_progress), Toast.LENGTH_LONG).show();
    }


}
