/*
 * Drives the push-notification path under Robolectric against a TestServer that is started for
 * each test and stopped after it. Each test first creates accounts and data through Backend,
 * moving MySharedPrefs.token between accounts to choose which one the app acts as. It then either
 * broadcasts a push intent, calls the service's onHandleWork by reflection, or opens the
 * notification list screen. Finally it reads what the shadow NotificationManager holds, or which
 * screen a tap starts. Results show up asynchronously, so conditions are handed to waitFor rather
 * than asserted at once.
 */
package io.dravitra.u470584465854a929095

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.support.v4.app.NotificationCompat
import io.dravitra.u470584465854a929095.activities.ConversationActivity
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.rest.models.Conversation
import io.dravitra.u470584465854a929095.rest.models.ConversationMessage
import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import io.dravitra.u470584465854a929095.activities.NotificationActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.services.NotificationIntentService
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * The Robolectric application from which every Backend, MySharedPrefs and system-service
     * lookup in these tests is built.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()


    @Test
    fun aFriendRequestPushIsHandedToTheServiceWhichPostsItsNotification() {
        // bob is made first; the account from the later call without arguments is the one the app
        // holds when the push arrives, so the push concerns someone else.
        val bob = signInAs("bob@example.com", "Bob")
        signInAs()
        // An explicit broadcast to this package carrying only a type and a url ending in bob's id;
        // the text asserted below names Bob, so the name is resolved from that url, not taken from
        // the extras.
        val push = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.packageName)
                .putExtra("type", "FRIEND_REQUEST").putExtra("url", "http://localhost:8080/user/${bob.id}")
        context.sendBroadcast(push)
        // Idling the main looper delivers the broadcast; by then the receiver must have scheduled
        // exactly one job, and single() fails on zero or several.
        shadowOf(Looper.getMainLooper()).idle()
        val job = context.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(NotificationIntentService::class.java.name, job.service.className)
        // The job runs the service's work with the message as the receiver got it.
        val service = Robolectric.buildService(NotificationIntentService::class.java).create().get()
        // onHandleWork is not public, so it is reached by reflection and given the same intent the
        // receiver got, running the work the scheduled job would run.
        NotificationIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, push)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The post lands after onHandleWork returns, so the test waits for the shadow manager to
        // hold something before taking the single notification.
        waitFor { notifications.allNotifications.isNotEmpty() }
        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals(context.getString(R.string.friend_request), posted.contentTitle)
        assertEquals("Bob " + context.getString(R.string.wants_to_add_you_as_friend), posted.contentText.toString())
    }

    @Test
    fun aNotificationIsListedAndATapAcksItAndOpensItsScreen() {
        signInAs()
        // The token just stored is kept so it can be put back after bob's friend request, which
        // then reaches the first account as a notification.
        val annToken = MySharedPrefs(context).token
        val ann = Backend(context).account.get().toBlocking().single()
        val bob = signInAs("bob@example.com", "Bob")
        Backend(context).userFriend.post(ann.id).toBlocking().single()
        MySharedPrefs(context).token = annToken
        // The screen is opened with the server's default app config already saved locally.
        AppPersistence(context).save(Backend(context).appConfig.getDefault().toBlocking().single())

        // Opening the screen consumes the unread notification, which the list then shows.
        val activity = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // A local function so each poll looks the RecyclerView up again rather than keeping a view
        // found before it existed.
        fun list() = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // A RecyclerView creates child rows only when laid out, so layOut runs inside every poll;
        // without it childCount stays 0.
        waitFor { layOut(activity); (list()?.childCount ?: 0) > 0 }
        val list = list()
        assertTrue(list.isShown)
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(texts(list).contains("Bob"))
        list.getChildAt(0).findViewById<View>(R.id.relative_layout).performClick()
        // started returns the intent the click launched; UserActivity must receive bob's id under
        // UserActivity.ID.
        val intent = started(activity)!!
        assertEquals(UserActivity::class.java.name, intent.component?.className)
        assertEquals(bob.id, intent.getLongExtra(UserActivity.ID, 0))
    }

    @Test
    fun eventMessageOfferFriendAndSummaryPushesPostTheirNotifications() {
        // The first account's token is saved, bob then creates the event, the conversation with
        // its one message and a friend request as sender, and the token is restored so each push
        // below is handled for the first account.
        val ann = signInAs()
        val annToken = MySharedPrefs(context).token
        val bob = signInAs("bob@example.com", "Bob")
        val event = postEvent("Sunday ride")
        val conversation = Backend(context).conversation.post(Conversation("Ann, Bob", listOf(ann, bob))).toBlocking().single()
        Backend(context).conversationMessage.post(conversation.id, ConversationMessage("hello")).toBlocking().single()
        Backend(context).userFriend.post(ann.id).toBlocking().single()
        MySharedPrefs(context).token = annToken

        val service = Robolectric.buildService(NotificationIntentService::class.java).create().get()
        val handle = NotificationIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Snapshots the posted notifications, runs one push through onHandleWork and returns the
        // single new one; the set difference keeps earlier posts out, and single() fails if the
        // push posts none or several.
        fun push(vararg extras: Pair<String, String>): android.app.Notification {
            val before = notifications.allNotifications.toSet()
            handle.invoke(service, Intent("com.google.android.c2dm.intent.RECEIVE").apply { extras.forEach { putExtra(it.first, it.second) } })
            waitFor { (notifications.allNotifications - before).isNotEmpty() }
            return (notifications.allNotifications - before).single()
        }
        // The tap target is read from the content PendingIntent's shadow; its last saved intent is
        // the screen a tap would open.
        fun opens(posted: android.app.Notification) = shadowOf(posted.contentIntent).savedIntents.last()

        // NEW_EVENT takes title and description straight from the extras, and the tap opens
        // EventActivity with the event id under "id".
        val eventPosted = push("type" to "NEW_EVENT", "title" to "Sunday ride", "description" to "Meet at 9",
                "url" to "http://localhost:8080/event/${event.id}")
        assertEquals("Sunday ride", shadowOf(eventPosted).contentTitle)
        assertEquals("Meet at 9", shadowOf(eventPosted).contentText)
        assertEquals(EventActivity::class.java.name, opens(eventPosted).component?.className)
        assertEquals(event.id, opens(eventPosted).getLongExtra("id", 0))

        val messagePosted = push("type" to "CONVERSATION_MESSAGE", "url" to "http://localhost:8080/conversation/${conversation.id}")
        // The message is shown in MessagingStyle, carrying the one "hello" sent earlier.
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(messagePosted)!!
        assertEquals(listOf("hello"), style.messages.map { it.text.toString() })
        assertEquals(ConversationActivity::class.java.name, opens(messagePosted).component?.className)
        // A screen open on another conversation leaves this one's message to the tray.
        val other = Backend(context).conversation.post(Conversation("Ann and Bob again", listOf(ann, bob))).toBlocking().single()
        // Only setup runs, so this screen stays open on the other conversation while the next push
        // arrives.
        Robolectric.buildActivity(ConversationActivity::class.java, Intent(context, ConversationActivity::class.java).putExtra(ConversationActivity.ID, other.id)).setup()
        val postedWhileElsewhere = push("type" to "CONVERSATION_MESSAGE", "url" to "http://localhost:8080/conversation/${conversation.id}")
        assertEquals(listOf("hello"), NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(postedWhileElsewhere)!!.messages.map { it.text.toString() })

        // An OFFER has no url; its tap opens NotificationActivity.
        val offerPosted = push("type" to "OFFER", "title" to "Half price", "description" to "Tyres this week")
        assertEquals("Half price", shadowOf(offerPosted).contentTitle)
        assertEquals("Tyres this week", shadowOf(offerPosted).contentText)
        assertEquals(NotificationActivity::class.java.name, opens(offerPosted).component?.className)
        val album = Backend(context).photoAlbum.post(PhotoAlbum("Offers")).toBlocking().single()
        postPhoto(Backend(context), "Offers")
        val picture = Backend(context).photoAlbum[album.id].toBlocking().single().photos.single()
        // With image_url set to an uploaded photo's url, the offer carries a big picture under
        // EXTRA_PICTURE.
        val picturedOffer = push("type" to "OFFER", "title" to "Half price", "image_url" to picture.url!!)
        assertTrue(picturedOffer.extras.containsKey(NotificationCompat.EXTRA_PICTURE))

        val friendPosted = push("type" to "FRIEND", "url" to "http://localhost:8080/user/${bob.id}")
        assertEquals(context.getString(R.string.new_friend), shadowOf(friendPosted).contentTitle)
        assertEquals("Bob " + context.getString(R.string.is_now_your_friend), shadowOf(friendPosted).contentText)
        assertEquals(bob.id, opens(friendPosted).getLongExtra(UserActivity.ID, 0))

        // NOTIFICATION carries no extras; the title counts one pending notification and the text
        // lists the sender's name followed by a separator, giving "Bob, ".
        val summary = push("type" to "NOTIFICATION")
        assertEquals("1 " + context.getString(R.string.notification), shadowOf(summary).contentTitle)
        assertEquals("Bob, ", shadowOf(summary).contentText)
        assertEquals(NotificationActivity::class.java.name, opens(summary).component?.className)
    }
}
