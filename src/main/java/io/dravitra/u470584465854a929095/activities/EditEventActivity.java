/*
 * Lets the user edit an existing event fetched from the backend by the long id in the launching
 * intent. onCreate loads the event off the main thread and, when it arrives, fills the form and
 * wires every handler around that single event object, which the handlers change and later send
 * back with a PUT. Two Calendar instances hold the chosen start and end; the date and time pickers
 * change them in place and the submit handler reads them. A picked cover image is kept in
 * coverPhotoURI and handed to an upload service only after the update succeeds.
 */
package io.dravitra.u470584465854a929095.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.TimePickerDialog;
import com.squareup.picasso.Picasso;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment;
import io.dravitra.u470584465854a929095.dialogs.fragments.SimpleTextEditDialogFragment;
import io.dravitra.u470584465854a929095.rest.models.CustomField;
import io.dravitra.u470584465854a929095.rest.models.EventMemberAccessControl;
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage;
import io.dravitra.u470584465854a929095.rest.models.UserSettings;
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService;
import io.dravitra.u470584465854a929095.utils.DateParser;
import io.dravitra.u470584465854a929095.utils.GeoCoding;
import io.dravitra.u470584465854a929095.utils.LanguageUtils;
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditEventActivity extends BaseActivity {
    /**
     * Key of the long event id that onCreate reads from the launching intent's extras.
     */
    public static final String EVENT_ID = "eventId";
    /**
     * Null until an image is picked in onActivityResult; once set, a successful update starts the
     * cover upload with this Uri.
     */
    private Uri coverPhotoURI = null;
    /**
     * 24-hour time pattern, so 2:05 pm shows as 14:05; it is created in onCreate with the device
     * locale.
     */
    private SimpleDateFormat sdf;
    /**
     * Long date pattern with full weekday and month names in the device locale; both formats stay
     * null until onCreate runs, so setDateToEditText can only be used after that.
     */
    private SimpleDateFormat sdf2;


    /**
     * These view accessors call findViewById on every use rather than caching, so they return the
     * views only after setContentView has run in onCreate.
     */
    private ImageView coverImageView() {
        return (ImageView) findViewById(R.id.cover_photo);
    }

    private EditText titleEditText() {
        return ((EditText) findViewById(R.id.title));
    }

    private EditText descriptionEditText() {
        return ((EditText) findViewById(R.id.description));
    }

    private EditText startDateEditText() {
        return ((EditText) findViewById(R.id.start_date));
    }

    private EditText endDateEditText() {
        return ((EditText) findViewById(R.id.end_date));
    }

    private EditText meetingPointEditText() {
        return ((EditText) findViewById(R.id.meeting_point));
    }

    private EditText maxPlacesEditText() {
        return ((EditText) findViewById(R.id.max_places));
    }

    private LinearLayout customFieldsLinearLayout() {
        return (LinearLayout) findViewById(R.id.custom_fields_linearlayout);
    }

    private ImageButton cancelButton() {
        return ((ImageButton) findViewById(R.id.cancel));
    }

    private ImageButton submitButton() {
        return ((ImageButton) findViewById(R.id.submit));
    }

    private Button cancelEventButton() {
        return (Button) findViewById(R.id.cancel_event);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_event);
        super.onCreate(savedInstanceState);
        if (getSharedApp() != null) {
            getSharedApp().changeTheme(this);
        }
        getMActionBar().setDisplayShowTitleEnabled(true);
        getMActionBar().setDisplayHomeAsUpEnabled(true);
        getMActionBar().setSubtitle(getString(R.string.edit_event));
        getMToolbar().setTitleTextColor(getResources().getColor(R.color.colorSeventh));
        sdf = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
        sdf2 = new SimpleDateFormat("EEEE d MMMM yyyy", getResources().getConfiguration().locale);
        final EditEventActivity activity = this;
        // Loads the event on the io scheduler and handles it on the main thread. An error is
        // printed and turned into an empty stream, so the form stays blank and none of the
        // handlers below, submit included, get attached.
        getBackend().getEvent().get(getIntent().getExtras().getLong(EVENT_ID)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnError(Throwable::printStackTrace).onErrorResumeNext(Observable.empty()).subscribe(event -> {
            getMActionBar().setTitle(event.getName());
            titleEditText().setText(event.getName());
            descriptionEditText().setText(event.getDescription());
            // The field shows the geocoded address text, while the location object itself stays on
            // the event and is what gets saved.
            meetingPointEditText().setText(GeoCoding.INSTANCE.getCompleteAddress(activity, event.getLocation()));
            maxPlacesEditText().setText(String.valueOf(event.getMaxSeats()));
            // A cancelled event gets a disabled button with no click listener, so it cannot be
            // cancelled again from this screen.
            if (event.isCancelled()) {
                cancelEventButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.selectable_item_3_background));
                cancelEventButton().setText(R.string.event_cancelled);
                cancelEventButton().setEnabled(false);
            } else {
                cancelEventButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.selectable_item_red_background));
                cancelEventButton().setText(R.string.cancel_event);
                cancelEventButton().setEnabled(true);
                cancelEventButton().setOnClickListener(v -> {
                    // Asks for the cancellation reason in a text dialog; the callback gets the
                    // typed string s, which later becomes the wall message.
                    SimpleTextEditDialogFragment.newInstance(activity.getString(R.string.cancel_event), null, activity.getString(R.string.event_cancel_reason), s -> {
                        final ProgressDialog progress = new ProgressDialog(activity);
                        progress.setTitle(activity.getString(R.string.event_cancellation));
                        progress.setMessage(activity.getString(R.string.event_cancellation_in_progress));
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setIndeterminate(true);
                        progress.setCancelable(false);
                        activity.getBackend().getEventCancel().post(event.getId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnError(e -> {
                            // On a failed cancel request the wall message is never sent and the
                            // screen stays open.
                            progress.cancel();
                            Toast.makeText(activity, R.string.an_error_occured, Toast.LENGTH_LONG).show();
                        }).onErrorResumeNext(Observable.empty()).subscribe(aVoid -> {
                            // The reason is posted to the event wall only after the cancel call
                            // succeeds. The screen closes only if that post also succeeds. On
                            // error the progress dialog is closed and a toast is shown.
                            activity.getBackend().getEventWallMessage().post(event.getId(), new TextWallMessage(s)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnError(e -> {
                                progress.cancel();
                                Toast.makeText(activity, R.string.an_error_occured, Toast.LENGTH_LONG).show();
                            }).onErrorResumeNext(Observable.empty()).subscribe(feed -> {
                                activity.finish();
                            });

                        });
                        // Shown after the request is subscribed; because results are delivered on
                        // the main thread afterwards, the error handlers can only dismiss the
                        // dialog after this call.
                        progress.show();
                    }).show(activity.getSupportFragmentManager(), "dialog");
                });
            }

            // Access control defaults to PUBLIC only when the event has none. Whatever the event
            // had before is kept on the next update.
            if (event.getEventMemberAccessControl() == null) {
                event.setEventMemberAccessControl(EventMemberAccessControl.PUBLIC);
            }
            // Starts from the event's stored start date converted to local time. The click
            // listener and the submit check capture this same instance, so whatever the pickers
            // set is what submit validates and saves.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateParser.getLocalDate(event.getStartDate()));
            startDateEditText().setOnClickListener(v -> setDateAndTime(startDateEditText(), calendar));
            // The field text is filled once here from the stored date; later it is refreshed from
            // the calendar by the pickers.
            setDateToEditText(startDateEditText(), DateParser.getLocalDate(event.getStartDate()));

            Calendar calendarEnd = Calendar.getInstance();
            // Same set-up as the start date, with its own calendar, so the two dates are edited
            // independently.
            calendarEnd.setTime(DateParser.getLocalDate(event.getEndDate()));
            endDateEditText().setOnClickListener(v -> setDateAndTime(endDateEditText(), calendarEnd));
            setDateToEditText(endDateEditText(), DateParser.getLocalDate(event.getEndDate()));
            meetingPointEditText().setOnClickListener(v -> {
                // A picked point replaces the event's location only in memory; it reaches the
                // backend when submit sends the whole event.
                MapDialogFragment.newInstance(activity.getString(R.string.select_your_meeting_point), location1 -> {
                    meetingPointEditText().setText(activity.getString(R.string.loading));
                    meetingPointEditText().setText(GeoCoding.INSTANCE.getCompleteAddress(activity, location1));
                    event.setLocation(location1);

                }, event.getLocation()).show(getSupportFragmentManager(), "dialog");

            });


            // With no cover photo the splash image is shown directly; with one, the splash is the
            // placeholder and also the fallback when loading fails, and fit plus centerCrop scale
            // the image to the view.
            if (event.getProfileCoverPhoto() != null) {
                Picasso.with(activity).load(event.getProfileCoverPhoto().getHighURL()).placeholder(getResources().getDrawable(R.mipmap.splash)).error(getResources().getDrawable(R.mipmap.splash)).fit().centerCrop().into(coverImageView());
            } else {
                coverImageView().setImageDrawable(getResources().getDrawable(R.mipmap.splash));
            }


            // Each custom field adds its own input views to the container, labelled for the
            // current interface language; a null list adds nothing.
            UserSettings.InterfaceLanguage userInterfaceLanguage = LanguageUtils.INSTANCE.getCurrentUserInterfaceLanguage();
            if (event.getCustomFields() != null)
                for (CustomField customField : event.getCustomFields()) {
                    customField.addView(this, customFieldsLinearLayout(), userInterfaceLanguage);
                }

            cancelButton().setOnClickListener(v -> onBackPressed());

            // Every check runs before the return, so all invalid fields show their error together
            // instead of only the first one.
            submitButton().setOnClickListener(v -> {
                boolean hasError = false;
                if (titleEditText().getText().toString().isEmpty()) {
                    titleEditText().setError(getString(R.string.this_field_can_not_be_empty));
                    hasError = true;

                }
                if (descriptionEditText().getText().toString().isEmpty()) {
                    descriptionEditText().setError(getString(R.string.this_field_can_not_be_empty));
                    hasError = true;
                }
                Date currentDate = new Date();
                // Start is compared with the current time in milliseconds: a start of 10:00
                // checked at 10:05 fails, even when the user left the stored date unchanged.
                if (calendar.getTime().getTime() < currentDate.getTime()) {
                    startDateEditText().setError(getString(R.string.the_date_and_time_can_not_be_lower_than_now));
                    hasError = true;
                }
                // Strict less-than, so an end equal to the start passes, while an end of 09:00
                // with a start of 10:00 fails.
                if (calendarEnd.getTime().getTime() < calendar.getTime().getTime()) {
                    endDateEditText().setError(getString(R.string.the_date_and_time_can_not_be_lower_than_the_start_date_and_time));
                    hasError = true;
                }

                if (meetingPointEditText().getText().toString().isEmpty()) {
                    meetingPointEditText().setError(getString(R.string.this_field_can_not_be_empty));
                    hasError = true;
                }
                try {
                    // Any text that parseInt rejects, such as an empty field, letters or a number
                    // above 2147483647, flags this field; the value is parsed again below only
                    // after every check has passed.
                    Integer.parseInt(maxPlacesEditText().getText().toString());
                } catch (NumberFormatException e) {
                    maxPlacesEditText().setError(getString(R.string.this_field_can_not_be_empty));
                    hasError = true;
                }

                if (hasError) {
                    return;
                }

                final ProgressDialog progress = new ProgressDialog(this);
                progress.setTitle(getString(R.string.event));
                progress.setMessage(getString(R.string.update_event_in_progress));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                // Form values are copied into the event only after validation passes, so a
                // rejected submit leaves the object unchanged; the calendars go back through
                // DateParser's reverse conversion.
                event.setName(titleEditText().getText().toString());
                event.setDescription(descriptionEditText().getText().toString());
                event.setStartDate(DateParser.getLocalDateReverse(calendar.getTime()));
                event.setEndDate(DateParser.getLocalDateReverse(calendarEnd.getTime()));
                event.setMaxSeats(Integer.parseInt(maxPlacesEditText().getText().toString()));
                // On error the progress dialog closes and a toast appears, and the screen stays
                // open so the user can submit again.
                activity.getBackend().getEvent().put(event.getId(), event).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnError(e -> {
                    e.printStackTrace();
                    progress.cancel();
                    Toast.makeText(this, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show();
                }).onErrorResumeNext(Observable.empty()).subscribe(updatedEvent -> {
                    // The upload runs in a separate service started here, so the event screen
                    // opened next may appear before the new cover image is stored.
                    if (coverPhotoURI != null) {
                        activity.uploadCoverPhoto(updatedEvent.getId());
                    }
                    progress.cancel();
                    // Opens the event screen for the id returned by the update and closes this
                    // one, so back does not return to the edit form.
                    Intent intent = new Intent(activity, EventActivity.class);
                    intent.putExtra("id", updatedEvent.getId());
                    activity.startActivity(intent);
                    activity.finish();
                });

                progress.show();
            });
        });
        coverImageView().setOnClickListener(v -> selectPhoto());

    }

    private void setDateToEditText(final EditText editText, Date date) {
        // Builds text of the form: the localized word from R.string.the, the long date, the
        // localized word from R.string.at, then the time, ending for example in 14:05.
        editText.setText(getString(R.string.the) + " " + sdf2.format(date) + " " + getString(R.string.at) + " " + sdf.format(date));
    }

    /**
     * Sets the field's click listener to one that opens a date picker seeded from the given
     * calendar, followed by a 24-hour time picker; every pick is written into that calendar, which
     * the submit handler reads.
     */
    private void setDateAndTime(final EditText editText, final Calendar calendar) {
        final EditEventActivity activity = this;
        editText.setOnClickListener(v -> DatePickerDialog.newInstance((datePickerDialog, year, monthOfYear, dayOfMonth) -> {
            // Sets only year, zero-based month and day; hour and minute keep their previous values
            // until the time picker sets them.
            calendar.set(year, monthOfYear, dayOfMonth);
            TimePickerDialog.newInstance((timePickerView, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // The field text is rebuilt from the calendar once a time has been chosen.
                setDateToEditText(editText, calendar.getTime());
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
                    .show(activity.getFragmentManager(), "timePicker");
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(activity.getFragmentManager(), "datePicker"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true; // consume event
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void selectPhoto() {
        try {
            final EditEventActivity activity = this;
            // The callback stores the chosen Uri on the activity so onActivityResult can hand it
            // back to the helper; any exception from starting the request is only printed.
            PhotoEditUtils.INSTANCE.requestImageIntent(this, uri -> {
                activity.setSelectedImageUri(uri);
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final EditEventActivity activity = this;
        // The helper gets the request and result codes with the Uri saved by selectPhoto; its
        // callback keeps the final Uri for the later upload and shows a downsampled preview in the
        // cover view.
        PhotoEditUtils.INSTANCE.onImageActivityResult(this, requestCode, resultCode, data, getSelectedImageUri(), uri -> {
            activity.coverPhotoURI = uri;
            activity.coverImageView().setImageBitmap(PhotoEditUtils.INSTANCE.downSampleBitmapFromUri(activity.coverPhotoURI));
            return null;
        });
    }

    /**
     * Called only when coverPhotoURI is set, passing the event-cover selector with the updated
     * event's id.
     */
    private void uploadCoverPhoto(long id) {
        uploadPhoto(id, ImageUploaderIntentService.Companion.getUPLOAD_SELECT_EVENT_COVER_PHOTO(), coverPhotoURI);
    }


    private void uploadPhoto(long id, int selector, Uri selectedImage) {
        // Sends id, selector and image Uri to the uploader service as extras; the toast appears as
        // soon as the service is started, not when the upload finishes.
        Intent imageUpload = new Intent(this, ImageUploaderIntentService.class);
        imageUpload.putExtra(ImageUploaderIntentService.Companion.getID(), id);
        imageUpload.putExtra(ImageUploaderIntentService.Companion.getUPLOAD_SELECTOR(), selector);
        imageUpload.putExtra(ImageUploaderIntentService.Companion.getIMAGE_PATH(), selectedImage);
        startService(imageUpload);
        Toast.makeText(this, getString(R.string.the_picture_upload_is_in_progress), Toast.LENGTH_LONG).show();
    }


}
