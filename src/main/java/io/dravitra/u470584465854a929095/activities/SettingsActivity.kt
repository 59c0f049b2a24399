/*
 * Builds the settings screen from the settings XML and gives each entry a click action: opening
 * other activities, sharing the app, emailing a contact or logging out. The shared app decides
 * whether the rideshare entry stays and whether the web site and EULA entries get listeners. The
 * backend and session are created lazily from the shared app's config and the stored token.
 * Logging out sends its requests asynchronously, clears the saved settings and returns to the
 * login screen.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceCategory
import android.provider.Settings
import android.support.v7.widget.Toolbar
import io.dravitra.client.ClientConfiguration
import io.dravitra.client.DraviTra
import io.dravitra.client.Session
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.Feature
import io.dravitra.u470584465854a929095.rest.models.MultiAppUser
import io.dravitra.u470584465854a929095.utils.DeviceId
import io.dravitra.u470584465854a929095.utils.EULAUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

class SettingsActivity : MyRoboPreferenceActivity(), CustomisableActivity {

    override val mActivity: Activity = this
    override val mContext: Context = this

    override val backend: Backend by lazy { Backend(this, sharedApp) }

    /**
     * Built on first access, not at construction; blockingConnect blocks the calling thread, and
     * the !! throws NullPointerException if the connection comes back null.
     */
    override val session: Session by lazy {
        val string =
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        DraviTra.Builder().setAppId(sharedApp?.configId ?: "")
                .setClientConfiguration(ClientConfiguration(30000L, headers = mapOf("Device" to "ANDROID", "Device-Id" to string)))
                .build().blockingConnect(mySharedPrefs.token ?: "")!!
    }

    private val mySharedPrefs by lazy { MySharedPrefs(this) }

    override var mCurrentConfigId: String? = null

    override var mMultiAppUsers: List<MultiAppUser>? = null

    override var mToolbar: Toolbar? = null

    override var mSharedApp: App? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_settings)

        addPreferencesFromResource(R.xml.settings)
        mToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(mToolbar)
        mSharedApp?.changeTheme(this)

        val myPreferencesPreferenceCategory = findPreference("my_preferences") as PreferenceCategory
        val rideshareSettingsPreference = findPreference("rideshare_settings") as Preference
        // A local val lets the property be used as non-null, including inside the click lambdas
        // below; a mutable or open property could not be smart-cast.
        val sharedApp = sharedApp
        // When there is no shared app, the rideshare entry stays visible and the web site and EULA
        // entries get no click listeners.
        if (sharedApp != null) {
            // Rideshare settings are only shown when the app has the rideshare feature
            if (sharedApp.features?.contains(Feature.RIDESHARE) != null) {
                // The entry is kept only when features contains RIDESHARE. A null features list
                // gives null here, which takes the else branch and removes the entry, the same as
                // false.
                if (sharedApp.features?.contains(Feature.RIDESHARE) == false) {
                    myPreferencesPreferenceCategory.removePreference(rideshareSettingsPreference)
                }
            } else {
                myPreferencesPreferenceCategory.removePreference(rideshareSettingsPreference)
            }

            findPreference("web_site").setOnPreferenceClickListener { preference ->
                val webSiteIntent = Intent(Intent.ACTION_VIEW, Uri.parse(sharedApp.webSiteURL))
                startActivity(webSiteIntent)
                true
            }

            findPreference("eula").setOnPreferenceClickListener { preference ->
                EULAUtils.showEULA(this, this.sharedApp, mySharedPrefs)
                true
            }

        }

        var ab = supportActionBar
        ab?.setTitle(R.string.title_settings)
        mToolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))
        ab?.setHomeButtonEnabled(true)
        ab?.setDisplayHomeAsUpEnabled(true)

        findPreference("profile").setOnPreferenceClickListener { preference ->
            val editProfileIntent = Intent(this, EditProfileActivity::class.java)
            startActivity(editProfileIntent)
            true
        }

        findPreference("notification_settings").setOnPreferenceClickListener { preference ->
            val notificationsActivity = Intent(this, NotificationSettingsActivity::class.java)
            startActivity(notificationsActivity)
            true
        }

        findPreference("contact").setOnPreferenceClickListener { preference ->
            contact()
            true
        }

        // Set even if the entry was removed above; a removed entry is not shown, so the listener
        // never fires.
        rideshareSettingsPreference.setOnPreferenceClickListener { preference ->
            val rideshareSettingsActivity = Intent(this, RideShareSettingsActivity::class.java)
            startActivity(rideshareSettingsActivity)

            true
        }

        findPreference("share_app").setOnPreferenceClickListener { preference ->
            val shareIntent = Intent(android.content.Intent.ACTION_SEND)
            shareIntent.setType("text/plain")
            // With sharedApp null, string concatenation inserts the text "null" for both the name
            // and the preview URL.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_app_text) + " \"" + this.sharedApp?.name + "\" " + getString(R.string.share_app_text_2) + " " + this.sharedApp?.previewAppURL)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
            true
        }

        findPreference("logout").setOnPreferenceClickListener { preference ->
            logout(this)
            true
        }

        val versionPreference = findPreference("version")
        // The version summary is this fixed literal, not read from the package.
        versionPreference.setSummary("3.1.3")

    }

    private fun logout(activity: Activity) {
        // The logout post starts inside the lambda given to the device-deletion subscription, so
        // it follows that request instead of running beside it.
        backend.device.delete(DeviceId.get(activity)).subscribeAsync {
            backend.logout.post().subscribeAsync()
        }
        backend.mySharedPrefs.token // read now, so both calls above still go out signed in
        mySharedPrefs.clearSettings()
        val intent = Intent(activity, LoginActivity::class.java)
        intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        activity.startActivity(intent)
        activity.finish()
    }

    private fun contact() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.setData(Uri.parse("mailto:"))
        // The recipient falls back to the contact_email resource when the shared app or its
        // contactEmail is null.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(sharedApp?.contactEmail
                ?: getString(R.string.contact_email)))
        // The chooser opens only if some app can handle mailto; otherwise the click does nothing,
        // which avoids ActivityNotFoundException.
        if (emailIntent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)))
        }
    }
}
