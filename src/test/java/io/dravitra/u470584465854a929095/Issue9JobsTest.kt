package io.dravitra.u470584465854a929095

import android.app.Application
import android.os.Looper
import android.widget.ListView
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import io.dravitra.u470584465854a929095.activities.EditProfileActivity
import io.dravitra.u470584465854a929095.activities.FriendRequestActivity
import io.dravitra.u470584465854a929095.activities.LoginActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.User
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Issue9JobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()


    private fun register(email: String, name: String): User = Backend(context).register.post(User().apply {
        this.email = email
        password = "secret"
        firstName = name
    }).toBlocking().single()

    /** Signs in as [email]; a Backend made after this call carries that user's token. */
    private fun signIn(email: String): Backend {
        MySharedPrefs(context).token = Backend(context).login.post(Login(email, "secret")).toBlocking().single().accessToken
        return Backend(context)
    }

    @Test
    fun anIncomingFriendRequestIsListedAndAcceptingMakesFriends() {
        val ann = register("ann@example.com", "Ann")
        val bob = register("bob@example.com", "Bob")
        signIn("bob@example.com").userFriend.post(ann.id).toBlocking().single()
        val asAnn = signIn("ann@example.com")
        val activity = Robolectric.buildActivity(FriendRequestActivity::class.java).setup().get()
        val list = { activity.findViewById<ListView>(R.id.list_view) }
        waitFor { list()?.adapter?.count == 1 }
        assertEquals(1, list()!!.adapter.count)
        list()!!.measure(0, 0); list()!!.layout(0, 0, 480, 800)
        list()!!.getChildAt(0).findViewById<android.view.View>(R.id.accept).performClick()
        waitFor { asAnn.userFriend.list(ann.id, 0).toBlocking().single().isNotEmpty() }
        assertEquals(listOf(bob.id), asAnn.userFriend.list(ann.id, 0).toBlocking().single().map { it.id })
        assertEquals(0, list()!!.adapter.count)
    }

    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun editProfile(): EditProfileActivity {
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        waitFor { "${activity.findViewById<EditText>(R.id.first_name)?.text}" == "Ann" }
        return activity
    }

    @Test
    fun editingMyProfileRefusesAnEmptyNameAndSavesTheForm() {
        register("ann@example.com", "Ann")
        val asAnn = signIn("ann@example.com")
        val activity = editProfile()
        assertEquals("ann@example.com", "${activity.findViewById<EditText>(R.id.email)?.text}")
        activity.findViewById<EditText>(R.id.first_name).setText("")
        activity.findViewById<EditText>(R.id.last_name).setText("Lee")
        activity.findViewById<ImageButton>(R.id.update).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.first_name).error)
        activity.findViewById<EditText>(R.id.first_name).setText("Annie")
        activity.findViewById<ImageButton>(R.id.update).performClick()
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals("Annie", asAnn.account.get().toBlocking().single().firstName)
        assertEquals("Annie", AccountPersistence(context).find().firstName)
    }

    @Test
    fun deletingMyAccountChecksThePasswordAndShowsSignIn() {
        register("ann@example.com", "Ann")
        signIn("ann@example.com")
        val activity = editProfile()
        activity.findViewById<Button>(R.id.delete_my_account).performClick()
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("secret")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).peekNextStartedActivity()?.component?.className)
        assertNull(MySharedPrefs(context).token)
        assertTrue(runCatching { Backend(context).login.post(Login("ann@example.com", "secret")).toBlocking().single() }.isFailure)
    }

    @Test
    fun anotherUsersProfileSendsAFriendRequestFromItsMenu() {
        register("ann@example.com", "Ann")
        val bob = register("bob@example.com", "Bob")
        signIn("ann@example.com")
        val intent = Intent(context, UserActivity::class.java).putExtra(UserActivity.ID, bob.id!!)
        val activity = Robolectric.buildActivity(UserActivity::class.java, intent).setup().get()
        val item = { find(activity.window.decorView, Toolbar::class.java)?.menu?.findItem(R.id.add_a_friend) }
        waitFor { activity.user != null && item() != null }
        assertEquals(2, activity.mViewPager?.adapter?.count)
        find(activity.window.decorView, Toolbar::class.java)!!.menu.performIdentifierAction(R.id.add_a_friend, 0)
        val asBob = signIn("bob@example.com")
        waitFor { asBob.friendRequest.list().toBlocking().single().incoming.isNotEmpty() }
        assertEquals(listOf("Ann"), asBob.friendRequest.list().toBlocking().single().incoming.map { it.firstName })
    }
}
