package io.dravitra.u470584465854a929095.activities

import android.app.Application
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.TestServer
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()

    /** Lets the io threads answer and the main looper run what they post, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun register() {
        Backend(context).register.post(User().apply {
            email = "ann@example.com"
            password = "secret"
        }).toBlocking().single()
    }

    private fun signIn(activity: LoginActivity, password: String) {
        activity.findViewById<EditText>(R.id.email).setText("ann@example.com")
        activity.findViewById<EditText>(R.id.password).apply { setText(password) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    private fun startedActivity(activity: LoginActivity) = shadowOf(activity).peekNextStartedActivity()?.component?.className

    private fun launch(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { activity.findViewById<EditText>(R.id.email) != null || startedActivity(activity) != null }
        return activity
    }

    @Test
    fun signInWithEmailAndPasswordOpensHome() {
        register()
        val activity = launch()
        signIn(activity, "secret")
        waitFor { startedActivity(activity) != null }
        assertEquals(HomeActivity::class.java.name, startedActivity(activity))
        assertNotNull(MySharedPrefs(context).token)
    }

    @Test
    fun aWrongPasswordShowsItsToastAndTheThirdAsksForHelp() {
        register()
        val activity = launch()
        signIn(activity, "guess")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(context.getString(R.string.your_login_or_password_is_wrong_try_again), ShadowToast.getTextOfLatestToast())
        signIn(activity, "guess")
        signIn(activity, "guess")
        waitFor { activity.supportFragmentManager.findFragmentByTag("dialog") != null }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("dialog"))
        assertNull(startedActivity(activity))
    }

    @Test
    fun aStoredTokenGoesStraightHomeAndARefusedOneIsDropped() {
        register()
        MySharedPrefs(context).token = Backend(context).login.post(Login("ann@example.com", "secret")).toBlocking().single().accessToken
        val home = launch()
        waitFor { startedActivity(home) != null }
        assertEquals(HomeActivity::class.java.name, startedActivity(home))

        MySharedPrefs(context).token = "refused"
        launch()
        waitFor { MySharedPrefs(context).token == null }
        assertNull(MySharedPrefs(context).token)
    }
}
