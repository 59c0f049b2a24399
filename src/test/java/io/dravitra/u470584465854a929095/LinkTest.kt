package io.dravitra.u470584465854a929095

import android.app.Application
import android.content.Intent
import io.dravitra.u470584465854a929095.activities.ConversationActivity
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.FeedActivity
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.activities.RideShareActivity
import io.dravitra.u470584465854a929095.activities.RideSharePointOfInterestActivity
import android.os.Bundle
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.NotificationActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()


    @Test
    fun aUserLinkOpensTheUserScreen() {
        val bob = signInAs()
        // setup() runs the activity through create, start and resume, but the started intent can
        // still arrive after it returns, so the test waits for it.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)
                .putExtra(HomeActivity.DATA_STRING, "https://localhost/user/${bob.id}")).setup().get()
        waitFor { started(home) != null }
        val intent = started(home)!!
        assertEquals(UserActivity::class.java.name, intent.component?.className)
        // The default of 0 makes a missing id extra fail the comparison.
        assertEquals(bob.id, intent.getLongExtra(UserActivity.ID, 0))
    }

    @Test
    fun eachKindOfLinkOpensItsScreen() {
        signInAs()
        // Builds a fresh HomeActivity for every link, so each link is handled by a screen that has
        // seen only that link.
        fun open(path: String): Intent {
            val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)
                    .putExtra(HomeActivity.DATA_STRING, "https://localhost$path")).setup().get()
            var intent: Intent? = null
            // nextStartedActivity removes the intent it returns, so repeated calls move through
            // the queue, and the loop stops at the first started intent.
            waitFor { intent = shadowOf(home).nextStartedActivity; intent != null }
            return intent!!
        }
        fun assertOpens(path: String, screen: Class<*>, check: (Bundle?) -> Unit = {}) {
            val intent = open(path)
            // The path is the assertion message, so a failure names the link that broke.
            assertEquals(path, screen.name, intent.component?.className)
            check(intent.extras)
        }
        assertOpens("/feed/12", FeedActivity::class.java) { assertEquals(12L, it!!.getLong(FeedActivity.ID)) }
        // In a nested group feed link, the feed id 42 is what is passed, not the group id 5.
        assertOpens("/group/5/feed/42", FeedActivity::class.java) { assertEquals(42L, it!!.getLong(FeedActivity.ID)) }
        assertOpens("/group/5", GroupActivity::class.java) { assertEquals(5L, it!!.getLong(GroupActivity.ID)) }
        assertOpens("/event/7", EventActivity::class.java) { assertEquals(7L, it!!.getLong(EventActivity.ID)) }
        assertOpens("/ride/8", RideActivity::class.java) { assertEquals(8L, it!!.getLong(RideActivity.ID)) }
        // Ride share and point-of-interest ids are passed whole as strings, dashes included, and
        // so are read with getString.
        assertOpens("/rideshare/a1b2-5-9", RideShareActivity::class.java) { assertEquals("a1b2-5-9", it!!.getString(RideShareActivity.ID)) }
        assertOpens("/poi/p1", RideSharePointOfInterestActivity::class.java) { assertEquals("p1", it!!.getString(RideSharePointOfInterestActivity.ID)) }
        assertOpens("/messenger/3", ConversationActivity::class.java) { assertEquals(3L, it!!.getLong(ConversationActivity.ID)) }
        // The link carries no id, so the default check does nothing.
        assertOpens("/notifications", NotificationActivity::class.java)
        assertOpens("/search/ride", SearchActivity::class.java) { assertEquals("ride", it!!.getString(SearchActivity.SEARCH)) }
    }
}
