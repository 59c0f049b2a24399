package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ToggleButton
import android.support.v7.widget.RecyclerView
import io.dravitra.u470584465854a929095.activities.CommentActivity
import io.dravitra.u470584465854a929095.activities.FastAccessActivity
import io.dravitra.u470584465854a929095.activities.FeedActivity
import io.dravitra.u470584465854a929095.activities.ActiveUserListActivity
import io.dravitra.u470584465854a929095.activities.HomeActionBarActivity
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.activities.NotificationActivity
import io.dravitra.u470584465854a929095.activities.RideListActivity
import io.dravitra.u470584465854a929095.activities.SettingsActivity
import io.dravitra.u470584465854a929095.adapters.models.NavigationDrawer
import io.dravitra.u470584465854a929095.fragments.home.FeedFragment
import io.dravitra.u470584465854a929095.activities.NewEventActivity
import io.dravitra.u470584465854a929095.activities.PublishActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.Status
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Issue8JobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()
    private lateinit var me: User

    @After
    fun stop() = server.stop()

    @Before
    fun signIn() {
        me = Backend(context).register.post(User().apply {
            email = "ann@example.com"
            password = "secret"
            firstName = "Ann"
        }).toBlocking().single()
        MySharedPrefs(context).token = Backend(context).login.post(Login("ann@example.com", "secret")).toBlocking().single().accessToken
        // As the home screen's drawer does after sign-in: the account is read once and kept.
        Backend(context).accountGetFromCache.subscribe()
        waitFor { MySharedPrefs(context).accountJson != null }
    }


    private fun <T : View> views(root: View, type: Class<T>): List<T> =
            (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
                    ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    private fun count(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id)?.adapter?.itemCount ?: 0

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun fastAccessTilesOpenTheirScreensAndKeepTheirOrder() {
        val activity = Robolectric.buildActivity(FastAccessActivity::class.java).setup().get()
        val grid = activity.findViewById<GridView>(R.id.grid_view)
        assertEquals(7, grid.adapter.count)
        grid.performItemClick(null, 0, 0)
        assertEquals(NewEventActivity::class.java.name, started(activity))
        grid.performItemClick(null, 6, 0)
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertEquals(listOf(7, 3, 4, 5, 6, 1, 2), MySharedPrefs(context).fastAccessesPosition!!.toList())
        val again = Robolectric.buildActivity(FastAccessActivity::class.java).setup().get()
        assertEquals(7, (again.findViewById<GridView>(R.id.grid_view).adapter.getItem(0) as io.dravitra.u470584465854a929095.models.FastAccess).id)
    }

    @Test
    fun publishPostsOnTheUsersWallAndItShowsInTheFeed() {
        val intent = Intent(context, PublishActivity::class.java).putExtra(PublishActivity.WALL_TEXTABLE, me)
        val activity = Robolectric.buildActivity(PublishActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        views(root, EditText::class.java).first().setText("hello wall")
        views(root, Button::class.java).first { it.text == context.getString(R.string.share) }.performClick()
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
        val feed = Backend(context).feed.list(0, 20).toBlocking().single()
        assertEquals("hello wall", (feed[0].`object` as TextWallMessage).message)
    }

    private fun postStatus(text: String): Long {
        val backend = Backend(context)
        backend.status.post(Status(text)).toBlocking().single()
        return backend.feed.list(0, 20).toBlocking().single()[0].id!!
    }

    private fun openFeed(feedId: Long): FeedActivity {
        val intent = Intent(context, FeedActivity::class.java).putExtra(FeedActivity.ID, feedId)
        val activity = Robolectric.buildActivity(FeedActivity::class.java, intent).setup().get()
        waitFor { count(activity, R.id.top_recycler_view) > 0 }
        return activity
    }

    @Test
    fun aFeedItemOpensWithItsCommentsAndTakesANewOne() {
        val feedId = postStatus("first ride")
        val status = Backend(context).feed.get(feedId).toBlocking().single().`object` as Status
        Backend(context).statusComment.post(status.idStr!!.toLong(), io.dravitra.u470584465854a929095.rest.models.Comment("nice", me)).toBlocking().single()
        val activity = openFeed(feedId)
        assertEquals(1, count(activity, R.id.top_recycler_view))
        waitFor { count(activity, R.id.comment_recycler_view) > 0 }
        assertEquals(1, count(activity, R.id.comment_recycler_view))
        activity.findViewById<EditText>(R.id.message).setText("thanks")
        activity.findViewById<ImageButton>(R.id.send).performClick()
        waitFor { Backend(context).statusComment.list(status.idStr!!.toLong()).toBlocking().single().size == 2 }
        assertEquals(listOf("nice", "thanks"), Backend(context).statusComment.list(status.idStr!!.toLong()).toBlocking().single().mapNotNull { it.message }.sorted())
    }

    @Test
    fun aLikeIsPostedAndTakenBackFromTheItemAndACommentFromCommentActivity() {
        val feedId = postStatus("first ride")
        val statusId = (Backend(context).feed.get(feedId).toBlocking().single().`object` as Status).idStr!!.toLong()
        val activity = openFeed(feedId)
        val top = activity.findViewById<RecyclerView>(R.id.top_recycler_view)
        top.measure(0, 0); top.layout(0, 0, 1000, 2000)
        val like = views(top, ToggleButton::class.java).first { it.id == R.id.like }
        like.performClick()
        waitFor { Backend(context).statusLike.list(statusId).toBlocking().single().size == 1 }
        assertEquals(1, Backend(context).statusLike.list(statusId).toBlocking().single().size)
        like.performClick()
        waitFor { Backend(context).statusLike.list(statusId).toBlocking().single().isEmpty() }
        assertTrue(Backend(context).statusLike.list(statusId).toBlocking().single().isEmpty())

        val status = Backend(context).status.get(statusId).toBlocking().single()
        val intent = Intent(context, CommentActivity::class.java).putExtra(CommentActivity.COMMENTABLE, status)
        val comments = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        comments.findViewById<EditText>(R.id.message).setText("see you")
        comments.findViewById<ImageButton>(R.id.send).performClick()
        waitFor { Backend(context).statusComment.list(statusId).toBlocking().single().isNotEmpty() }
        assertEquals(listOf("see you"), Backend(context).statusComment.list(statusId).toBlocking().single().map { it.message })
    }

    @Test
    fun homeOpensOnTheFeedAndTheDrawerShowsTheAccountAndOpensEachScreen() {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        val list = views(home.window.decorView, ListView::class.java).first()
        waitFor { (list.adapter.getItem(0) as NavigationDrawer).text != null }
        assertEquals("Ann", (list.adapter.getItem(0) as NavigationDrawer).text?.trim())
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is FeedFragment)
        for ((position, screen) in listOf(HomeActionBarActivity.PROFILE to HomeProfileActivity::class.java,
                HomeActionBarActivity.ROADBOOKS to RideListActivity::class.java,
                HomeActionBarActivity.USER to ActiveUserListActivity::class.java,
                HomeActionBarActivity.NOTIFICATIONS to NotificationActivity::class.java,
                HomeActionBarActivity.SETTINGS to SettingsActivity::class.java)) {
            list.performItemClick(null, position, 0)
            assertEquals(screen.name, started(home))
        }

        val toUsers = Intent(context, HomeActivity::class.java).putExtra(HomeActivity.GO_TO_PAGE, HomeActionBarActivity.USER)
        val again = Robolectric.buildActivity(HomeActivity::class.java, toUsers).setup().get()
        assertEquals(ActiveUserListActivity::class.java.name, started(again))
    }

    @Test
    fun theFeedListsRefreshesAndPrependsAPostedItem() {
        postStatus("one")
        postStatus("two")
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is FeedFragment)
        waitFor { count(home, R.id.recycler_view) >= 2 }
        val shown = count(home, R.id.recycler_view)
        assertTrue(shown >= 2)
        postStatus("three")
        val swipe = home.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        (android.support.v4.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { count(home, R.id.recycler_view) > shown }
        assertEquals(shown + 1, count(home, R.id.recycler_view))
        val posted = Backend(context).feed.list(0, 20).toBlocking().single()[0]
        BusUtils.getInstance().post(posted)
        assertEquals(shown + 2, count(home, R.id.recycler_view))
    }

    private fun clickMenu(activity: FeedActivity, position: Int) {
        val top = activity.findViewById<RecyclerView>(R.id.top_recycler_view)
        top.measure(0, 0); top.layout(0, 0, 1000, 2000)
        views(top, ImageButton::class.java).first { it.id == R.id.menu_button }.performClick()
        val popup = shadowOf(context).latestPopupWindow
        views(popup.contentView, ListView::class.java).first().performItemClick(null, position, 0)
    }

    @Test
    fun theItemMenuDeletesOnesOwnPostAndReportsAnothers() {
        val feedId = postStatus("mine")
        val statusId = (Backend(context).feed.get(feedId).toBlocking().single().`object` as Status).idStr!!.toLong()
        clickMenu(openFeed(feedId), 1)
        waitFor { Backend(context).status.get(statusId).toBlocking().toIterable().runCatching { first() }.isFailure }
        assertTrue(Backend(context).status.get(statusId).toBlocking().toIterable().runCatching { first() }.isFailure)

        Backend(context).register.post(User().apply { email = "bob@example.com"; password = "secret" }).toBlocking().single()
        val annToken = MySharedPrefs(context).token
        MySharedPrefs(context).token = Backend(context).login.post(Login("bob@example.com", "secret")).toBlocking().single().accessToken
        val bobsFeed = postStatus("bob's")
        MySharedPrefs(context).token = annToken
        clickMenu(openFeed(bobsFeed), 0)
        val abuses = { java.net.URL("http://localhost:${server.port()}/api/v1/feed/$bobsFeed/abuse").openConnection(java.net.Proxy.NO_PROXY)
                .apply { setRequestProperty("Authorization", "Bearer $annToken") }.getInputStream().reader().readText() }
        waitFor { abuses().contains("ann@example.com") }
        assertTrue(abuses().contains("ann@example.com"))
    }
}
