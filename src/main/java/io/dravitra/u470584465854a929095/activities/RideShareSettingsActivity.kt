/*
 * Builds the ride share settings screen from the preference XML and binds each control to its
 * store. The three switches and the minimum time list are backed by MySharedPrefs. The meeting
 * setting, the three emergency contacts and the location fuzz are loaded from Backend
 * asynchronously, and their listeners are attached only once each load returns. Picking a contact
 * goes out through selectContact, which saves a callback in the callback field, and comes back
 * through onActivityResult, which invokes that callback once and then clears it.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.os.Bundle
import android.preference.ListPreference
import android.preference.SwitchPreference
import android.provider.ContactsContract
import android.support.v7.widget.Toolbar
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.RideShareFuzz
import io.dravitra.u470584465854a929095.rest.models.RideShareMeetSetting
import io.dravitra.u470584465854a929095.rest.models.RideSharePhone
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.PermissionUtils
import io.dravitra.u470584465854a929095.utils.RideShareUtils
import io.dravitra.u470584465854a929095.views.MyEditTextPreference
import rx.Subscription

class RideShareSettingsActivity : MyRoboPreferenceActivity() {

    /**
     * Created on first use from whatever AppPersistence finds, so every request made on this
     * screen shares one Backend.
     */
    private val backend: Backend by lazy { Backend(this, AppPersistence(this).find()) }
    private val mySharedPrefs: MySharedPrefs by lazy { MySharedPrefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_rideshare_settings)
        addPreferencesFromResource(R.xml.rideshare_settings)
        val toolbar = findViewById(R.id.my_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val supportActionBar = this.supportActionBar
        supportActionBar?.setTitle(R.string.title_ride_share)
        supportActionBar?.setSubtitle(R.string.configure_ride_share)
        toolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val rideShareEnabled = findPreference("ride_share_enabled") as SwitchPreference
        rideShareEnabled.isChecked = mySharedPrefs.isRideShareEnabled
        rideShareEnabled.setOnPreferenceChangeListener { preference, newValue ->
            RideShareUtils.switchService(this@RideShareSettingsActivity)
            true
        }

        val smsEnabled = findPreference("ride_share_sms_enabled") as SwitchPreference
        smsEnabled.isChecked = mySharedPrefs.isRideShareSMSEnabled
        smsEnabled.setOnPreferenceChangeListener { preference, newValue ->
            mySharedPrefs.isRideShareSMSEnabled = !mySharedPrefs.isRideShareSMSEnabled
            true
        }

        val batterySmsEnabled = findPreference("ride_share_battery_sms_enabled") as SwitchPreference
        batterySmsEnabled.isChecked = mySharedPrefs.isRideShareBatterySMSEnabled
        batterySmsEnabled.setOnPreferenceChangeListener { preference, newValue ->
            mySharedPrefs.isRideShareBatterySMSEnabled = !mySharedPrefs.isRideShareBatterySMSEnabled
            true
        }

        val minimumTime = findPreference("ride_share_minimum_time") as ListPreference
        minimumTime.setDefaultValue(mySharedPrefs.rideShareMinimumTime)
        minimumTime.setOnPreferenceChangeListener { preference, newValue ->
            mySharedPrefs.rideShareMinimumTime = newValue.toString().toLong()
            true
        }

        val meetEnabled = findPreference("ride_share_meet_enabled") as SwitchPreference
        val meetMaximumDistance = findPreference("ride_share_meet_maximum_distance") as ListPreference
        // Posts the whole setting object, so each save sends both active and maximumDistance;
        // callers drop the returned Subscription.
        val saveMeetSetting: (RideShareMeetSetting) -> Subscription = {
            backend.rideShareMeetSetting.post(it).subscribeAsync()
        }
        // Both listeners mutate the same fetched object, so a change to one field is posted
        // together with the latest value of the other. Changes made before this GET returns are
        // not sent anywhere.
        backend.rideShareMeetSetting.get().subscribeAsync {
            meetEnabled.setChecked(it.active)
            meetMaximumDistance.setDefaultValue(it.maximumDistance)
            meetEnabled.setOnPreferenceChangeListener { preference, newValue ->
                it.active = newValue as Boolean
                meetEnabled.setChecked(it.active)
                saveMeetSetting.invoke(it)
                true
            }
            meetMaximumDistance.setOnPreferenceChangeListener { preference, newValue ->
                it.maximumDistance = newValue.toString().toInt()
                meetMaximumDistance.setDefaultValue(it.maximumDistance)
                saveMeetSetting.invoke(it)
                true
            }
        }

        // Maps locally stored numbers to their names. If two slots hold the same number, or are
        // both null, mapOf keeps the later name.
        val nameByPhone = mapOf(
                mySharedPrefs.firstPhoneContact to mySharedPrefs.firstPhoneContactName,
                mySharedPrefs.secondPhoneContact to mySharedPrefs.secondPhoneContactName,
                mySharedPrefs.thirdPhoneContact to mySharedPrefs.thirdPhoneContactName)
        // The three contact preferences are wired only after the server phone list arrives, each
        // matched to its slot by position 1 to 3.
        backend.rideSharePhone.list().subscribeAsync { rideSharePhones ->
            val firstContact = findPreference("first_contact") as MyEditTextPreference
            contactEditText(firstContact, 1, nameByPhone, rideSharePhones) {
                mySharedPrefs.firstPhoneContactName = it.first
                mySharedPrefs.firstPhoneContact = it.second
            }
            val secondContact = findPreference("second_contact") as MyEditTextPreference
            contactEditText(secondContact, 2, nameByPhone, rideSharePhones) {
                mySharedPrefs.secondPhoneContactName = it.first
                mySharedPrefs.secondPhoneContact = it.second
            }
            val thirdContact = findPreference("third_contact") as MyEditTextPreference
            contactEditText(thirdContact, 3, nameByPhone, rideSharePhones) {
                mySharedPrefs.thirdPhoneContactName = it.first
                mySharedPrefs.thirdPhoneContact = it.second
            }
        }
        // Destructures the response's first component, the fuzz distance.
        backend.rideShareFuzz.get().subscribeAsync { (fuzz) ->
            val fuzzPreference = findPreference("ride_share_fuzz") as ListPreference
            // Map the stored fuzz distance onto the index of its list entry
            fuzzPreference.setValueIndex(when (fuzz) {
                // For example, a stored fuzz of 2000 selects index 2; any unlisted value, zero
                // included, falls back to the first entry.
                500L -> 1
                2000L -> 2
                5000L -> 3
                else -> 0
            })
            fuzzPreference.setOnPreferenceChangeListener { preference, newValue ->
                backend.rideShareFuzz.post(RideShareFuzz(newValue.toString().toLong())).subscribeAsync()
                true
            }
        }
    }

    /**
     * Fills one contact slot from the server list and the local names. On OK it posts the number
     * and hands the callback a pair of (name, number), turning blank values into null.
     */
    fun contactEditText(editTextPreference: MyEditTextPreference, position: Int, nameByPhoneNumber: Map<String?, String?>, rideSharePhones: List<RideSharePhone>, phoneNumberCallback: (Pair<String?, String?>) -> Unit) {
        // Runs for each slot, so opening this screen asks for the permission up to three times.
        PermissionUtils.requestReadContactsPermission(this)
        val editText = editTextPreference.editText
        editText.hint = getString(R.string.click_to_select_contact)
        var contactName: String? = null
        var contactNumber: String? = null
        // The first phone with this position wins. The title is set only when a local name is
        // known for that number, but the number is shown either way.
        rideSharePhones.find { rideSharePhone -> rideSharePhone.position == position }?.let { phone ->
            nameByPhoneNumber[phone.phoneNumber]?.let {
                editTextPreference.title = "$it (${phone.phoneNumber})"
                contactName = it
                contactNumber = phone.phoneNumber
            }
            editTextPreference.editText.setText(phone.phoneNumber)
        }
        // A tap on the text field opens the contact picker, and the picked name and number replace
        // both the title and the text.
        editTextPreference.editText.setOnClickListener {
            selectContact {
                editTextPreference.title = it.first
                editTextPreference.editText.setText(it.second)
                contactName = it.first
                contactNumber = it.second
            }
        }
        editTextPreference.setOnButtonPositiveListener {
            // The name comes from the load or the last pick, and is kept only while the number
            // still matches that contact.
            val phoneNumber = editTextPreference.editText.text.toString()
            // For example, picking "Ana" at 555 and then editing the text to 556 drops the name,
            // because it no longer belongs to that number.
            val name = if (phoneNumber == contactNumber) contactName else null
            // Posted even when the text is blank, which sends an empty number for this slot.
            saveContact(RideSharePhone(phoneNumber, position))
            phoneNumberCallback.invoke(Pair(if (name.isNullOrBlank()) null else name, if (phoneNumber.isBlank()) null else phoneNumber))
        }
    }

    /**
     * Holds one pending picker callback, so a second pick started before the result arrives
     * replaces the first.
     */
    private var callback: ((Pair<String?, String?>) -> Unit)? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the callback in place until the next selectContact overwrites
        // it.
        if (resultCode != RESULT_OK) {
            return
        }
        val uri = data?.data
        val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        // The URI points at one phone row, and only its display name and number are read.
        val cursor = contentResolver.query(uri, projection, null, null, null)
        cursor.moveToFirst()
        callback?.invoke(Pair<String?, String?>(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))))
        // Cleared so that a later result cannot update a preference from an earlier pick.
        callback = null
        cursor.close()
    }

    fun selectContact(callback: (Pair<String?, String?>) -> Unit) {
        this@RideShareSettingsActivity.callback = callback
        val intent = Intent(Intent.ACTION_PICK)
        // Limiting the picker to phone entries makes the returned row carry both DISPLAY_NAME and
        // NUMBER.
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        // onActivityResult does not check request code 1, so any successful result is read as a
        // contact pick.
        startActivityForResult(intent, 1)
    }

    fun saveContact(rideSharePhone: RideSharePhone) {
        // Fire-and-forget: the response and any errors are not surfaced on this screen.
        backend.rideSharePhone.post(rideSharePhone).subscribeAsync()
    }
}
