/*
 * Lets the signed-in user edit their profile: name, email, date of birth, city, gender, language,
 * connection status, custom fields and the profile and cover photos. They can also delete the
 * account from here. onCreate loads the account once and binds every widget to that single user
 * object; each listener writes straight into it, and the update button sends the same object back
 * with backend.account.put. Photo picks go through selectPhoto and onActivityResult, which use
 * pickingPhoto to decide whether the profile or the cover photo is being replaced. The picked URIs
 * are uploaded only when the update button is pressed.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import android.app.Activity

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.dialogs.fragments.MapCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.downSampleBitmap
import io.dravitra.u470584465854a929095.extensions.getCityAndCountryObservable
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.models.Gender
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.UserSettings
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.utils.LanguageUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class EditProfileActivity : BaseActivity() {

    /**
     * Every view is bound through bindOptionalView and used with ?., so a layout without one of
     * these ids skips that widget.
     */
    private val deleteMyAccountButton by bindOptionalView<Button>(R.id.delete_my_account)
    internal val profilePhotoImageView by bindOptionalView<RoundedImageView>(R.id.profile_photo)
    internal val coverPhotoImageView by bindOptionalView<ImageView>(R.id.cover_photo)
    internal val firstNameEditText by bindOptionalView<EditText>(R.id.first_name)
    internal val lastNameEditText by bindOptionalView<EditText>(R.id.last_name)
    internal val emailEditText by bindOptionalView<EditText>(R.id.email)
    internal val dateOfBirthEditText by bindOptionalView<EditText>(R.id.date_of_birth)
    internal val languageSpinner by bindOptionalView<Spinner>(R.id.language)
    internal val connectionStatusSpinner by bindOptionalView<Spinner>(R.id.connection_status)
    internal val genderSpinner by bindOptionalView<Spinner>(R.id.gender)
    internal val cityEditText by bindOptionalView<EditText>(R.id.city)
    internal val presentationEditText by bindOptionalView<EditText>(R.id.presentation)
    internal val updateButton by bindOptionalView<ImageButton>(R.id.update)
    private val cancelButton by bindOptionalView<ImageButton>(R.id.cancel)
    internal val customFieldsLinearLayout by bindOptionalView<LinearLayout>(R.id.custom_fields_linearlayout)

    /**
     * Lazy because resources are only usable once the activity exists; formats in the device
     * locale, e.g. 5 March 1990 becomes "05 Mar 1990" in English.
     */
    internal val sdf by lazy {
        SimpleDateFormat("dd MMM yyyy", resources.configuration.locale)
    }

    /**
     * Local copies of the cropped pictures chosen in onActivityResult; a non-null value means that
     * photo is uploaded when the update button is pressed.
     */
    internal var profilePhotoURI: Uri? = null
    internal var coverPhotoURI: Uri? = null
    /**
     * Holds PROFILE_PHOTO or COVER_PHOTO from the last image tapped, and 0 before any tap, so
     * onActivityResult knows which image the returned picture replaces.
     */
    private var pickingPhoto: Int = 0
    private var pd: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and colours are set first; form fields are filled later, when the account
        // request returns.
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_edit_profile)

        // Customise colors
        getSharedApp()?.also { sharedApp ->
            sharedApp.changeTheme(this)
            // The configured primary colour string is turned into a colour int and used only for
            // the update button background.
            sharedApp.primaryColor?.let {
                val primaryColor = it.toColor()
                updateButton?.setBackgroundColor(primaryColor)
            }

            // The cover view first shows the app's splash background; a user cover photo, if one
            // loads, later replaces it.
            sharedApp.splashBackgroundImageURL?.also { splashBackgroundImageURL ->
                Picasso.with(this).load(splashBackgroundImageURL).into(coverPhotoImageView)
            }
        }

        //init action bar
        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.edit_profile)
        mToolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))

        // Everything below runs once the account arrives; the listeners capture this user instance
        // and change it in place, so no form state exists apart from it.
        backend.account.get().subscribeAsync { user ->
                    mActionBar?.subtitle = user.fullName
                    // The remote image is used only when both the photo and its high-resolution
                    // URL exist; otherwise the placeholder is shown straight away.
                    val profilePhotoURLString = user.profilePhoto?.highURL
                    if (user.profilePhoto != null && profilePhotoURLString != null) {
                        profilePhotoURLString.loadImageFromURL(this, profilePhotoImageView,
                                R.mipmap.person_placeholder)
                    } else {
                        profilePhotoImageView?.setImageDrawable(resources.getDrawable(R.mipmap.person_placeholder))
                    }

                    user.profileCoverPhoto?.highURL?.also { profileCoverPhotoURLString ->
                        profileCoverPhotoURLString.loadImageFromURL(this, coverPhotoImageView, null as Int?)
                    }
                    firstNameEditText?.setText(user.firstName)
                    lastNameEditText?.setText(user.lastName)
                    emailEditText?.setText(user.email)
                    presentationEditText?.setText(user.presentation)
                    // A missing birth date falls back to the current date, so the field and the
                    // picker start at today.
                    val dateOfBirth = user.dateOfBirth ?: Date()

                    // cal supplies the year, month and day that the date picker opens on.
                    val cal = Calendar.getInstance()
                    cal.time = dateOfBirth
                    dateOfBirthEditText?.setText(sdf.format(dateOfBirth))
                    dateOfBirthEditText?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val datePickerDialog = DatePickerDialog(this@EditProfileActivity, object : DatePickerDialog.OnDateSetListener {
                                // DatePicker months are zero-based, and Calendar.set takes the
                                // same index, e.g. picking 14 February 2000 arrives as month 1 and
                                // stays February; hour and minute keep the current time.
                                override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
                                    val max = Date().time
                                    view.maxDate = max

                                    val c = Calendar.getInstance()
                                    c.set(year, month, day)
                                    user.dateOfBirth = c.time

                                    dateOfBirthEditText?.setText(sdf.format(c.time))
                                }
                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                            datePickerDialog.show()
                        }
                    })

                    // The stored location is turned into readable city and country text
                    // asynchronously; with no location the field stays empty.
                    user.livingLocation?.also { location ->
                        location.getCityAndCountryObservable(this)?.let { it.subscribeAsync { cityAndCountry -> cityEditText?.setText(cityAndCountry) } }
                    }
                    cityEditText?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val fragment = MapDialogFragment.newInstance(
                                    getString(R.string.select_your_city),
                                    object : MapCallback {
                                        // The new location is written to the user at once, while
                                        // the label shows the loading text until the async lookup
                                        // replaces it.
                                        override fun onLocation(location: Location) {
                                            cityEditText?.setText(getString(R.string.loading))
                                            location.getCityAndCountryObservable(this@EditProfileActivity)?.also {
                                                it.subscribeAsync { cityAndCountry ->
                                                    cityEditText?.setText(cityAndCountry)
                                                }
                                            }
                                            user.livingLocation = location
                                        }

                                    },
                                    user.livingLocation)
                            fragment.show(supportFragmentManager, "dialog")
                        }

                    })
                    // Spinner index 1 stands for FEMALE; any other gender value, including null,
                    // is shown at index 0.
                    genderSpinner?.setSelection(when (user.gender) {
                        Gender.FEMALE -> 1
                        else -> 0
                    })
                    genderSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                            // Any index except 1 is saved as MALE.
                            user.gender = when (position != 1) {
                                true -> Gender.MALE
                                false -> Gender.FEMALE
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {
                        }

                    }
                    // English, German and an unset language all show index 0; French shows index
                    // 1.
                    when (user.userSettings.interfaceLanguage) {
                        null, UserSettings.InterfaceLanguage.EN, UserSettings.InterfaceLanguage.DE -> languageSpinner?.setSelection(0)
                        UserSettings.InterfaceLanguage.FR -> languageSpinner?.setSelection(1)
                    }
                    languageSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                        // Each index sets both the language zone and the interface language, e.g.
                        // index 0 writes EN to both, so a German setting shown at index 0 becomes
                        // EN once the listener reports index 0.
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            when (position) {
                                0 -> {
                                    user.userSettings.languageZone = UserSettings.LanguageZone.EN
                                    user.userSettings.interfaceLanguage = UserSettings.InterfaceLanguage.EN
                                }
                                1 -> {
                                    user.userSettings.languageZone = UserSettings.LanguageZone.FR
                                    user.userSettings.interfaceLanguage = UserSettings.InterfaceLanguage.FR
                                }
                            }
                        }
                    }
                    // The flag is nullable, so only an explicit true selects index 0; false and
                    // null both select index 1.
                    if (user.userSettings.statStatusEnabled == true) {
                        connectionStatusSpinner?.setSelection(0)
                    } else {
                        connectionStatusSpinner?.setSelection(1)
                    }
                    connectionStatusSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                            user.userSettings.statStatusEnabled = when (position) {
                                0 -> true
                                else -> false
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {

                        }
                    }
                    val language = LanguageUtils.currentUserInterfaceLanguage
                    // Each custom field adds its own view to the container, labelled for the
                    // current interface language; if the container is missing, no field is shown.
                    user.customFields?.forEach {
                        customFieldsLinearLayout?.let { linearLayout ->
                            it.addView(this@EditProfileActivity, linearLayout, language)
                        }
                    }
                    updateButton?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // All three checks run before returning, so every invalid field shows
                            // its error at once rather than only the first.
                            var hasError = false
                            if (firstNameEditText?.text.toString().length == 0) {
                                firstNameEditText?.error = getString(R.string.this_field_can_not_be_empty)
                                hasError = true
                            }

                            if (lastNameEditText?.text.toString().length == 0) {
                                lastNameEditText?.error = getString(R.string.this_field_can_not_be_empty)
                                hasError = true
                            }

                            if (emailEditText?.text.toString().length == 0) {
                                emailEditText?.error = getString(R.string.this_field_can_not_be_empty)
                                hasError = true
                            } else {
                                // The address format is checked only when the field is non-empty,
                                // so one field never shows both messages.
                                if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText?.text.toString()).matches()) {
                                    emailEditText?.error = getString(R.string.set_valid_email_address)
                                    hasError = true
                                }
                            }

                            if (hasError) {
                                return
                            }

                            // Uploads run in the image upload service on their own and are started
                            // before the profile save, not after it succeeds.
                            profilePhotoURI?.let {
                                uploadPhoto(it, ImageUploaderIntentService.UPLOAD_SELECT_PROFILE_PHOTO)
                            }
                            coverPhotoURI?.let {
                                uploadPhoto(it, ImageUploaderIntentService.UPLOAD_SELECT_PROFILE_COVER_PHOTO)
                            }

                            // The text fields are copied into the user only here, while the
                            // spinners, date, city and custom fields have already changed it.
                            user.firstName = firstNameEditText?.text.toString()
                            user.lastName = lastNameEditText?.text.toString()
                            user.email = emailEditText?.text.toString()
                            user.presentation = presentationEditText?.text.toString()

                            // dialog
                            val dialog = ProgressDialog(this@EditProfileActivity)
                            dialog.setTitle(getString(R.string.profile))
                            dialog.setMessage(getString(R.string.profile_update_in_progress))
                            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                            dialog.isIndeterminate = true
                            dialog.setCancelable(true)
                            dialog.show()
                            // The first handler gets a throwable, logs it and closes the dialog,
                            // leaving the form open for another try. The second gets the saved
                            // account, caches it locally and closes the screen.
                            backend.account.put(user).subscribeAsync(
                                    {
                                        it.printStackTrace()
                                        dialog.cancel()
                                    },
                                    {
                                        // saving in local cache
                                        AccountPersistence(this@EditProfileActivity).save(it)
                                        val resultIntent = Intent()
                                        // The result data is the URI "refresh" and the code is
                                        // RESULT_CANCELED; a caller reading the result sees that
                                        // pair after a save.
                                        resultIntent.data = Uri.parse("refresh")
                                        setResult(Activity.RESULT_CANCELED, resultIntent)
                                        dialog.cancel()
                                        dialog.dismiss()
                                        finish()
                                    })
                        }

                    })
                }


        // Both image taps record which photo is being replaced before the picker opens;
        // onActivityResult relies on that value.
        profilePhotoImageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pickingPhoto = PROFILE_PHOTO
                selectPhoto()
            }

        })

        coverPhotoImageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pickingPhoto = COVER_PHOTO
                selectPhoto()
            }

        })

        deleteMyAccountButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Setting Password EditText
                val input = EditText(this@EditProfileActivity)
                // Combining the text class with the password variation masks what is typed.
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                val builder = AlertDialog.Builder(this@EditProfileActivity)
                        .setTitle(R.string.delete_my_account)
                        .setMessage(R.string.delete_my_account_confirmation)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok) { di, _ ->
                            val password = input.text?.toString()
                            // The account is deleted with the typed password and no user name. On
                            // success the stored preferences are cleared and the login screen
                            // opens with CLEAR_TOP, so activities above an existing login screen
                            // are removed.
                            backend.account.delete(Login(null, password)).subscribeAsync { _ ->
                                MySharedPrefs(this@EditProfileActivity).clearSettings()
                                val intent = Intent(this@EditProfileActivity, LoginActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                finish()
                            }
                            // The confirmation dialog closes as soon as OK is pressed, without
                            // waiting for the delete request.
                            di.dismiss()
                        }
                        .setNeutralButton(android.R.string.cancel) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                input.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                builder.setView(input)
                builder.show()
            }

        })

        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }

        })
    }

    override fun onPause() {
        // Closes any progress dialog held in pd before the activity pauses.
        pd?.dismiss()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow acts like the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun selectPhoto() {
        try {
            // The URI passed to the callback is kept in selectedImageUri and handed back to
            // PhotoEditUtils in onActivityResult. Any exception from starting the picker is only
            // logged, so a failed pick leaves the screen as it was.
            PhotoEditUtils.requestImageIntent(this, { uri -> selectedImageUri = uri })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * onActivityResult received image from gallery.
     * Result of starting Activity using PhotoEditUtils.requestImageIntent()
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PhotoEditUtils gets the stored selectedImageUri together with the returned intent and
        // reports the picked image through the callback; a null URI changes nothing.
        PhotoEditUtils.onImageActivityResult(this, requestCode, resultCode, data, selectedImageUri, { uri ->
            if (uri != null) {
                if (pickingPhoto == PROFILE_PHOTO) {
                    // Both photo kinds are cropped to a square. The cropped URI is kept for
                    // upload, and a down-sampled bitmap of it is shown as the preview.
                    this.profilePhotoURI = PhotoEditUtils.cropToSquare(this, uri)
                    profilePhotoImageView?.setImageBitmap(profilePhotoURI?.downSampleBitmap())
                }
                if (pickingPhoto == COVER_PHOTO) {
                    this.coverPhotoURI = PhotoEditUtils.cropToSquare(this, uri)
                    coverPhotoImageView?.setImageBitmap(coverPhotoURI?.downSampleBitmap())
                }
            }

        })
    }

    /**
     * The upload service gets the selector telling it which profile image to replace and the image
     * URI as a parcelable extra. The toast only says the upload has started; the result of the
     * upload is not reported here.
     */
    internal fun uploadPhoto(photoUri: Uri, selector: Int) {
        val intent = Intent(this@EditProfileActivity, ImageUploaderIntentService::class.java)
        intent.putExtra(ImageUploaderIntentService.UPLOAD_SELECTOR, selector)
        intent.putExtra(ImageUploaderIntentService.IMAGE_PATH, photoUri)
        startService(intent)
        Toast.makeText(this@EditProfileActivity, getString(R.string.the_picture_upload_is_in_progress), Toast.LENGTH_LONG).show()
    }

    companion object {

        /**
         * Values stored in pickingPhoto; they must differ from each other and from its initial 0.
         */
        const val PROFILE_PHOTO = 1
        const val COVER_PHOTO = 2
        const val EDIT_PRODILE_DATA = 0
        const val CALLBACK = "callback"
    }
}
