/*
 * Robolectric tests for the settings screens. Each test signs in against a local server started
 * for that test, builds a PreferenceActivity, and taps rows through clickPreference instead of
 * touching views. They check that a notification switch is saved at once and reaches the account
 * when the screen is left. They also check that logging out clears the token, opens sign-in and
 * ends the server session. The last test checks that each settings row starts the expected screen
 * or intent, and that the ride-share row is present only when the app config turns that feature
 * on.
 */
package io.dravitra.u470584465854a929095

import android.app.Application
import android.content.Intent
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import io.dravitra.u470584465854a929095.activities.EditProfileActivity
import io.dravitra.u470584465854a929095.activities.RideShareSettingsActivity
import io.dravitra.u470584465854a929095.rest.models.Feature
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.preference.PreferenceActivity
import io.dravitra.u470584465854a929095.activities.LoginActivity
import io.dravitra.u470584465854a929095.activities.NotificationSettingsActivity
import io.dravitra.u470584465854a929095.activities.SettingsActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Device
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.utils.DeviceId
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()


    /** Clicks the preference with [key] in the list, as a tap on its row does. */
    private fun clickPreference(activity: PreferenceActivity, key: String) {
        val list = activity.listView
        val adapter = list.adapter
        // Scans the adapter for a Preference with the matching key. first() throws if no row has
        // it, and that fails the test.
        val position = (0 until adapter.count).first { (adapter.getItem(it) as? android.preference.Preference)?.key == key }
        // performItemClick needs a row view, so one is made from the adapter with no recycled
        // view, which reproduces the list's own click path.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position))
    }

    @Test
    fun notificationSettingsKeepTheSwitchesAndSendThemOnLeaving() {
        signInAs()
        // The controller is kept so the lifecycle can be ended later, after the tap.
        val controller = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        clickPreference(controller.get(), "notifications_sound")
        // One tap flips the switch, so the sound setting is expected to be on before and off
        // after.
        assertFalse(MySharedPrefs(context).isNotificationsSoundEnabled)
        // Leaving the screen is what sends the settings, so the server is checked only after
        // pause, stop and destroy.
        controller.pause().stop().destroy()
        val backend = Backend(context)
        var sound: Boolean? = null
        // A null setting means the upload has not landed yet, so the loop stops on any value,
        // which is then checked.
        waitFor {
            sound = backend.account.get().toBlocking().single().userSettings?.notification?.isNotificationsSoundEnabled
            sound != null
        }
        assertEquals(false, sound)
    }

    @Test
    fun settingsLogOutDropsTheDeviceAndTokenAndShowsSignIn() {
        signInAs()
        val token = MySharedPrefs(context).token
        // A device is registered with this install's id, so logout has a device to drop on the
        // server.
        Backend(context).device.post(Device("registration", DeviceId.get(context))).toBlocking().single()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        clickPreference(activity, "logout")
        // The token is expected to be cleared synchronously by the tap, before any waiting.
        assertNull(MySharedPrefs(context).token)
        assertEquals(LoginActivity::class.java.name, started(activity)?.component?.className)
        assertTrue(activity.isFinishing)
        // The server session ends once the device is dropped: the old token is refused.
        MySharedPrefs(context).token = token
        val backend = Backend(context)
        var refused = false
        waitFor {
            // toIterable with runCatching turns an error response into a failure value instead of
            // an exception, and the loop stops once the call fails.
            refused = backend.account.get().toBlocking().toIterable().runCatching { first() }.isFailure
            refused
        }
        assertTrue(refused)
    }

    @Test
    fun eachSettingsItemOpensWhatItSaysAndRideShareNeedsItsFeature() {
        signInAs()
        // The default config is fetched and saved locally, and the settings screen is then
        // expected to match its site URL, EULA URL and features.
        val app = Backend(context).appConfig.getDefault().toBlocking().single()
        AppPersistence(context).save(app)
        // A mail app is installed, so the contact item has somewhere to go.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "mail.Compose" } })
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // nextStartedActivity removes the intent it returns, so each call sees only the intent
        // from its own tap.
        fun open(key: String): Intent {
            clickPreference(activity, key)
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(EditProfileActivity::class.java.name, open("profile").component?.className)
        assertEquals(NotificationSettingsActivity::class.java.name, open("notification_settings").component?.className)
        assertEquals(RideShareSettingsActivity::class.java.name, open("rideshare_settings").component?.className)
        val site = open("web_site")
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals(app.webSiteURL, site.dataString)
        // The contact row's intent wraps the mail intent, which is carried in EXTRA_INTENT and
        // addressed to the configured contact.
        val mail = open("contact").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("contact@localhost"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val share = open("share_app").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text is expected to quote the app name in double quotes.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"Riders\""))
        assertEquals("3.1.3", activity.findPreference("version").summary)
        clickPreference(activity, "eula")
        // The EULA row opens a support AlertDialog. Tapping its positive button and then idling
        // the main looper lets the click handler store the EULA URL.
        val eula = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertTrue(eula.isShowing)
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.eulaURL, MySharedPrefs(context).eulaURL)

        // apply changes the same config object, now holding only RIDE, and a freshly built screen
        // must leave out the ride-share row.
        AppPersistence(context).save(app.apply { features = setOf(Feature.RIDE) })
        val withoutRideShare = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertNull(withoutRideShare.findPreference("rideshare_settings"))
    }
}
