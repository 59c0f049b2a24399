/*
 * Collects the fields of a new event, checks them and posts the event to the backend, then opens
 * the event screen for the created event. onCreate builds one Event object that is shared by the
 * meeting-point map callback, the custom-field loader and the submit handler, so each writes its
 * part into the same instance. Start and end times live in two Calendar fields that chained date
 * and time pickers update in place. Once the post succeeds, a picked cover photo is handed to an
 * upload service with the new id. An intent flag can prefill a ride that starts thirty minutes
 * from now.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.app.ProgressDialog
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.EventMemberAccessControl
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.utils.LanguageUtils
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils
import io.dravitra.u470584465854a929095.dialogs.fragments.MapCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.utils.GeoCoding
import io.dravitra.u470584465854a929095.utils.DateParser

import com.android.datetimepicker.date.DatePickerDialog
import com.android.datetimepicker.time.RadialPickerLayout
import com.android.datetimepicker.time.TimePickerDialog

import android.support.v4.app.FragmentActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class NewEventActivity : BaseActivity() {

    /**
     * Each view is typed nullable, so every access below goes through a safe call.
     */
    private val coverImageView: ImageView? by bindOptionalView(R.id.cover_photo)
    private val titleEditText: EditText? by bindOptionalView(R.id.title)
    private val descriptionEditText: EditText? by bindOptionalView(R.id.description)
    private val startDateEditText: EditText? by bindOptionalView(R.id.start_date)
    private val endDateEditText: EditText? by bindOptionalView(R.id.end_date)
    private val meetingPointEditText: EditText? by bindOptionalView(R.id.meeting_point)
    private val maxPlacesEditText: EditText? by bindOptionalView(R.id.max_places)
    private val cancelButton: ImageButton? by bindOptionalView(R.id.cancel)
    private val submitButton: ImageButton? by bindOptionalView(R.id.submit)
    private val customFieldsLinearLayout: LinearLayout? by bindOptionalView(R.id.custom_fields_linearlayout)

    // optional values sent via intent for connect ride to event
    val linkedRide: Ride? by lazy {
        // Read lazily from the launching intent and null when no ride was sent; a non-null ride is
        // forwarded to the event screen after creation.
        intent.getSerializableExtra(LINKED_RIDE) as Ride?
    }

    companion object {
        /**
         * Intent extra keys, used both when reading this screen's intent and when building the
         * intent for the event screen.
         */
        const val LINKED_RIDE = "linkedRide"
        const val GO_TO_RIDE_IN_THIRTY_MINUTES = "goToRideInThirtyMinutes"
    }

    /**
     * 24-hour time, such as 14:05, in the configuration's locale; it forms the end of the date
     * text.
     */
    private val sdf: SimpleDateFormat by lazy {
        val locale = resources.configuration.locale
        SimpleDateFormat("HH:mm", locale)
    }

    /**
     * Full weekday name, day number, full month name and four-digit year, in the configuration's
     * locale.
     */
    private val sdf2: SimpleDateFormat by lazy {
        val locale = resources.configuration.locale
        SimpleDateFormat("EEEE d MMMM yyyy", locale)
    }

    /**
     * Both start at the moment the screen is created and are changed in place by the pickers.
     * initGoToRideInThirtyMinutes replaces them, which still works because the click handlers read
     * these fields only when tapped.
     */
    var startDateCal = Calendar.getInstance()
    var endDateCal = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_new_event)
        sharedApp?.changeTheme(this)

        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.new_event)
        mToolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))

        val activity = this
        // The default of 10 seats matches the text put in the field below; on submit, maxSeats is
        // read again from the field.
        val event = Event()
        event.maxSeats = 10
        maxPlacesEditText?.setText("10")

        coverImageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                selectPhoto()
            }
        })

        // No control on this screen changes the access level, so every event created here is
        // posted as PUBLIC.
        event.eventMemberAccessControl = EventMemberAccessControl.PUBLIC

        startDateEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // setDateAndTime replaces this listener with one that opens the picker and clicks
                // it at once, so the first tap already shows the dialog.
                setDateAndTime(startDateEditText, startDateCal)
            }
        })

        endDateEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setDateAndTime(endDateEditText, endDateCal)
            }
        })

        meetingPointEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The current event.location is passed in as the dialog's starting point; it is
                // null until a point has been chosen.
                val myDialogFragment = MapDialogFragment.newInstance(activity.getString(R.string.select_your_meeting_point), object : MapCallback {
                    override fun onLocation(location: Location) {
                        meetingPointEditText?.setText(activity.getString(R.string.loading))
                        meetingPointEditText?.setText(GeoCoding.getCompleteAddress(activity, location))
                        // Keeping the location on the event lets a second opening of the map start
                        // from the last chosen point.
                        event.location = location
                    }
                }, event.location)

                val manager = (activity as FragmentActivity).supportFragmentManager
                myDialogFragment.show(manager, "dialog")
            }
        })

        // Custom field definitions load asynchronously; each field adds its own view to the layout
        // in the current UI language. The same list is stored on the event, so it travels with the
        // post. If submit is pressed before the list arrives, customFields is not set.
        backend.eventCustomField
                .list()
                .subscribeAsync { customFields ->
                    val currentLanguage = LanguageUtils.currentUserInterfaceLanguage
                    event.customFields = customFields
                    event.customFields?.let {
                        it.forEach { customField ->
                            customFieldsLinearLayout?.let {
                                customField.addView(this, it, currentLanguage)
                            }
                        }
                    }
                }
        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        submitButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Every check runs before the single return, so all invalid fields show their
                // errors together.
                var error = false

                if (titleEditText?.text.toString().isEmpty()) {
                    titleEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    error = true
                }

                if (descriptionEditText?.text.toString().isEmpty()) {
                    descriptionEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    error = true
                }

                val date = Date()
                if (startDateEditText?.text.toString().isEmpty()) {
                    startDateEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    error = true
                } else if (startDateCal.time.time < date.time) {
                    startDateEditText?.error = getString(R.string.the_date_and_time_can_not_be_lower_than_now)
                    error = true
                }
                if (endDateEditText?.text.toString().isEmpty()) {
                    endDateEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    error = true
                } else if (endDateCal.time.time < startDateCal.time.time) {
                    endDateEditText?.error = getString(R.string.the_date_and_time_can_not_be_lower_than_the_start_date_and_time)
                    error = true
                }

                if (meetingPointEditText?.text.toString().isEmpty()) {
                    meetingPointEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    error = true
                }

                // Empty text, letters, or a number too large for Int all give null here and show
                // the same empty-field message.
                if (maxPlacesEditText?.text.toString().toIntOrNull() == null) {
                    maxPlacesEditText?.error = getString(R.string.this_field_can_not_be_empty)
                    error = true
                }

                if (error) return

                // The dialog is shown only after the post is subscribed; being cancelable lets the
                // user dismiss it without stopping the request.
                val pd = ProgressDialog(activity)
                pd.setTitle(getString(R.string.event))
                pd.setMessage(getString(R.string.create_new_event_in_progress))
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                pd.isIndeterminate = true
                pd.setCancelable(true)

                event.name = titleEditText?.text.toString()
                event.description = descriptionEditText?.text.toString()
                event.startDate = DateParser.getLocalDateReverse(startDateCal.time)
                event.endDate = DateParser.getLocalDateReverse(endDateCal.time)
                event.maxSeats = maxPlacesEditText?.text.toString().toInt()

                // The first lambda handles failure and the second receives the created event.
                backend.event.post(event).subscribeAsync({
                    it.printStackTrace()
                    pd.cancel()
                    Toast.makeText(activity, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show()
                }, { createdEvent ->
                    if (coverPhotoURI != null && createdEvent != null) {
                        createdEvent.id?.let { uploadCoverPhoto(it) }
                    }
                    pd.cancel()
                    val mainActivity = Intent(activity, EventActivity::class.java)
                    mainActivity.putExtra("id", createdEvent.id)
                    // A linked ride marks the event as not new and is passed on under the same
                    // key.
                    mainActivity.putExtra("isNewEvent", linkedRide == null)
                    linkedRide?.let {
                        mainActivity.putExtra(LINKED_RIDE, linkedRide)
                    }
                    startActivity(mainActivity)
                    // Finishing removes the form, so going back from the event screen does not
                    // return to it.
                    finish()
                })
                pd.show()
            }
        })


        // Prefilling runs after all listeners are set up, so the prefilled dates can still be
        // changed through the pickers.
        if (intent.getBooleanExtra(GO_TO_RIDE_IN_THIRTY_MINUTES, false)) {
            initGoToRideInThirtyMinutes()
        }
    }

    private fun initGoToRideInThirtyMinutes() {
        titleEditText?.setText(R.string.lets_ride_in_thirty_minutes_title)
        descriptionEditText?.setText(R.string.lets_ride_in_thirty_minutes_description)
        maxPlacesEditText?.setText("10")
        // Fresh calendars from now: for example, at 10:00 the start becomes 10:30 and the end
        // becomes 13:30, three hours after the start.
        startDateCal = Calendar.getInstance()
        endDateCal = Calendar.getInstance()
        startDateCal.add(Calendar.MINUTE, 30)
        endDateCal.add(Calendar.HOUR, 3)
        endDateCal.add(Calendar.MINUTE, 30)
        setDateAndTimeText(startDateEditText, startDateCal)
        setDateAndTimeText(endDateEditText, endDateCal)
    }

    private fun setDateAndTime(editText: EditText?, date: Calendar) {
        // The listener captures the Calendar passed in, so later taps on this field keep editing
        // that same instance.
        editText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val datePickerDialog = DatePickerDialog.newInstance(object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(dialog: DatePickerDialog, year: Int, month: Int, day: Int) {
                        // The date picker was opened with Calendar's own year, month and day
                        // values, so its result goes back in the same form. The time of day is
                        // left unchanged until the time picker sets it.
                        date.set(year, month, day)
                        val timePickerDialog = TimePickerDialog.newInstance(object : TimePickerDialog.OnTimeSetListener {
                            override fun onTimeSet(view: RadialPickerLayout, hourOfDay: Int, minute: Int) {
                                date.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                date.set(Calendar.MINUTE, minute)
                                // The text changes only after a time is chosen. If the time dialog
                                // is dismissed, the calendar keeps the new day while the field
                                // still shows the old text.
                                setDateAndTimeText(editText, date)
                            }
                        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true)
                        timePickerDialog.show(fragmentManager, "timePicker")
                    }
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
                datePickerDialog.show(fragmentManager, "datePicker")
            }

        })
        editText?.performClick()
    }

    fun setDateAndTimeText(editText: EditText?, date: Calendar) {
        // Builds the text from two string resources around the long date and the 24-hour time,
        // such as "<the> weekday day month year <at> 14:05".
        editText?.setText(getString(R.string.the) + " " + sdf2.format(date.time) + " " + getString(R.string.at) + " " + sdf.format(date.time))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun selectPhoto() {
        try {
            // The callback stores the URI in selectedImageUri before the picker returns, so
            // onActivityResult can hand it back. Exceptions are printed and ignored, which leaves
            // the cover unset.
            PhotoEditUtils.requestImageIntent(this) { uri -> selectedImageUri = uri }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Stays null until a picked image comes back through onActivityResult; a non-null value
     * triggers the upload after the event is created.
     */
    var coverPhotoURI: Uri? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results go through PhotoEditUtils together with the earlier selectedImageUri. Its
        // callback sets the cover URI and shows a downsampled preview.
        PhotoEditUtils.onImageActivityResult(this, requestCode, resultCode, data, selectedImageUri) { uri ->
            coverPhotoURI = uri
            coverImageView?.setImageBitmap(PhotoEditUtils.downSampleBitmapFromUri(coverPhotoURI))
        }
    }

    internal fun uploadCoverPhoto(eventId: Long) {
        // The selector constant tells the service which kind of upload this is.
        uploadPhoto(eventId, ImageUploaderIntentService.UPLOAD_SELECT_EVENT_COVER_PHOTO, coverPhotoURI)
    }

    private fun uploadPhoto(eventId: Long, selector: Int, photoUri: Uri?) {
        val intent = Intent(this, ImageUploaderIntentService::class.java)
        intent.putExtra(ImageUploaderIntentService.ID, eventId)
        intent.putExtra(ImageUploaderIntentService.UPLOAD_SELECTOR, selector)
        // The URI is put in the intent as a Parcelable extra under the IMAGE_PATH key.
        intent.putExtra(ImageUploaderIntentService.IMAGE_PATH, photoUri)
        // The upload runs in a service, so it can go on after this activity finishes.
        startService(intent)
        Toast.makeText(this, getString(R.string.the_picture_upload_is_in_progress), Toast.LENGTH_LONG).show()
    }

}
