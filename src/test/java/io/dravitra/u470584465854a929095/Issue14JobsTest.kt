package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceActivity
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.arlib.floatingsearchview.FloatingSearchView
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.LoginActivity
import io.dravitra.u470584465854a929095.activities.NotificationActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.activities.NotificationSettingsActivity
import io.dravitra.u470584465854a929095.activities.SettingsActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Device
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.Status
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.services.NotificationIntentService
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
class Issue14JobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()


    /** Registers and signs in [email] as the app does; the token is stored for the screens. */
    private fun signIn(email: String = "ann@example.com", firstName: String = "Ann"): User {
        val user = Backend(context).register.post(User().apply {
            this.email = email
            password = "secret"
            this.firstName = firstName
        }).toBlocking().single()
        MySharedPrefs(context).token = Backend(context).login.post(Login(email, "secret")).toBlocking().single().accessToken
        return user
    }

    private fun started(activity: Activity) = shadowOf(activity).peekNextStartedActivity()

    /** Clicks the preference with [key] in the list, as a tap on its row does. */
    private fun clickPreference(activity: PreferenceActivity, key: String) {
        val list = activity.listView
        val adapter = list.adapter
        val position = (0 until adapter.count).first { (adapter.getItem(it) as? android.preference.Preference)?.key == key }
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position))
    }

    @Test
    fun notificationSettingsKeepTheSwitchesAndSendThemOnLeaving() {
        signIn()
        val controller = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        clickPreference(controller.get(), "notifications_sound")
        assertFalse(MySharedPrefs(context).isNotificationsSoundEnabled)
        controller.pause().stop().destroy()
        val backend = Backend(context)
        var sound: Boolean? = null
        waitFor {
            sound = backend.account.get().toBlocking().single().userSettings?.notification?.isNotificationsSoundEnabled
            sound != null
        }
        assertEquals(false, sound)
    }

    @Test
    fun settingsLogOutDropsTheDeviceAndTokenAndShowsSignIn() {
        signIn()
        val token = MySharedPrefs(context).token
        Backend(context).device.post(Device("registration", DeviceId.get(context))).toBlocking().single()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        clickPreference(activity, "logout")
        assertNull(MySharedPrefs(context).token)
        assertEquals(LoginActivity::class.java.name, started(activity)?.component?.className)
        assertTrue(activity.isFinishing)
        // The server session ends once the device is dropped: the old token is refused.
        MySharedPrefs(context).token = token
        val backend = Backend(context)
        var refused = false
        waitFor {
            refused = backend.account.get().toBlocking().toIterable().runCatching { first() }.isFailure
            refused
        }
        assertTrue(refused)
    }

    @Test
    fun aUserLinkOpensTheUserScreen() {
        val bob = signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)
                .putExtra(HomeActivity.DATA_STRING, "https://localhost/user/${bob.id}")).setup().get()
        waitFor { started(home) != null }
        val intent = started(home)!!
        assertEquals(UserActivity::class.java.name, intent.component?.className)
        assertEquals(bob.id, intent.getLongExtra(UserActivity.ID, 0))
    }

    @Test
    fun aFriendRequestPushIsHandedToTheServiceWhichPostsItsNotification() {
        val bob = signIn("bob@example.com", "Bob")
        signIn()
        val push = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.packageName)
                .putExtra("type", "FRIEND_REQUEST").putExtra("url", "http://localhost:8080/user/${bob.id}")
        context.sendBroadcast(push)
        shadowOf(Looper.getMainLooper()).idle()
        val job = context.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(NotificationIntentService::class.java.name, job.service.className)
        // The job runs the service's work with the message as the receiver got it.
        val service = Robolectric.buildService(NotificationIntentService::class.java).create().get()
        NotificationIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, push)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals(context.getString(R.string.friend_request), posted.contentTitle)
        assertEquals("Bob " + context.getString(R.string.wants_to_add_you_as_friend), posted.contentText.toString())
    }

    /** Lays the screen out at a phone's size, so lists make their rows. */
    private fun layOut(activity: Activity) {
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 480, 800)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aNotificationIsListedAndATapAcksItAndOpensItsScreen() {
        signIn()
        val annToken = MySharedPrefs(context).token
        val ann = Backend(context).account.get().toBlocking().single()
        val bob = signIn("bob@example.com", "Bob")
        Backend(context).userFriend.post(ann.id).toBlocking().single()
        MySharedPrefs(context).token = annToken
        AppPersistence(context).save(Backend(context).appConfig.getDefault().toBlocking().single())
        Backend(context).notificationUnreadConsume.list().toBlocking().single()

        val activity = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { layOut(activity); list.childCount > 0 }
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(texts(list).contains("Bob"))
        list.getChildAt(0).findViewById<View>(R.id.relative_layout).performClick()
        val intent = started(activity)!!
        assertEquals(UserActivity::class.java.name, intent.component?.className)
        assertEquals(bob.id, intent.getLongExtra(UserActivity.ID, 0))
    }

    @Test
    fun aTextSearchShowsTheMatchingFeedAndTheResultTabs() {
        signIn()
        Backend(context).status.post(Status("first ride of the year")).toBlocking().single()
        Backend(context).status.post(Status("coffee stop")).toBlocking().single()
        val activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(context, SearchActivity::class.java)
                .putExtra(SearchActivity.SEARCH, "ride")).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        waitFor { layOut(activity); tabs.tabCount > 0 && texts(activity.window.decorView).any { it.contains("first ride") } }
        assertEquals(5, tabs.tabCount)
        val shown = texts(activity.window.decorView)
        assertTrue(shown.any { it.contains("first ride of the year") })
        assertFalse(shown.any { it.contains("coffee") })
        assertEquals("ride", MySharedPrefs(context).searchHistory.first().let { SearchActivity.SearchHistory.fromString(it)[0] })
    }

    @Test
    fun typingSuggestsUsersAndHashtagsAndAnEmptyBarTheHistory() {
        signIn("bob@example.com", "Bob")
        signIn()
        Backend(context).status.post(Status("out on #roadtrips")).toBlocking().single()
        MySharedPrefs(context).searchHistory = arrayOf("coffee")
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        activity.findViewById<FloatingSearchView>(R.id.floating_search_view).setSearchFocused(true)
        val bar = activity.findViewById<EditText>(R.id.search_bar_text)
        val suggestions = activity.findViewById<View>(R.id.suggestions_list)
        bar.setText("#road")
        waitFor { layOut(activity); texts(suggestions).contains("#roadtrips") }
        assertTrue(texts(suggestions).contains("#roadtrips"))
        bar.setText("bo")
        waitFor { layOut(activity); texts(suggestions).contains("Bob") }
        assertTrue(texts(suggestions).contains("Bob"))
        bar.setText("")
        waitFor { layOut(activity); texts(suggestions) == listOf("coffee") }
        assertEquals(listOf("coffee"), texts(suggestions))
    }
}
