/*
 * Robolectric tests that drive LoginActivity against a local TestServer, polling with waitFor for
 * its asynchronous results: where sign-in leads, the sign-up and lost-password pages, the demo
 * config, push registration and the no-network state. The token in MySharedPrefs links the steps:
 * sign-in stores it, a later launch reads it to skip the form, and a refused one is expected to be
 * dropped. Accounts must be created with registerUser before any sign-in can succeed.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.Application
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import io.dravitra.u470584465854a929095.fragments.login.LostPasswordFragment
import io.dravitra.u470584465854a929095.fragments.login.SignupFragment
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.TestServer
import io.dravitra.u470584465854a929095.logIn
import io.dravitra.u470584465854a929095.registerUser
import io.dravitra.u470584465854a929095.waitFor
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import android.content.Context
import android.graphics.Color
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.gson.JsonPrimitive
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Runs anew for every test, as JUnit builds a new instance per test method; stop() shuts it
     * after each one.
     */
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()


    private fun signIn(activity: LoginActivity, password: String) {
        activity.findViewById<EditText>(R.id.email).setText("ann@example.com")
        // apply hands back the password field, so Done is fired on it after its text is set, as
        // the keyboard would submit the form.
        activity.findViewById<EditText>(R.id.password).apply { setText(password) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * peek leaves the intent queued, so waitFor and the assertion after it see the same one; this
     * is null until something has been started.
     */
    private fun startedActivity(activity: LoginActivity) = shadowOf(activity).peekNextStartedActivity()?.component?.className

    private fun launch(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Either condition ends the wait, since with a stored token the activity is expected to
        // move on without ever showing the form.
        waitFor { activity.findViewById<EditText>(R.id.email) != null || startedActivity(activity) != null }
        return activity
    }

    @Test
    fun signInWithEmailAndPasswordOpensHome() {
        registerUser("ann@example.com")
        val activity = launch()
        signIn(activity, "secret")
        waitFor { startedActivity(activity) != null }
        assertEquals(HomeActivity::class.java.name, startedActivity(activity))
        assertNotNull(MySharedPrefs(context).token)
    }

    @Test
    fun aWrongPasswordShowsItsToastAndTheThirdAsksForHelp() {
        registerUser("ann@example.com")
        val activity = launch()
        signIn(activity, "guess")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(context.getString(R.string.your_login_or_password_is_wrong_try_again), ShadowToast.getTextOfLatestToast())
        // The next two tries hit the same activity, so the failure count is expected to carry
        // over; the third adds the fragment tagged dialog and still starts nothing.
        signIn(activity, "guess")
        signIn(activity, "guess")
        waitFor { activity.supportFragmentManager.findFragmentByTag("dialog") != null }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("dialog"))
        assertNull(startedActivity(activity))
    }

    @Test
    fun aStoredTokenGoesStraightHomeAndARefusedOneIsDropped() {
        registerUser("ann@example.com")
        // logIn is relied on to leave a token in MySharedPrefs, so this launch should go straight
        // home.
        logIn("ann@example.com")
        val home = launch()
        waitFor { startedActivity(home) != null }
        assertEquals(HomeActivity::class.java.name, startedActivity(home))

        // A token the server does not know: the next launch is expected to be refused with it and
        // to clear it.
        MySharedPrefs(context).token = "refused"
        val signIn = launch()
        waitFor { MySharedPrefs(context).token == null }
        assertNull(MySharedPrefs(context).token)
        // The sign-in pages then show instead of a spinning progress bar.
        waitFor { signIn.findViewById<EditText>(R.id.email) != null }
        assertNotNull(signIn.findViewById<EditText>(R.id.email))
        assertEquals(View.INVISIBLE, signIn.findViewById<ProgressBar>(R.id.progress_bar).visibility)
    }

    /**
     * Turns the pager to the given page and waits until a fragment of type F has its view, then
     * returns that view so the page's fields can be looked up; reified lets the is-check see F at
     * runtime.
     */
    private inline fun <reified F : Fragment> page(activity: LoginActivity, page: Int): View {
        activity.getmViewPager()!!.currentItem = page
        waitFor { activity.supportFragmentManager.fragments.any { it is F && it.view != null } }
        return activity.supportFragmentManager.fragments.first { it is F }.view!!
    }

    @Test
    fun signUpChecksTheFieldsThenRegistersAndSignsIn() {
        val empty = page<SignupFragment>(launch(), LoginActivity.PAGE_SIGN_UP)
        // With every field empty, create is expected to put this error on the full-name field.
        empty.findViewById<ImageButton>(R.id.create).performClick()
        assertEquals(context.getString(R.string.this_field_can_not_be_empty), empty.findViewById<EditText>(R.id.full_name).error)

        val activity = launch()
        val form = page<SignupFragment>(activity, LoginActivity.PAGE_SIGN_UP)
        form.findViewById<EditText>(R.id.full_name).setText("Ann Marie Lee")
        form.findViewById<EditText>(R.id.email).setText("ann@example.com")
        form.findViewById<EditText>(R.id.password).setText("secret1")
        form.findViewById<ImageButton>(R.id.create).performClick()
        waitFor { startedActivity(activity) != null }
        val home = shadowOf(activity).peekNextStartedActivity()
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertTrue(home.getBooleanExtra("askToEditProfile", false))
        // Signing in with the entered password proves it was registered, and stores the token that
        // the next fresh Backend reads to fetch this new account.
        MySharedPrefs(context).token = Backend(context).login.post(Login("ann@example.com", "secret1")).toBlocking().single().accessToken
        // The three-word full name is expected to split after its first word, leaving the last two
        // words as the last name.
        assertEquals("Marie Lee", Backend(context).account.get().toBlocking().single().lastName)
    }

    @Test
    fun lostPasswordPostsTheResetAndGoesBackToSignIn() {
        registerUser("ann@example.com")
        val activity = launch()
        val form = page<LostPasswordFragment>(activity, LoginActivity.PAGE_LOST_PASSWORD)
        form.findViewById<EditText>(R.id.login).setText("ann@example.com")
        form.findViewById<ImageButton>(R.id.reset).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(context.getString(R.string.check_your_mailbox), ShadowToast.getTextOfLatestToast())
        // After the reset the pager is expected to be back on the sign-in page.
        assertEquals(LoginActivity.PAGE_SIGN_IN, activity.getmViewPager()!!.currentItem)
    }

    @Test
    fun aDemoConfigShowsItsDialogAndTheme() {
        // These fields are added to the app config the server hands out, turning on demo mode and
        // setting a primary colour.
        server.appChanges.add("demo_mode", JsonPrimitive(true))
        server.appChanges.add("primary_color", JsonPrimitive("#00AA00"))
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(context.getString(R.string.demo_mode_message), message.text.toString())
        // The colour is expected as the progress bar's tint; "#00AA00" parses to the opaque ARGB
        // value 0xFF00AA00.
        assertEquals(Color.parseColor("#00AA00"), activity.findViewById<ProgressBar>(R.id.progress_bar).indeterminateTintList!!.defaultColor)
    }

    /** A device whose Play services are up to date. */
    @Implements(GooglePlayServicesUtilLight::class)
    class PlayServicesPresent {
        companion object {
            @JvmStatic @Implementation
            fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
        }
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun signingInRegistersTheDeviceForPush() {
        registerUser("ann@example.com")
        signIn(launch(), "secret")
        // Fetches the device list on every call, authorised with whatever token is stored at that
        // moment.
        val devices = { URL(server.url() + "/api/v1/device").openConnection()
                .apply { setRequestProperty("Authorization", "Bearer " + MySharedPrefs(context).token) }
                .getInputStream().reader().readText() }
        // The && keeps devices() from running before sign-in has stored the token it sends; the
        // wait ends once the fixed string checked below is listed.
        waitFor { MySharedPrefs(context).token != null && devices().contains("a1b2c3d4e5f60718") }
        assertTrue(devices().contains("\"registration_id\":\""))
        assertTrue(devices().contains("a1b2c3d4e5f60718"))
    }

    @Test
    fun withoutAConfigTheNoNetworkMessageShows() {
        // Stopping the server first makes the activity's config request fail.
        server.stop()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val message = activity.findViewById<View>(R.id.no_network_message)
        waitFor { message.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, message.visibility)
        assertNull(activity.getmViewPager()!!.adapter)
    }

    @Test
    fun aLaunchLinkNamingAnotherConfigWipesTheSettingsAndAsksForIt() {
        MySharedPrefs(context).token = "kept"
        // A view link whose path names another config is expected to wipe the stored settings,
        // including the token set above.
        val link = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("http://localhost/uother"))
        val activity = Robolectric.buildActivity(LoginActivity::class.java, link).setup().get()
        val message = activity.findViewById<View>(R.id.no_network_message)
        waitFor { message.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, message.visibility)
        assertNull(MySharedPrefs(context).token)
    }
}
