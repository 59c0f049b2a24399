/*
 * Robolectric tests that drive the conversation screens end to end. Each test builds users,
 * friendships and conversations through Backend calls, starts activities with real intents and
 * clicks their views and menus. It then checks both what the screen shows and what the backend
 * stores. friends() and conversation() give the usual start: a signed-in user with one friend and
 * a two-member conversation holding one message.
 */
package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import io.dravitra.u470584465854a929095.activities.ConversationActivity
import io.dravitra.u470584465854a929095.activities.ConversationAddPeopleActivity
import io.dravitra.u470584465854a929095.activities.ConversationKickPeopleActivity
import io.dravitra.u470584465854a929095.activities.ConversationListActivity
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.NewConversationActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.fragments.user.OverviewFragment
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Conversation
import io.dravitra.u470584465854a929095.rest.models.ConversationMessage
import io.dravitra.u470584465854a929095.rest.models.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()
    /**
     * Set by friends() or directly by a test; reading one before that throws.
     */
    private lateinit var ann: User
    private lateinit var bob: User

    @After
    fun stop() = server.stop()


    /** Ann and Bob are friends; Ann is signed in. */
    private fun friends(): Backend {
        ann = registerUser("ann@example.com", "Ann")
        bob = registerUser("bob@example.com", "Bob")
        // Friendship is posted from both accounts, the friend's side through its own login.
        logIn("ann@example.com").userFriend.post(bob.id).toBlocking().single()
        logIn("bob@example.com").userFriend.post(ann.id).toBlocking().single()
        // Logging in as the first user last leaves that user signed in for the screens the test
        // starts.
        return logIn("ann@example.com")
    }

    private fun conversation(backend: Backend): Conversation {
        // The creator is the signed-in user, and one message follows, so a freshly opened
        // conversation lists exactly one row.
        val conversation = backend.conversation.post(Conversation("Ann, Bob", listOf(ann, bob))).toBlocking().single()
        backend.conversationMessage.post(conversation.id, ConversationMessage("hello")).toBlocking().single()
        return conversation
    }

    /**
     * Returns member ids as a set, so order does not matter; null members fail the test.
     */
    private fun members(backend: Backend, id: Long?) = backend.conversation.get(id).toBlocking().single().members!!.map { it.id }.toSet()

    private fun messages(backend: Backend, id: Long?) = backend.conversationMessage.list(id, 0, 20).toBlocking().single().map { it.message }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Returns 0 while the list or its adapter is missing, so conditions can be checked before the
     * screen has loaded.
     */
    private fun listCount(activity: Activity) = activity.findViewById<ListView>(R.id.list_view)?.adapter?.count ?: 0

    /** Taps the row at [position] the way a user would, on its layout. */
    private fun tapRow(activity: Activity, position: Int) {
        val list = activity.findViewById<ListView>(R.id.list_view)
        // A fresh row view is built and its linear_layout clicked, so the listener the adapter put
        // on the row runs, not the ListView's item click.
        list.adapter.getView(position, null, list).findViewById<View>(R.id.linear_layout).performClick()
    }

    private fun dialogView(activity: ConversationActivity): View {
        val fragment = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        // A dialog whose content is set on the Dialog has no fragment view, but its window's decor
        // view still holds the content for findViewById.
        return fragment.view ?: fragment.dialog!!.window!!.decorView
    }

    @Test
    fun theFeedMenuListsTheConversationsAndATapOpensOne() {
        val backend = friends()
        val conversation = conversation(backend)
        val home = launch(HomeActivity::class.java, Intent(context, HomeActivity::class.java))
        // The feed menu item must start the conversation list.
        shadowOf(home).clickMenuItem(R.id.show_conversations)
        val started = started(home)!!
        assertEquals(ConversationListActivity::class.java.name, started.component!!.className)

        // The list is launched with the very intent the menu started, so its extras are the real
        // ones.
        val activity = launch(ConversationListActivity::class.java, started)
        waitFor { listCount(activity) == 1 }
        val list = activity.findViewById<ListView>(R.id.list_view)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Ann, Bob", row.findViewById<TextView>(android.R.id.text1).text.toString())
        // Here the ListView's own item click is used, unlike in tapRow.
        list.performItemClick(row, 0, 0)
        val opened = started(activity)!!
        assertEquals(ConversationActivity::class.java.name, opened.component!!.className)
        // The opened conversation is identified by the "id" long extra.
        assertEquals(conversation.id, opened.getLongExtra("id", 0))
    }

    @Test
    fun aConversationShowsItsMessagesSendsOneWithAMentionAndRefusesAnEmptyOne() {
        val backend = friends()
        val conversation = conversation(backend)
        val activity = launch(ConversationActivity::class.java, Intent(context, ConversationActivity::class.java).putExtra("id", conversation.id))
        waitFor { listCount(activity) == 1 }
        assertEquals(1, listCount(activity))

        val message = activity.findViewById<EditText>(R.id.message)
        // Sending with an empty field sets an error on it; the later count of two shows that
        // nothing was sent.
        activity.findViewById<View>(R.id.send).performClick()
        assertNotNull(message.error)

        message.setText("see you at nine ")
        // The cursor is put at the end so that the appended "@bob" is the word being typed when
        // the suggestions appear.
        message.setSelection(message.length())
        message.text.append("@bob")
        val mentions = activity.findViewById<RecyclerView>(R.id.mentions_recycler_view)
        waitFor { (mentions.adapter?.itemCount ?: 0) > 0 }
        // The first suggestion's holder is created and bound by hand, then clicked, which runs the
        // adapter's own click handling.
        val suggestion = mentions.adapter!!.createViewHolder(mentions, 0).also { mentions.adapter!!.bindViewHolder(it, 0) }
        suggestion.itemView.performClick()
        activity.findViewById<View>(R.id.send).performClick()
        waitFor { listCount(activity) == 2 }
        assertEquals(2, listCount(activity))
        val list = activity.findViewById<ListView>(R.id.list_view)
        assertEquals("hello", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.message_right).text.toString())
        // Both rows are on the sender's right side, oldest first, and the picked suggestion has
        // replaced "@bob" with the display name.
        assertEquals("see you at nine Bob", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.message_right).text.toString())
        val stored = backend.conversationMessage.list(conversation.id, 0, 20).toBlocking().single()
        // The backend lists newest first, the reverse of the screen.
        assertEquals(listOf("see you at nine Bob", "hello"), stored.map { it.message })
        // The mention is stored as a tag pointing at the friend's id, not only as text.
        assertEquals(bob.id, stored[0].tagEntities!!.userMentionTags!!.single().user.id)
    }

    @Test
    fun theOwnerRenamesSeesParticipantsAndOpensAddAndKickScreens() {
        val backend = friends()
        val conversation = conversation(backend)
        val activity = launch(ConversationActivity::class.java, Intent(context, ConversationActivity::class.java).putExtra("id", conversation.id))
        // The title shows the conversation name once it has loaded.
        waitFor { activity.supportActionBar?.title == "Ann, Bob" }
        // A RoboMenu is filled through onCreateOptionsMenu so that item visibility can be read;
        // the rename and kick items are expected for the conversation's creator.
        val menu = org.robolectric.fakes.RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        waitFor { menu.findItem(R.id.change_conversation_name).isVisible }
        assertTrue(menu.findItem(R.id.kick_someone).isVisible)

        shadowOf(activity).clickMenuItem(R.id.show_participants)
        waitFor { activity.supportFragmentManager.findFragmentByTag("dialog") != null }
        // The participants dialog lists both members.
        assertEquals(2, dialogView(activity).findViewById<ListView>(R.id.list_view).adapter.count)
        (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dismiss()
        // Idling the main looper completes the dismissal, so the next dialog found under the same
        // tag is the new one.
        shadowOf(Looper.getMainLooper()).idle()

        shadowOf(activity).clickMenuItem(R.id.change_conversation_name)
        shadowOf(Looper.getMainLooper()).idle()
        dialogView(activity).findViewById<EditText>(R.id.text).setText("Saturday ride")
        dialogView(activity).findViewById<View>(R.id.submit).performClick()
        // The rename is checked on the backend, not only on screen.
        waitFor { backend.conversation.get(conversation.id).toBlocking().single().name == "Saturday ride" }
        assertEquals("Saturday ride", backend.conversation.get(conversation.id).toBlocking().single().name)

        shadowOf(activity).clickMenuItem(R.id.add_a_friend)
        // nextStartedActivity takes the intent off the queue, so each check sees only its own
        // screen.
        assertEquals(ConversationAddPeopleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.kick_someone)
        assertEquals(ConversationKickPeopleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun quittingAConversationLeavesItToTheOthersAndCloses() {
        val backend = friends()
        val conversation = conversation(backend)
        val activity = launch(ConversationActivity::class.java, Intent(context, ConversationActivity::class.java).putExtra("id", conversation.id))
        waitFor { activity.supportActionBar?.title == "Ann, Bob" }
        shadowOf(activity).clickMenuItem(R.id.quit_conversation)
        shadowOf(Looper.getMainLooper()).idle()
        // The quit is confirmed in the dialog, and the screen finishes at once.
        dialogView(activity).findViewById<View>(R.id.accept).performClick()
        assertTrue(activity.isFinishing)
        waitFor { backend.conversation.list(0, 20).toBlocking().single().isEmpty() }
        assertTrue(backend.conversation.list(0, 20).toBlocking().single().isEmpty())
        // Read through the friend's login: the friend remains, now as the only member.
        assertEquals(setOf(bob.id), members(logIn("bob@example.com"), conversation.id))
    }

    @Test
    fun aMessageFromAFriendsProfileStartsAConversationListedToTheSender() {
        val backend = friends()
        val profile = launch(UserActivity::class.java, Intent(context, UserActivity::class.java).putExtra(UserActivity.ID, bob.id!!))
        // Looked up anew on each call, since the overview fragment and its button appear only
        // after loading.
        val send = { profile.supportFragmentManager.fragments.firstOrNull { it is OverviewFragment }?.view?.findViewById<View>(R.id.send_message) }
        waitFor { send() != null }
        // Earlier starts are cleared, so the next started intent is the button's.
        shadowOf(profile).clearNextStartedActivities()
        send()!!.performClick()
        waitFor { started(profile) != null }
        assertEquals(ConversationActivity::class.java.name, started(profile)!!.component!!.className)
        val id = started(profile)!!.getLongExtra("id", 0)
        // The new conversation has both users as members.
        assertEquals(setOf(ann.id, bob.id), members(backend, id))
        val list = launch(ConversationListActivity::class.java, Intent(context, ConversationListActivity::class.java))
        waitFor { listCount(list) == 1 }
        assertEquals(1, listCount(list))
    }

    @Test
    fun addingAFriendAndKickingHimChangeTheMembers() {
        val backend = friends()
        val conversation = backend.conversation.post(Conversation("Ann", listOf(ann))).toBlocking().single()
        // The conversation read back from the backend is passed, and the cast picks the
        // Serializable form of putExtra.
        val add = launch(ConversationAddPeopleActivity::class.java, Intent(context, ConversationAddPeopleActivity::class.java)
                .putExtra("conversation", backend.conversation.get(conversation.id).toBlocking().single() as Serializable))
        // The only candidate is the one friend not yet a member.
        waitFor { listCount(add) == 1 }
        tapRow(add, 0)
        add.findViewById<View>(R.id.submit).performClick()
        waitFor { members(backend, conversation.id).size == 2 }
        assertEquals(setOf(ann.id, bob.id), members(backend, conversation.id))

        // Built after the add, so the conversation read for the extra holds both members.
        val kick = launch(ConversationKickPeopleActivity::class.java, Intent(context, ConversationKickPeopleActivity::class.java)
                .putExtra("conversation", backend.conversation.get(conversation.id).toBlocking().single() as Serializable))
        waitFor { listCount(kick) == 2 }
        val list = kick.findViewById<ListView>(R.id.list_view)
        // Names are compared as a set, since row order is not asserted.
        assertEquals(setOf("Ann", "Bob"), (0 until 2).map { "${list.adapter.getView(it, null, list).findViewById<TextView>(R.id.full_name).text}" }.toSet())
        // The friend's row is found by the item's id, whatever its position.
        tapRow(kick, (0 until 2).first { (list.adapter.getItem(it) as io.dravitra.client.models.User).id == bob.id })
        kick.findViewById<View>(R.id.submit).performClick()
        waitFor { members(backend, conversation.id).size == 1 }
        assertEquals(setOf(ann.id), members(backend, conversation.id))
    }

    @Test
    fun aNewConversationWithAPickedFriendOpensWithTheMessageToSend() {
        val backend = friends()
        // The message to send is handed to the new conversation screen through its intent rather
        // than sent from here.
        val activity = launch(NewConversationActivity::class.java, Intent(context, NewConversationActivity::class.java)
                .putExtra(NewConversationActivity.MESSAGE_TO_SEND, "join my ride"))
        waitFor { listCount(activity) == 1 }
        tapRow(activity, 0)
        activity.findViewById<View>(R.id.create).performClick()
        waitFor { started(activity) != null }
        val started = started(activity)!!
        assertEquals(ConversationActivity::class.java.name, started.component!!.className)
        assertEquals("join my ride", started.getStringExtra(ConversationActivity.MESSAGE_TO_SEND))
        val id = started.getLongExtra("id", 0)
        assertEquals(setOf(ann.id, bob.id), members(backend, id))

        // The controller is kept so the screen can be rebuilt later.
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, started).setup()
        waitFor { messages(backend, id).isNotEmpty() }
        // Opening the new conversation sends the handed-over message exactly once.
        assertEquals(listOf("join my ride"), messages(backend, id))
        // Turning the phone rebuilds the screen; the message is not sent a second time.
        screen.recreate()
        waitFor { screen.get().supportActionBar?.subtitle != null }
        // Twenty pauses of 50 ms give background work about a second in which a second send would
        // show.
        repeat(20) { waitFor { true }; Thread.sleep(50) }
        assertEquals(listOf("join my ride"), messages(backend, id))
    }

    @Test
    fun withoutFriendsANewConversationSaysSoInsteadOfSpinning() {
        // The signed-in user here has no friends.
        signInAs()
        val activity = launch(NewConversationActivity::class.java, Intent(context, NewConversationActivity::class.java))
        val empty = activity.findViewById<TextView>(R.id.empty_content)
        val spinner = activity.findViewById<View>(R.id.progress_bar)
        waitFor { spinner.visibility == View.GONE }
        assertEquals(View.GONE, spinner.visibility)
        // The empty text explains why, and the spinner is gone.
        assertEquals(context.getString(R.string.no_friends), empty.text.toString())
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun aSearchAmongFriendsListsEachMatchOnce() {
        ann = registerUser("ann@example.com", "Ann")
        // Two friends, each friendship posted from both sides.
        for (name in listOf("Amara", "Klaus")) {
            val friend = registerUser("${name.toLowerCase()}@example.com", name)
            logIn("ann@example.com").userFriend.post(friend.id).toBlocking().single()
            logIn("${name.toLowerCase()}@example.com").userFriend.post(ann.id).toBlocking().single()
        }
        logIn("ann@example.com")
        val activity = launch(NewConversationActivity::class.java, Intent(context, NewConversationActivity::class.java))
        waitFor { listCount(activity) == 2 }
        // Filtering by a full name leaves one of the two.
        activity.findViewById<EditText>(R.id.filter).setText("Klaus")
        waitFor { listCount(activity) == 1 }
        // The list, shorter now, asks for no page it already had.
        repeat(20) { waitFor { true }; Thread.sleep(50) }
        val list = activity.findViewById<ListView>(R.id.list_view)
        // Compares the exact list, so a match shown twice would fail.
        assertEquals(listOf("Klaus"), (0 until listCount(activity)).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.full_name).text.toString() })
    }

    @Test
    fun aPickedAndCroppedPhotoIsSentAsAMessageAndShows() {
        val backend = friends()
        val conversation = conversation(backend)
        val activity = launch(ConversationActivity::class.java, Intent(context, ConversationActivity::class.java).putExtra("id", conversation.id))
        waitFor { listCount(activity) == 1 }

        // Pick a picture, then crop it, as the chooser and the crop screen answer.
        activity.findViewById<View>(R.id.send_photo).performClick()
        // The bytes given here are checked later against the stored photo's download.
        pickAndCrop(activity, byteArrayOf(5, 6, 7, 8))
        // Idling lets the title dialog appear before its fields are filled.
        shadowOf(Looper.getMainLooper()).idle()
        dialogView(activity).findViewById<EditText>(R.id.photo_title).setText("my bike")
        dialogView(activity).findViewById<View>(R.id.submit).performClick()

        waitFor { listCount(activity) == 2 }
        val stored = backend.conversationMessage.list(conversation.id, 0, 20).toBlocking().single()
        // The photo title is stored as the message text, newest first.
        assertEquals(listOf("my bike", "hello"), stored.map { it.message })
        val url = stored[0].photo?.highURL
        assertNotNull(url)
        // The photo at highURL has exactly the bytes that were picked and cropped.
        assertEquals(listOf<Byte>(5, 6, 7, 8), java.net.URL(url).readBytes().toList())
        val list = activity.findViewById<ListView>(R.id.list_view)
        // Row 1 is the new photo message, since the screen lists oldest first.
        val row = list.adapter.getView(1, null, list)
        assertEquals("my bike", row.findViewById<TextView>(R.id.message_right).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.image_right).visibility)
    }

    @Test
    fun scrollingToTheTopLoadsTheOlderPagesAboveOnceEach() {
        val backend = friends()
        val conversation = backend.conversation.post(Conversation("Ann, Bob", listOf(ann, bob))).toBlocking().single()
        val post = { text: String -> backend.conversationMessage.post(conversation.id, ConversationMessage(text)).toBlocking().single() }
        (1..25).forEach { post("m$it") }
        // Only created, not started, so the first page loads before the screen shows.
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, Intent(context, ConversationActivity::class.java).putExtra("id", conversation.id)).create()
        // A page holds 20 of the 25 messages.
        waitFor { listCount(screen.get()) == 20 }
        // A message arrives before the screen shows; showing it reloads the latest page.
        post("m26")
        // Finishing the lifecycle makes the screen show, which reloads the latest page.
        screen.start().postCreate(null).resume()
        val list = screen.get().findViewById<ListView>(R.id.list_view)
        val shown = { (0 until listCount(screen.get())).map { (list.adapter.getItem(it) as ConversationMessage).message } }
        waitFor { shown().lastOrNull() == "m26" }
        // The latest page is m7 to m26, twenty messages.
        assertEquals((7..26).map { "m$it" }, shown())
        // Made visible before scrolling, so the list is attached to a window.
        screen.visible()

        // Selecting row 0 scrolls to the top, which loads the older page above.
        list.setSelection(0)
        waitFor { listCount(screen.get()) > 20 }
        // All 26 appear in order, each once; a page loaded twice would break the equality.
        assertEquals((1..26).map { "m$it" }, shown())

        // Coming back reloads the latest page; scrolling up again loads the older one once.
        screen.pause().resume()
        // The reload after resume cuts the list back to the latest 20.
        waitFor { listCount(screen.get()) == 20 }
        list.setSelection(0)
        waitFor { listCount(screen.get()) > 20 }
        // The same full list appears again, so the older page was added only once.
        assertEquals((1..26).map { "m$it" }, shown())
    }
}
