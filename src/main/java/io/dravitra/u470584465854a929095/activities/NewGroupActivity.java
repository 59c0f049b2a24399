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

import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment;
import io.dravitra.u470584465854a929095.rest.models.CustomField;
import io.dravitra.u470584465854a929095.rest.models.Group;
import io.dravitra.u470584465854a929095.rest.models.GroupMemberAccessControl;
import io.dravitra.u470584465854a929095.rest.models.UserSettings;
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService;
import io.dravitra.u470584465854a929095.utils.GeoCoding;
import io.dravitra.u470584465854a929095.utils.LanguageUtils;
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewGroupActivity extends BaseActivity {

    private static final int PROFILE_PHOTO = 1;
    private static final int COVER_PHOTO = 2;

    private Uri profilePhotoURI = null;
    private Uri coverPhotoURI = null;

    private EditText nameEditText() {
        return (EditText) findViewById(io.dravitra.u470584465854a929095.R.id.name);
    }

    private EditText descriptionEditText() {
        return (EditText) findViewById(io.dravitra.u470584465854a929095.R.id.description);
    }

    private RoundedImageView profileImageView() {
        return (RoundedImageView) findViewById(io.dravitra.u470584465854a929095.R.id.profile_photo);
    }

    private ImageView coverImageView() {
        return (ImageView) findViewById(io.dravitra.u470584465854a929095.R.id.cover_photo);
    }

    private EditText locationEditText() {
        return (EditText) findViewById(io.dravitra.u470584465854a929095.R.id.group_location);
    }

    private LinearLayout customFieldsLinearLayout() {
        return (LinearLayout) findViewById(io.dravitra.u470584465854a929095.R.id.custom_fields_linearlayout);
    }

    private ImageButton cancelButton() {
        return (ImageButton) findViewById(io.dravitra.u470584465854a929095.R.id.cancel);
    }

    private ImageButton submitButton() {
        return (ImageButton) findViewById(io.dravitra.u470584465854a929095.R.id.submit);
    }

    private int pickingPhoto = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(io.dravitra.u470584465854a929095.R.layout.activity_new_group);
        super.onCreate(savedInstanceState);
        getMActionBar().setDisplayShowTitleEnabled(true);
        getMActionBar().setDisplayHomeAsUpEnabled(true);
        getMActionBar().setTitle(getString(io.dravitra.u470584465854a929095.R.string.new_group));
        getMToolbar().setTitleTextColor(getResources().getColor(io.dravitra.u470584465854a929095.R.color.colorSeventh));

        Group newGroup = new Group();
        NewGroupActivity activity = this;
        getBackend().getGroupCustomField().list().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.empty()).subscribe(customFields -> {
            if (customFields != null) {
                UserSettings.InterfaceLanguage userInterfaceLanguage = LanguageUtils
                        .INSTANCE.getCurrentUserInterfaceLanguage();
                newGroup.setCustomFields(customFields);
                for (CustomField customField : newGroup.getCustomFields()) {
                    customField.addView(activity, activity.customFieldsLinearLayout(),
                            userInterfaceLanguage);
                }
            }
        });

        locationEditText().setOnClickListener(view ->
                MapDialogFragment.newInstance(activity.getString(io.dravitra.u470584465854a929095.R.string.select_your_meeting_point),
                        location -> {
                    activity.locationEditText().setText(activity.getString(io.dravitra.u470584465854a929095.R.string.loading));
                    activity.locationEditText().setText(GeoCoding.INSTANCE
                            .getCompleteAddress(activity, location));
                    newGroup.setLocation(location);
                }, newGroup.getLocation())
                        .show(activity.getSupportFragmentManager(), "dialog"));

        newGroup.setGroupMemberAccessControl(GroupMemberAccessControl.PUBLIC);
        cancelButton().setOnClickListener(view -> activity.onBackPressed());
        submitButton().setOnClickListener(view -> {
            boolean hasError = false;


            if (activity.nameEditText().getText().toString().isEmpty()) {
                activity.nameEditText()
                        .setError(activity.getString(io.dravitra.u470584465854a929095.R.string.this_field_can_not_be_empty));
                hasError = true;
            }

            if (activity.descriptionEditText().getText().toString().isEmpty()) {
                activity.descriptionEditText()
                        .setError(activity.getString(io.dravitra.u470584465854a929095.R.string.this_field_can_not_be_empty));
                hasError = true;
            }

            if (activity.locationEditText().getText().toString().isEmpty()) {
                activity.locationEditText()
                        .setError(activity.getString(io.dravitra.u470584465854a929095.R.string.this_field_can_not_be_empty));
                hasError = true;
            }

            if (hasError) {
                return;
            }

            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(activity.getString(io.dravitra.u470584465854a929095.R.string.group));
            progressDialog.setMessage(activity.getString(io.dravitra.u470584465854a929095.R.string.create_group_in_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            newGroup.setName(activity.nameEditText().getText().toString());
            newGroup.setDescription(activity.descriptionEditText().getText().toString());

            activity.getBackend().getGroup().post(newGroup)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(error -> {
                        error.printStackTrace();
                        progressDialog.cancel();
                        Toast.makeText(activity, activity.getString(io.dravitra.u470584465854a929095.R.string.an_error_occured), Toast.LENGTH_LONG)
                                .show();
                    })
                    .onErrorResumeNext(Observable.empty())
                    .subscribe(group -> {
                        if (activity.profilePhotoURI != null) {
                            activity.uploadProfilePhoto(group.getId());
                        }

                        if (activity.coverPhotoURI != null) {
                            activity.uploadCoverPhoto(group.getId());
                        }
                        progressDialog.cancel();
                        Intent groupActivityIntent = new Intent(activity, GroupActivity.class);
                        groupActivityIntent.putExtra("id", group.getId());
                        activity.startActivity(groupActivityIntent);
                        activity.finish();
                    });

            progressDialog.show();
        });


        profileImageView().setOnClickListener(view -> {
            pickingPhoto = PROFILE_PHOTO;
            activity.selectPhoto();
        });

        coverImageView().setOnClickListener(view -> {
            pickingPhoto = COVER_PHOTO;
            activity.selectPhoto();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void selectPhoto() {
        try {
            final NewGroupActivity activity = this;
            PhotoEditUtils.INSTANCE.requestImageIntent(this, uri -> {
                activity.setSelectedImageUri(uri);
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        final NewGroupActivity activity = this;
        PhotoEditUtils.INSTANCE.onImageActivityResult(this, requestCode, resultCode, imageReturnedIntent, getSelectedImageUri(),
                uri -> {
                    if(pickingPhoto == PROFILE_PHOTO) {
                        profilePhotoURI = PhotoEditUtils.INSTANCE.cropToSquare(activity, uri);
                        activity.profileImageView().setImageBitmap(
                                PhotoEditUtils.INSTANCE.downSampleBitmapFromUri(profilePhotoURI));
                    } else if (pickingPhoto == COVER_PHOTO) {
                        coverPhotoURI = uri;
                        activity.coverImageView().setImageBitmap(
                                PhotoEditUtils.INSTANCE.downSampleBitmapFromUri(coverPhotoURI));
                    }
                    return null;
                });
    }

    private void uploadProfilePhoto(long id) {
        uploadPhoto(id, ImageUploaderIntentService.Companion.getUPLOAD_SELECT_CLUB_PROFILE_PHOTO(), profilePhotoURI);
    }

    private void uploadCoverPhoto(long id) {
        uploadPhoto(id, ImageUploaderIntentService.Companion.getUPLOAD_SELECT_CLUB_PROFILE_COVER_PHOTO(), coverPhotoURI);

    }

    private void uploadPhoto(long id, int strategy, Uri imagePath) {
        Intent intent = new Intent(this, ImageUploaderIntentService.class);
        intent.putExtra(ImageUploaderIntentService.Companion.getID(), id);
        intent.putExtra(ImageUploaderIntentService.Companion.getUPLOAD_SELECTOR(), strategy);
        intent.putExtra(ImageUploaderIntentService.Companion.getIMAGE_PATH(), imagePath);
        startService(intent);
        Toast.makeText(NewGroupActivity.this, getString(io.dravitra.u470584465854a929095.R.string.the_picture_upload_is_in_progress), Toast.LENGTH_LONG).show();
    }
}
