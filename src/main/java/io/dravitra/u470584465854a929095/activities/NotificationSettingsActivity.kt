/*
 * Shows the notification preference screen and keeps it in sync with a local preference store and
 * the server. onCreate inflates the preference XML, copies each stored value into its switch or
 * list, and attaches listeners that write edits straight back to MySharedPrefs. The master
 * "notifications" switch enables or disables every other preference, both at startup and when
 * toggled. onDestroy then reads the stored values back and sends them to the account endpoint as
 * one settings object. The session property builds and connects a client lazily, the first time
 * something reads it.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.SwitchPreference
import android.provider.Settings
import android.support.v7.widget.Toolbar

import io.dravitra.client.ClientConfiguration
import io.dravitra.client.DraviTra
import io.dravitra.client.Session
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.MultiAppUser
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.UserSettings
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

class NotificationSettingsActivity : MyRoboPreferenceActivity(), CustomisableActivity {

    /**
     * Single local store shared by all parts of this screen: onCreate reads initial switch states
     * from it, the listeners write to it, and onDestroy reads it again to build the server
     * request.
     */
    internal val mySharedPrefs: MySharedPrefs by lazy { MySharedPrefs(this) }
    override var mSharedApp: App? = null
    override var mToolbar: Toolbar? = null
    override var mCurrentConfigId: String? = null
    override var mMultiAppUsers: List<MultiAppUser>? = null
    override val mActivity: Activity = this
    override val mContext: Context = this
    /**
     * Built lazily with the current sharedApp, so it uses whatever mSharedApp holds when first
     * read; within this class only onDestroy reads it.
     */
    override val backend: Backend by lazy { Backend(this, sharedApp) }
    /**
     * Evaluated once on first access: builds a client whose app id is sharedApp's configId, sends
     * the device's ANDROID_ID in a header, and connects with the stored token.
     */
    override val session: Session by lazy {
        val android_id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        val app = DraviTra.Builder()
            .setAppId(sharedApp?.configId ?: "")
            .setClientConfiguration(
                ClientConfiguration(
                    connectTimeoutMs = 30000,
                    appTechHeaders = mapOf(
                        "Device" to "ANDROID",
                        "Device-Id" to android_id)))
            .build()
        // The !! turns a null connection result into a NullPointerException thrown to whoever
        // first reads session.
        app.blockingConnect(mySharedPrefs.token ?: "")!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_notification_settings)
        // Must run before the findPreference calls below, because the keys only exist once the XML
        // hierarchy is inflated.
        addPreferencesFromResource(R.xml.notification_settings)

        val toolbar = findViewById(R.id.my_toolbar) as Toolbar?
        setSupportActionBar(toolbar)

        val supportActionBar = supportActionBar
        supportActionBar?.setTitle(R.string.notifications_settings)
        toolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        /*
         * Native settings
         */
        val etProximityNotifications = findPreference("proximity_notifications") as ListPreference
        // Each key must match the XML and the declared type; a missing key or a different
        // preference type makes the non-null cast throw during onCreate.
        val cbNotifications = findPreference("notifications") as SwitchPreference
        val cbNotificationsSound = findPreference("notifications_sound") as SwitchPreference
        val cbNewEventNotifications = findPreference("new_event_notifications") as SwitchPreference
        val cbMentionNotifications = findPreference("mention_notifications") as SwitchPreference
        val cbMailNotifications = findPreference("mail_notifications") as SwitchPreference
        val cbCommentPostNotifications = findPreference("comment_post_notifications") as SwitchPreference
        val cbLikePostNotifications = findPreference("like_post_notifications") as SwitchPreference
        val cbPrivateMessageNotifications = findPreference("private_message_notifications") as SwitchPreference
        val cbSpecialOfferNotifications = findPreference("special_offer_notifications") as SwitchPreference
        val cbNewsletterNotifications = findPreference("newsletter_notifications") as SwitchPreference

        // Switch states come from MySharedPrefs rather than from the preference framework's own
        // saved values, so the store is the source of truth each time the screen opens.
        cbNotifications.isChecked = mySharedPrefs.isNotificationEnabled
        cbNotificationsSound.isChecked = mySharedPrefs.isNotificationsSoundEnabled
        cbNewEventNotifications.isChecked = mySharedPrefs.isNewEventNotificationEnabled
        cbMentionNotifications.isChecked = mySharedPrefs.isMentionNotificationEnabled
        cbMailNotifications.isChecked = mySharedPrefs.isMailNotificationEnabled
        cbCommentPostNotifications.isChecked = mySharedPrefs.isCommentPostNotificationEnabled
        cbLikePostNotifications.isChecked = mySharedPrefs.isLikePostNotificationEnabled
        cbPrivateMessageNotifications.isChecked = mySharedPrefs.isPrivateMessageNotificationEnabled
        cbSpecialOfferNotifications.isChecked = mySharedPrefs.isSpecialOfferNotificationEnabled
        cbNewsletterNotifications.isChecked = mySharedPrefs.isNewsletterNotificationEnabled

        // Applies the same rule as the master listener at startup; without it, child switches stay
        // editable after reopening the screen with notifications off.
        if (!cbNotifications.isChecked) {
            cbNotificationsSound.isEnabled = false
            cbNewEventNotifications.isEnabled = false
            cbMentionNotifications.isEnabled = false
            cbMailNotifications.isEnabled = false
            cbCommentPostNotifications.isEnabled = false
            cbLikePostNotifications.isEnabled = false
            cbPrivateMessageNotifications.isEnabled = false
            cbSpecialOfferNotifications.isEnabled = false
            cbNewsletterNotifications.isEnabled = false
            etProximityNotifications.isEnabled = false
        }

        // Saves the new master value and sets every dependent preference's enabled state to match.
        // Child values are not changed, so turning the master back on restores the previous
        // choices. Returning true lets the switch take the new checked state.
        cbNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                val notification = newValue as Boolean
                mySharedPrefs.isNotificationEnabled = notification
                cbNotificationsSound.isEnabled = notification
                cbNewEventNotifications.isEnabled = notification
                cbMentionNotifications.isEnabled = notification
                cbMailNotifications.isEnabled = notification
                cbCommentPostNotifications.isEnabled = notification
                cbLikePostNotifications.isEnabled = notification
                cbPrivateMessageNotifications.isEnabled = notification
                cbSpecialOfferNotifications.isEnabled = notification
                cbNewsletterNotifications.isEnabled = notification
                etProximityNotifications.isEnabled = notification
                return true
            }
        }

        // Child listeners all follow this pattern: the new value is stored only while the master
        // switch is checked. Because the children are disabled whenever the master is off, this
        // check normally passes. Returning true still lets the switch show the change even when
        // nothing is stored.
        cbNotificationsSound.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isNotificationsSoundEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        cbNewEventNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isNewEventNotificationEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        cbMentionNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isMentionNotificationEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        cbMailNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isMailNotificationEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        cbCommentPostNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isCommentPostNotificationEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        cbLikePostNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isLikePostNotificationEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        cbPrivateMessageNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isPrivateMessageNotificationEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        cbSpecialOfferNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isSpecialOfferNotificationEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        // Last of the child listeners; like the others, its value reaches the server only through
        // the snapshot sent in onDestroy.
        cbNewsletterNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference,
                                            newValue: Any): Boolean {
                if (cbNotifications?.isChecked ?: false) {
                    mySharedPrefs.isNewsletterNotificationEnabled = (newValue as Boolean)
                }
                return true
            }
        }

        // The stored value is an Int, while this list's change listener receives its selected
        // entry value as a String.
        etProximityNotifications.setDefaultValue(mySharedPrefs.proximityNotifications)
        etProximityNotifications.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?,
                                            newValue: Any?): Boolean {
                // Entry values must be numeric strings: "2" is stored as 2, while a non-numeric
                // value throws NumberFormatException inside the listener.
                mySharedPrefs.proximityNotifications = (newValue as String).toInt()
                return true
            }
        }
    }

    override fun onDestroy() {
        // Sends a User whose only populated field is userSettings, built from a fresh read of all
        // ten boolean flags plus proximityNotifications in MySharedPrefs, so the server receives a
        // full snapshot of the screen. The first UserSettings argument is passed as null. This
        // runs on every destroy, including the destroy Android performs on a configuration change
        // such as rotation.
        val call = backend.account.put(User().apply {
            userSettings = UserSettings(null, UserSettings.Notification(
                isEnabled = mySharedPrefs.isNotificationEnabled,
                isMailNotificationsEnabled = mySharedPrefs.isMailNotificationEnabled,
                isNewEventNotificationEnabled = mySharedPrefs.isNewEventNotificationEnabled,
                isMentionNotificationEnabled = mySharedPrefs.isMentionNotificationEnabled,
                isPrivateMessageNotificationEnabled = mySharedPrefs.isPrivateMessageNotificationEnabled,
                isCommentPostNotificationEnabled = mySharedPrefs.isCommentPostNotificationEnabled,
                isLikePostNotificationEnabled = mySharedPrefs.isLikePostNotificationEnabled,
                isNotificationsSoundEnabled = mySharedPrefs.isNotificationsSoundEnabled,
                isSpecialOfferNotificationEnabled = mySharedPrefs.isSpecialOfferNotificationEnabled,
                isNewsletterNotificationEnabled = mySharedPrefs.isNewsletterNotificationEnabled,
                proximityNotifications = mySharedPrefs.proximityNotifications
            ))
        })
        // Starts the request without waiting for its result, so the activity finishes tearing down
        // whether or not the upload succeeds.
        call.subscribeAsync()
        // Called after the request is built, because building it can initialise backend, which is
        // created with this activity as its context.
        super.onDestroy()
    }
}
