package io.dravitra.u470584465854a929095

import android.app.Application
import android.os.Looper
import android.widget.ListView
import io.dravitra.u470584465854a929095.activities.FriendRequestActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Issue9JobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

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
}
