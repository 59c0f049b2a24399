package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.v4.app.NotificationCompat
import io.dravitra.u470584465854a929095.activities.ConversationActivity
import io.dravitra.u470584465854a929095.activities.EditProfileActivity
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.FeedActivity
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.activities.RideShareActivity
import io.dravitra.u470584465854a929095.activities.RideSharePointOfInterestActivity
import io.dravitra.u470584465854a929095.activities.RideShareSettingsActivity
import io.dravitra.u470584465854a929095.rest.models.Conversation
import io.dravitra.u470584465854a929095.rest.models.ConversationMessage
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Feature
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import android.os.Bundle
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
    private fun signIn(email: String = "ann@example.com", firstName: String = "Ann"): User =
            registerUser(email, firstName).also { logIn(email) }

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

    @Test
    fun typingACityNameSuggestsThatPlace() {
        signIn()
        // the server's gazetteer knows the city
        (java.net.URL("http://localhost:${server.port()}/api/v1/place").openConnection(java.net.Proxy.NO_PROXY) as java.net.HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer ${MySharedPrefs(context).token}")
            setRequestProperty("Content-Type", "application/json")
            outputStream.write("""{"city":"Grenoble","country":"France","complete_city_address":"Grenoble, France","location":{"latitude":45.19,"longitude":5.72}}""".toByteArray())
            assertEquals(200, responseCode)
        }
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        activity.findViewById<FloatingSearchView>(R.id.floating_search_view).setSearchFocused(true)
        val suggestions = activity.findViewById<View>(R.id.suggestions_list)
        activity.findViewById<EditText>(R.id.search_bar_text).setText("greno")
        waitFor { layOut(activity); texts(suggestions).contains("Grenoble, France") }
        assertEquals(listOf("Grenoble, France"), texts(suggestions))
    }

    @Test
    fun eachSettingsItemOpensWhatItSaysAndRideShareNeedsItsFeature() {
        signIn()
        val app = Backend(context).appConfig.getDefault().toBlocking().single()
        AppPersistence(context).save(app)
        // A mail app is installed, so the contact item has somewhere to go.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "mail.Compose" } })
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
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
        val mail = open("contact").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("contact@localhost"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val share = open("share_app").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"Riders\""))
        assertEquals("3.1.3", activity.findPreference("version").summary)
        clickPreference(activity, "eula")
        val eula = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertTrue(eula.isShowing)
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.eulaURL, MySharedPrefs(context).eulaURL)

        AppPersistence(context).save(app.apply { features = setOf(Feature.RIDE) })
        val withoutRideShare = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertNull(withoutRideShare.findPreference("rideshare_settings"))
    }

    @Test
    fun eachKindOfLinkOpensItsScreen() {
        signIn()
        fun open(path: String): Intent {
            val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)
                    .putExtra(HomeActivity.DATA_STRING, "https://localhost$path")).setup().get()
            var intent: Intent? = null
            waitFor { intent = shadowOf(home).nextStartedActivity; intent != null }
            return intent!!
        }
        fun assertOpens(path: String, screen: Class<*>, check: (Bundle?) -> Unit = {}) {
            val intent = open(path)
            assertEquals(path, screen.name, intent.component?.className)
            check(intent.extras)
        }
        assertOpens("/feed/12", FeedActivity::class.java) { assertEquals(12L, it!!.getLong(FeedActivity.ID)) }
        assertOpens("/group/5/feed/42", FeedActivity::class.java) { assertEquals(42L, it!!.getLong(FeedActivity.ID)) }
        assertOpens("/group/5", GroupActivity::class.java) { assertEquals(5L, it!!.getLong(GroupActivity.ID)) }
        assertOpens("/event/7", EventActivity::class.java) { assertEquals(7L, it!!.getLong(EventActivity.ID)) }
        assertOpens("/ride/8", RideActivity::class.java) { assertEquals(8L, it!!.getLong(RideActivity.ID)) }
        assertOpens("/rideshare/a1b2-5-9", RideShareActivity::class.java) { assertEquals("a1b2-5-9", it!!.getString(RideShareActivity.ID)) }
        assertOpens("/poi/p1", RideSharePointOfInterestActivity::class.java) { assertEquals("p1", it!!.getString(RideSharePointOfInterestActivity.ID)) }
        assertOpens("/messenger/3", ConversationActivity::class.java) { assertEquals(3L, it!!.getLong(ConversationActivity.ID)) }
        assertOpens("/notifications", NotificationActivity::class.java)
        assertOpens("/search/ride", SearchActivity::class.java) { assertEquals("ride", it!!.getString(SearchActivity.SEARCH)) }
    }

    @Test
    fun eventMessageOfferFriendAndSummaryPushesPostTheirNotifications() {
        val ann = signIn()
        val annToken = MySharedPrefs(context).token
        val bob = signIn("bob@example.com", "Bob")
        val event = Backend(context).event.post(Event().apply {
            name = "Sunday ride"
            description = "d"
            location = Location(45.76, 4.83)
            startDate = Date(System.currentTimeMillis() + 86400000L)
            endDate = Date(System.currentTimeMillis() + 2 * 86400000L)
            maxSeats = 10
        }).toBlocking().single()
        val conversation = Backend(context).conversation.post(Conversation("Ann, Bob", listOf(ann, bob))).toBlocking().single()
        Backend(context).conversationMessage.post(conversation.id, ConversationMessage("hello")).toBlocking().single()
        Backend(context).userFriend.post(ann.id).toBlocking().single()
        MySharedPrefs(context).token = annToken

        val service = Robolectric.buildService(NotificationIntentService::class.java).create().get()
        val handle = NotificationIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun push(vararg extras: Pair<String, String>): android.app.Notification {
            val before = notifications.allNotifications.toSet()
            handle.invoke(service, Intent("com.google.android.c2dm.intent.RECEIVE").apply { extras.forEach { putExtra(it.first, it.second) } })
            waitFor { (notifications.allNotifications - before).isNotEmpty() }
            return (notifications.allNotifications - before).single()
        }
        fun opens(posted: android.app.Notification) = shadowOf(posted.contentIntent).savedIntents.last()

        val eventPosted = push("type" to "NEW_EVENT", "title" to "Sunday ride", "description" to "Meet at 9",
                "url" to "http://localhost:8080/event/${event.id}")
        assertEquals("Sunday ride", shadowOf(eventPosted).contentTitle)
        assertEquals("Meet at 9", shadowOf(eventPosted).contentText)
        assertEquals(EventActivity::class.java.name, opens(eventPosted).component?.className)
        assertEquals(event.id, opens(eventPosted).getLongExtra("id", 0))

        val messagePosted = push("type" to "CONVERSATION_MESSAGE", "url" to "http://localhost:8080/conversation/${conversation.id}")
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(messagePosted)!!
        assertEquals(listOf("hello"), style.messages.map { it.text.toString() })
        assertEquals(ConversationActivity::class.java.name, opens(messagePosted).component?.className)

        val offerPosted = push("type" to "OFFER", "title" to "Half price", "description" to "Tyres this week")
        assertEquals("Half price", shadowOf(offerPosted).contentTitle)
        assertEquals("Tyres this week", shadowOf(offerPosted).contentText)
        assertEquals(NotificationActivity::class.java.name, opens(offerPosted).component?.className)

        val friendPosted = push("type" to "FRIEND", "url" to "http://localhost:8080/user/${bob.id}")
        assertEquals(context.getString(R.string.new_friend), shadowOf(friendPosted).contentTitle)
        assertEquals("Bob " + context.getString(R.string.is_now_your_friend), shadowOf(friendPosted).contentText)
        assertEquals(bob.id, opens(friendPosted).getLongExtra(UserActivity.ID, 0))

        val summary = push("type" to "NOTIFICATION")
        assertEquals("1 " + context.getString(R.string.notification), shadowOf(summary).contentTitle)
        assertEquals("Bob, ", shadowOf(summary).contentText)
        assertEquals(NotificationActivity::class.java.name, opens(summary).component?.className)
    }

    @Test
    fun aWallSearchLooksInThatWallOnlyAndAHashtagSearchFindsTheTaggedTexts() {
        signIn()
        val group = Backend(context).group.post(Group().apply { name = "Riders"; description = "d" }).toBlocking().single()
        Backend(context).groupWallMessage.post(group.id, TextWallMessage().apply { message = "ride on the group wall" }).toBlocking().single()
        Backend(context).status.post(Status("ride out on #roadtrips")).toBlocking().single()
        Backend(context).status.post(Status("roadtrips with no tag")).toBlocking().single()
        fun search(text: String, extras: Intent.() -> Unit = {}): Activity {
            val activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(context, SearchActivity::class.java)
                    .putExtra(SearchActivity.SEARCH, text).apply(extras)).setup().get()
            waitFor { layOut(activity); texts(activity.window.decorView).any { it.contains("ride ") } }
            return activity
        }
        val onWall = search("ride") { putExtra(SearchActivity.SEARCH_FROM_ID, group.id).putExtra(SearchActivity.SEARCH_FROM_TYPE, "Group") }
        val wallShown = texts(onWall.window.decorView)
        assertTrue(wallShown.any { it.contains("ride on the group wall") })
        assertFalse(wallShown.any { it.contains("roadtrips") })
        assertEquals(View.GONE, onWall.findViewById<TabLayout>(R.id.tab_layout).visibility)

        val tagged = texts(search("#roadtrips").window.decorView)
        assertTrue(tagged.any { it.contains("ride out on #roadtrips") })
        assertFalse(tagged.any { it.contains("no tag") || it.contains("group wall") })
    }
}
