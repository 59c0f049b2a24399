/*
 * Drives the feed, publishing, comment, like, item-menu, EULA, paging and ride-share screens under
 * Robolectric against a server started for each test instance and stopped after each test. Each
 * test then checks both what the screens show and what the server holds, read back through
 * Backend. Before each test an account is registered, logged in and its account data fetched once
 * into MySharedPrefs. Several tests act as a second account by swapping the token kept in
 * MySharedPrefs and restoring it afterwards, because Backend calls act as whichever token is
 * stored there. Asynchronous results are awaited with waitFor polling a condition before the
 * assertion repeats it.
 */
package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.view.MotionEvent
import android.widget.AdapterView
import io.dravitra.u470584465854a929095.rest.models.Comment
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import java.time.Duration
import android.content.DialogInterface
import android.widget.TextView
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.fragments.WallFragment
import io.dravitra.u470584465854a929095.fragments.home.MapFragment
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.models.Group
import org.robolectric.shadows.ShadowDialog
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
import io.dravitra.u470584465854a929095.activities.FriendRequestActivity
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
import io.dravitra.u470584465854a929095.rest.models.Status
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.RideShareUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()
    /**
     * The account registered in signIn, set before any test runs; tests use its id to post on its
     * wall, befriend it or compare mention tags.
     */
    private lateinit var me: User

    @After
    fun stop() = server.stop()

    @Before
    fun signIn() {
        me = registerUser("ann@example.com", "Ann")
        logIn("ann@example.com")
        // As the home screen's drawer does after sign-in: the account is read once and kept.
        Backend(context).accountGetFromCache.subscribe()
        // Blocks until the subscription above has written the account into MySharedPrefs, so
        // screens built by the tests find the account already cached.
        waitFor { MySharedPrefs(context).accountJson != null }
    }


    /**
     * Walks the tree depth-first, root before children and children in index order, collecting
     * every view of the given type. Callers take first() to mean the first match in that order.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> =
            (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
                    ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * Answers 0 when the view is not there yet or has no adapter, so waitFor conditions can poll
     * before the list is built.
     */
    private fun count(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id)?.adapter?.itemCount ?: 0

    /**
     * Each call pops one intent from the shadow's queue of started activities, so two calls in a
     * row see two different launches, and null means nothing further was started.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun fastAccessTilesOpenTheirScreensAndKeepTheirOrder() {
        val activity = Robolectric.buildActivity(FastAccessActivity::class.java).setup().get()
        val grid = activity.findViewById<GridView>(R.id.grid_view)
        // The grid must offer seven tiles; the clicks below use the first and last positions, 0
        // and 6.
        assertEquals(7, grid.adapter.count)
        grid.performItemClick(null, 0, 0)
        assertEquals(NewEventActivity::class.java.name, started(activity))
        grid.performItemClick(null, 6, 0)
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // After tapping the tile at position 0 and then the one at position 6, the stored order
        // must be exactly 7, 3, 4, 5, 6, 1, 2.
        assertEquals(listOf(7, 3, 4, 5, 6, 1, 2), MySharedPrefs(context).fastAccessesPosition!!.toList())
        val again = Robolectric.buildActivity(FastAccessActivity::class.java).setup().get()
        // A freshly built screen must put the tile with id 7 first, so the order kept in
        // MySharedPrefs drives the grid's order.
        assertEquals(7, (again.findViewById<GridView>(R.id.grid_view).adapter.getItem(0) as io.dravitra.u470584465854a929095.models.FastAccess).id)
    }

    @Test
    fun publishPostsOnTheUsersWallAndItShowsInTheFeed() {
        // The wall owner passed in is the signed-in account, so the post lands on its own wall.
        val intent = Intent(context, PublishActivity::class.java).putExtra(PublishActivity.WALL_TEXTABLE, me)
        val activity = Robolectric.buildActivity(PublishActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        views(root, EditText::class.java).first().setText("hello wall")
        // The share button is found by its label, not by id, among all buttons in the window.
        views(root, Button::class.java).first { it.text == context.getString(R.string.share) }.performClick()
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
        // Index 0 is taken as the post just made, which relies on the server listing the feed
        // newest first.
        val feed = Backend(context).feed.list(0, 20).toBlocking().single()
        assertEquals("hello wall", (feed[0].`object` as TextWallMessage).message)

        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        // Exactly one row: the wall post, since no other content exists in this test.
        waitFor { count(home, R.id.recycler_view) == 1 }
        assertEquals(listOf("hello wall"), shownPosts(home.findViewById(R.id.recycler_view)))
        // The row is read after laidOut, because a RecyclerView creates no child views until it is
        // measured and laid out.
        assertEquals("Ann", laidOut(home.findViewById(R.id.recycler_view)).getChildAt(0).findViewById<TextView>(R.id.top_title).text.toString().trim())
    }

    /** The texts of the posts the list shows on screen. */
    private fun shownPosts(list: RecyclerView) = laidOut(list).let { laid -> (0 until laid.childCount).mapNotNull { i ->
        laid.getChildAt(i).findViewById<TextView>(R.id.body_message)?.takeIf { it.isShown }?.text?.toString() } }

    /**
     * Posts a status, then returns the id of the feed entry that wraps it, not the status id. It
     * relies on the newest entry coming first in the first page of 20.
     */
    private fun postStatus(text: String): Long {
        val backend = Backend(context)
        backend.status.post(Status(text)).toBlocking().single()
        return backend.feed.list(0, 20).toBlocking().single()[0].id!!
    }

    /**
     * Returns only once the top list holds the feed item, so callers can read or click it straight
     * away.
     */
    private fun openFeed(feedId: Long): FeedActivity {
        val intent = Intent(context, FeedActivity::class.java).putExtra(FeedActivity.ID, feedId)
        val activity = Robolectric.buildActivity(FeedActivity::class.java, intent).setup().get()
        waitFor { count(activity, R.id.top_recycler_view) > 0 }
        return activity
    }

    @Test
    fun aFeedItemOpensWithItsCommentsAndTakesANewOne() {
        val feedId = postStatus("first ride")
        // Feed entries and the statuses they carry have separate ids; comments and likes on a
        // status use the status's idStr, parsed to a Long.
        val status = Backend(context).feed.get(feedId).toBlocking().single().`object` as Status
        Backend(context).statusComment.post(status.idStr!!.toLong(), io.dravitra.u470584465854a929095.rest.models.Comment("nice", me)).toBlocking().single()
        val activity = openFeed(feedId)
        assertEquals(1, count(activity, R.id.top_recycler_view))
        waitFor { count(activity, R.id.comment_recycler_view) > 0 }
        assertEquals(1, count(activity, R.id.comment_recycler_view))
        activity.findViewById<EditText>(R.id.message).setText("thanks")
        activity.findViewById<ImageButton>(R.id.send).performClick()
        // Two comments: the one posted through Backend before the screen opened, and the one sent
        // from the screen.
        waitFor { Backend(context).statusComment.list(status.idStr!!.toLong()).toBlocking().single().size == 2 }
        // Sorted before comparing, so the check holds whatever order the server lists comments in.
        assertEquals(listOf("nice", "thanks"), Backend(context).statusComment.list(status.idStr!!.toLong()).toBlocking().single().mapNotNull { it.message }.sorted())
    }

    @Test
    fun aLikeIsPostedAndTakenBackFromTheItemAndACommentFromCommentActivity() {
        val feedId = postStatus("first ride")
        val statusId = (Backend(context).feed.get(feedId).toBlocking().single().`object` as Status).idStr!!.toLong()
        val activity = openFeed(feedId)
        val top = activity.findViewById<RecyclerView>(R.id.top_recycler_view)
        // A zero spec measures unspecified; the fixed layout then gives the list room to create
        // its row, so views can find the like toggle.
        top.measure(0, 0); top.layout(0, 0, 1000, 2000)
        val like = views(top, ToggleButton::class.java).first { it.id == R.id.like }
        like.performClick()
        // The first click must create one like on the server; the second click on the same toggle
        // must remove it again.
        waitFor { Backend(context).statusLike.list(statusId).toBlocking().single().size == 1 }
        assertEquals(1, Backend(context).statusLike.list(statusId).toBlocking().single().size)
        like.performClick()
        waitFor { Backend(context).statusLike.list(statusId).toBlocking().single().isEmpty() }
        assertTrue(Backend(context).statusLike.list(statusId).toBlocking().single().isEmpty())

        val status = Backend(context).status.get(statusId).toBlocking().single()
        // CommentActivity is given the status object itself, fetched from the server, not an id.
        val intent = Intent(context, CommentActivity::class.java).putExtra(CommentActivity.COMMENTABLE, status)
        val comments = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        comments.findViewById<EditText>(R.id.message).setText("see you")
        comments.findViewById<ImageButton>(R.id.send).performClick()
        waitFor { Backend(context).statusComment.list(statusId).toBlocking().single().isNotEmpty() }
        assertEquals(listOf("see you"), Backend(context).statusComment.list(statusId).toBlocking().single().map { it.message })
    }

    @Test
    fun aWallMessagesLikesAndCommentsCountOnItsRowAndItsScreen() {
        val annToken = MySharedPrefs(context).token
        // Posts on the first account's wall, then reads the id of the wall message inside the feed
        // entry; likes and comments on it use that inner id.
        val feedId = Backend(context).userWallMessage.post(me.id, TextWallMessage("ride on")).toBlocking().single().id!!
        val messageId = (Backend(context).feed.get(feedId).toBlocking().single().`object` as TextWallMessage).idStr!!.toLong()
        val bob = signInAs("bob@example.com", "Bob")
        // This like and comment are made as the second account, whose token signInAs left in
        // MySharedPrefs.
        Backend(context).feedLike.post(messageId).toBlocking().single()
        Backend(context).feedComment.post(messageId, Comment("nice", bob)).toBlocking().single()
        MySharedPrefs(context).token = annToken
        // Lays the home list out and takes its first row; the list holds only the wall message
        // here.
        val row = { home: HomeActivity -> laidOut(home.findViewById(R.id.recycler_view)).getChildAt(0) }

        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        waitFor { count(home, R.id.recycler_view) == 1 }
        row(home).findViewById<View>(R.id.like).performClick()
        // Two likes: the second account's, and the one the row's like click posts for the first
        // account.
        waitFor { Backend(context).feedLike.list(messageId).toBlocking().single().size == 2 }
        val again = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        waitFor { count(again, R.id.recycler_view) == 1 }
        // A new home screen reloads the feed, so the counter shows the server's total, 2, followed
        // by the likes label.
        assertEquals("2 " + context.getString(R.string.likes), row(again).findViewById<TextView>(R.id.text_like).text.toString())

        val screen = openFeed(feedId)
        // The comment made earlier as the second account must already show before a new one is
        // sent.
        waitFor { count(screen, R.id.comment_recycler_view) == 1 }
        screen.findViewById<EditText>(R.id.message).setText("thanks")
        screen.findViewById<ImageButton>(R.id.send).performClick()
        waitFor { Backend(context).feedComment.list(messageId).toBlocking().single().size == 2 }
        val reopened = openFeed(feedId)
        waitFor { count(reopened, R.id.comment_recycler_view) == 2 }
        assertEquals(2, count(reopened, R.id.comment_recycler_view))
        // The top list is laid out, so its first child, the item itself, exists to read the
        // comment counter from.
        val top = reopened.findViewById<RecyclerView>(R.id.top_recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        assertEquals("2 " + context.getString(R.string.comments), top.getChildAt(0).findViewById<TextView>(R.id.text_comment).text.toString())
    }

    @Test
    fun homeOpensOnTheFeedAndTheDrawerShowsTheAccountAndOpensEachScreen() {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        val list = views(home.window.decorView, ListView::class.java).first()
        // The drawer's first entry fills in its text only once the cached account is applied, so
        // the test waits for it.
        waitFor { (list.adapter.getItem(0) as NavigationDrawer).text != null }
        assertEquals("Ann", (list.adapter.getItem(0) as NavigationDrawer).text?.trim())
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is FeedFragment)
        for ((position, screen) in listOf(HomeActionBarActivity.PROFILE to HomeProfileActivity::class.java,
                HomeActionBarActivity.ROADBOOKS to RideListActivity::class.java,
                HomeActionBarActivity.USER to FriendRequestActivity::class.java,
                HomeActionBarActivity.NOTIFICATIONS to NotificationActivity::class.java,
                HomeActionBarActivity.SETTINGS to SettingsActivity::class.java)) {
            // Each click is checked at once with started, which pops that click's launch, so the
            // next iteration sees only its own.
            list.performItemClick(null, position, 0)
            assertEquals(screen.name, started(home))
        }

        // GO_TO_PAGE set to USER makes a new home screen launch the friend-request screen on its
        // own, with no drawer click.
        val toUsers = Intent(context, HomeActivity::class.java).putExtra(HomeActivity.GO_TO_PAGE, HomeActionBarActivity.USER)
        val again = Robolectric.buildActivity(HomeActivity::class.java, toUsers).setup().get()
        assertEquals(FriendRequestActivity::class.java.name, started(again))
    }

    @Test
    fun theFeedListsRefreshesAndPrependsAPostedItem() {
        postStatus("one")
        postStatus("two")
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.container) is FeedFragment)
        waitFor { count(home, R.id.recycler_view) >= 2 }
        // At least two rows are needed for the two statuses; more may show, so later counts are
        // taken relative to this number.
        val shown = count(home, R.id.recycler_view)
        assertTrue(shown >= 2)
        postStatus("three")
        // The refresh must add exactly one row, the third status posted after the screen loaded.
        pullToRefresh(home.findViewById(R.id.swipe_refresh_layout))
        waitFor { count(home, R.id.recycler_view) > shown }
        assertEquals(shown + 1, count(home, R.id.recycler_view))
        val posted = Backend(context).feed.list(0, 20).toBlocking().single()[0]
        // Posting the latest feed entry on the bus adds a second row even though the refresh
        // already shows it. The count is checked without waiting, so the bus delivers and the
        // adapter updates on this thread.
        BusUtils.getInstance().post(posted)
        assertEquals(shown + 2, count(home, R.id.recycler_view))
    }

    /**
     * Opens the menu of the feed screen's own item, which is row 0 of its top list once laid out.
     */
    private fun clickMenu(activity: FeedActivity, position: Int) {
        val top = activity.findViewById<RecyclerView>(R.id.top_recycler_view)
        top.measure(0, 0); top.layout(0, 0, 1000, 2000)
        clickMenu(top, 0, position)
    }

    /** Opens the menu of the list's row [row] and picks the item at [position]. */
    private fun clickMenu(list: RecyclerView, row: Int, position: Int) {
        views(list.getChildAt(row), ImageButton::class.java).first { it.id == R.id.menu_button }.performClick()
        // Takes the popup window most recently shown in the application, which is the one the menu
        // button just opened.
        val popup = shadowOf(context).latestPopupWindow
        views(popup.contentView, ListView::class.java).first().performItemClick(null, position, 0)
    }

    @Test
    fun theItemMenuDeletesOnesOwnPostAndReportsAnothers() {
        val feedId = postStatus("mine")
        val statusId = (Backend(context).feed.get(feedId).toBlocking().single().`object` as Status).idStr!!.toLong()
        // Menu position 1 on one's own post must delete it.
        clickMenu(openFeed(feedId), 1)
        // The status counts as deleted once fetching it fails: first() on the iterable throws on
        // an error or an empty result, so runCatching reports a failure.
        waitFor { Backend(context).status.get(statusId).toBlocking().toIterable().runCatching { first() }.isFailure }
        assertTrue(Backend(context).status.get(statusId).toBlocking().toIterable().runCatching { first() }.isFailure)

        registerUser("bob@example.com")
        val annToken = MySharedPrefs(context).token
        logIn("bob@example.com")
        // Posted while logged in as the second account; the first account's token is then put back
        // before the menu is used.
        val bobsFeed = postStatus("bob's")
        MySharedPrefs(context).token = annToken
        // On another account's post, menu position 0 files a report.
        clickMenu(openFeed(bobsFeed), 0)
        // The reports on the second account's post are read straight over HTTP from the local
        // server, bypassing any proxy and authenticating with the first account's token. The
        // report counts as made once the answer names the first account's email.
        val abuses = { java.net.URL("http://localhost:${server.port()}/api/v1/feed/$bobsFeed/abuse").openConnection(java.net.Proxy.NO_PROXY)
                .apply { setRequestProperty("Authorization", "Bearer $annToken") }.getInputStream().reader().readText() }
        waitFor { abuses().contains("ann@example.com") }
        assertTrue(abuses().contains("ann@example.com"))

        // Hiding it takes its row out of Ann's feed, and a refresh does not bring it back.
        postStatus("mine again")
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        // Two rows: "mine again" and the other account's post, which is still listed because only
        // the first status was deleted.
        waitFor { count(home, R.id.recycler_view) == 2 }
        // Row 1 is the other account's post, since the newest post comes first, and menu position
        // 1 on it hides it.
        clickMenu(laidOut(home.findViewById(R.id.recycler_view)), 1, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the row's leaving animation
        assertEquals(listOf("mine again"), shownPosts(home.findViewById(R.id.recycler_view)))
        pullToRefresh(home.findViewById(R.id.swipe_refresh_layout))
        // The refresh has finished once the layout stops refreshing; the rows are checked only
        // then.
        waitFor { !home.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing }
        assertEquals(listOf("mine again"), shownPosts(home.findViewById(R.id.recycler_view)))
    }

    @Test
    fun theEulaShowsOnceForANewURLAndIsKeptWhenAccepted() {
        val app = Backend(context).appConfig.getDefault().toBlocking().single()
        // With the app configuration saved locally, the home screen has a EULA address to show the
        // dialog for.
        AppPersistence(context).save(app)
        Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup()
        val eula = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertTrue(eula.isShowing)
        // Accepting must store the EULA address, so the next home screen shows no dialog for it.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.eulaURL, MySharedPrefs(context).eulaURL)
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup()
        // The number of dialogs ever shown stays the same, proving the second home screen opened
        // none.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun homeFollowsAFeedLinkAndOpensTheMapPage() {
        val feedId = postStatus("linked")
        // The feed id is taken from the last path segment of the link; the group part of the
        // address must not change which screen opens.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)
                .putExtra(HomeActivity.DATA_STRING, "https://localhost/group/3/feed/$feedId")).setup().get()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(FeedActivity::class.java.name, opened.component?.className)
        assertEquals(feedId, opened.getLongExtra(FeedActivity.ID, 0))
        // Having forwarded the link, the home screen finishes itself.
        assertTrue(home.isFinishing)

        val toMap = Intent(context, HomeActivity::class.java).putExtra(HomeActivity.GO_TO_PAGE, HomeActionBarActivity.MAP)
        val map = Robolectric.buildActivity(HomeActivity::class.java, toMap).setup().get()
        waitFor { map.supportFragmentManager.findFragmentById(R.id.container) is MapFragment }
        assertTrue(map.supportFragmentManager.findFragmentById(R.id.container) is MapFragment)
    }

    @Test
    fun theFeedPagesOnScrollAndTheToolbarShowsTheAccountsCounters() {
        // Twelve posts, more than the first page holds; the check that follows expects exactly 10
        // rows on a first page.
        repeat(12) { postStatus("ride $it") }
        val bob = registerUser("bob@example.com")
        val annToken = MySharedPrefs(context).token
        logIn("bob@example.com")
        // The second account sends a friend request to the first, which the toolbar must later
        // count.
        Backend(context).userFriend.post(me.id).toBlocking().single()
        MySharedPrefs(context).token = annToken

        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        waitFor { count(home, R.id.recycler_view) >= 10 }
        // Scrolling far past the end asks for the next page, which brings the list to all 12
        // posts.
        laidOut(home.findViewById(R.id.recycler_view)).scrollBy(0, 5000)
        waitFor { count(home, R.id.recycler_view) >= 12 }
        assertEquals(12, count(home, R.id.recycler_view))
        // Another feed type reloads the first page, and it pages again (the spinner selects as on a device).
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        home.findViewById<android.support.v7.widget.AppCompatSpinner>(R.id.feed_type_spinner).setSelection(2)
        System.clearProperty("robolectric.useRealSpinnerSelection")
        // The new feed type restarts at one page of 10 rows, which a second scroll must again grow
        // to 12.
        waitFor { count(home, R.id.recycler_view) == 10 }
        laidOut(home.findViewById(R.id.recycler_view)).scrollBy(0, 5000)
        waitFor { count(home, R.id.recycler_view) >= 12 }
        assertEquals(12, count(home, R.id.recycler_view))

        val menu = views(home.window.decorView, android.support.v7.widget.Toolbar::class.java).first().menu
        // Reads the badge text of a menu item's action view; it is null while the item has no
        // action view or badge.
        val badge = { id: Int -> menu.findItem(id).actionView?.findViewById<TextView>(R.id.menu_badge)?.text?.toString() }
        // One friend request and one notification, both produced by the request sent above.
        waitFor { badge(R.id.show_users) == "1" }
        assertEquals("1", badge(R.id.show_users))
        assertTrue(menu.findItem(R.id.show_users).isVisible)
        assertEquals("1", badge(R.id.show_notifications))
    }

    /**
     * Taps the wall's write button, catches the PublishActivity launch it causes, runs that screen
     * and posts the text.
     */
    private fun publishFromWall(wallScreen: android.support.v4.app.FragmentActivity, text: String) {
        val wall = wallScreen.supportFragmentManager.fragments.filterIsInstance<WallFragment>().first()
        wall.view!!.findViewById<View>(R.id.write).performClick()
        var publish: Intent? = null
        // Pops launches until one for PublishActivity turns up, throwing away others started
        // before it. If none has come yet, the queue is left empty and waitFor tries again.
        waitFor { publish = generateSequence { shadowOf(wallScreen).nextStartedActivity }.firstOrNull { it.component?.className == PublishActivity::class.java.name }; publish != null }
        val activity = Robolectric.buildActivity(PublishActivity::class.java, publish).setup().get()
        views(activity.window.decorView, EditText::class.java).first().setText(text)
        views(activity.window.decorView, Button::class.java).first { it.text == context.getString(R.string.share) }.performClick()
        waitFor { activity.isFinishing }
    }

    /**
     * Size of the wall list in the screen's first WallFragment; it throws if the fragment has no
     * view or the list no adapter.
     */
    private fun wallCount(wallScreen: android.support.v4.app.FragmentActivity) =
            wallScreen.supportFragmentManager.fragments.filterIsInstance<WallFragment>().first().view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount

    /**
     * Controllers of screens built through open, kept so a test can take them through pause, stop
     * and destroy at its end.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    @Test
    fun publishOnAGroupsAndAnEventsWallShowsInThatWall() {
        // Marks the event tutorial as already seen, so it does not launch on the event screen.
        MySharedPrefs(context).isEventTutorialLaunched = true
        val group = Backend(context).group.post(Group().apply { name = "Riders"; description = "d" }).toBlocking().single()
        val groupIntent = Intent(context, GroupActivity::class.java).putExtra(GroupActivity.ID, group.id)
        publishFromWall(open(GroupActivity::class.java, groupIntent), "group ride")
        // A fresh screen for the same group loads the wall again from the server.
        val groupScreen = open(GroupActivity::class.java, groupIntent)
        waitFor { wallCount(groupScreen) > 0 }
        assertEquals(1, wallCount(groupScreen))
        assertEquals("group ride", (Backend(context).groupWall.list(group.id, 0).toBlocking().single()[0].`object` as TextWallMessage).message)

        val event = postEvent("Night ride")
        val eventIntent = Intent(context, EventActivity::class.java).putExtra(EventActivity.ID, event.id)
        publishFromWall(open(EventActivity::class.java, eventIntent), "event ride")
        val eventScreen = open(EventActivity::class.java, eventIntent)
        waitFor { wallCount(eventScreen) > 0 }
        assertEquals(1, wallCount(eventScreen))
        assertEquals("event ride", (Backend(context).eventWall.list(event.id, 0).toBlocking().single()[0].`object` as TextWallMessage).message)
        // Their screens leave the process-wide bus, as a finished screen does.
        opened.forEach { it.pause().stop().destroy() }
    }

    /**
     * Measures exactly 1000 by 1000 and lays the list out in that box, so it creates child views
     * only for rows that fit there.
     */
    private fun laidOut(list: RecyclerView): RecyclerView {
        val exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        list.measure(exactly, exactly)
        list.layout(0, 0, 1000, 1000)
        return list
    }

    @Test
    fun theRideShareBannerShowsUsersMetThenFriendsRidingAndIsPutOffWhenDeclined() {
        val app = Backend(context).appConfig.getDefault().toBlocking().single()
        // With the configuration saved and its EULA address already stored as accepted, the home
        // screen opens without a EULA dialog.
        AppPersistence(context).save(app)
        MySharedPrefs(context).eulaURL = app.eulaURL
        postStatus("one")
        // Posts one ride-share record as the current account, stamped with the current time; only
        // the ride name and the latitude vary between calls.
        val share = { ride: String, latitude: Double -> Backend(context).rideShareData.post(RideShareData(System.currentTimeMillis(), ride, latitude, 5.0, null, null, true, 80, null)).toBlocking().single() }
        share("a1", 45.0)
        val annToken = MySharedPrefs(context).token
        val bob = signInAs("bob@example.com", "Bob")
        Backend(context).userFriend.post(me.id).toBlocking().single()
        // The second account befriends the first and shares at a latitude 0.001 away from the
        // first account's share.
        share("b1", 45.001)
        MySharedPrefs(context).token = annToken
        // Back as the first account, which befriends the second in return.
        Backend(context).userFriend.post(bob.id).toBlocking().single()

        // The banner is the first laid-out row whose positive button is shown; it is null when no
        // such row exists.
        val header = { home: HomeActivity -> laidOut(home.findViewById(R.id.recycler_view)).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
                .firstOrNull { it.findViewById<View>(R.id.positive_button)?.isShown == true } }
        val title = { home: HomeActivity -> header(home)?.findViewById<TextView>(R.id.top_title)?.text?.toString() }
        val met = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        waitFor { header(met) != null }
        assertEquals("1 " + context.getString(R.string.new_user_meet_on_your_last_ride), title(met))
        // The banner sits beside the feed, which still shows its one post.
        assertEquals(listOf("one"), shownPosts(met.findViewById(R.id.recycler_view)))
        // Declining the banner must remove its row and lock the users-met notice on the server.
        header(met)!!.findViewById<View>(R.id.negative_button).performClick()
        // The banner's row leaves once its animation has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(null, header(met))
        waitFor { Backend(context).rideShareNotificationLockMeet.get().toBlocking().single().lock == true }
        assertEquals(true, Backend(context).rideShareNotificationLockMeet.get().toBlocking().single().lock)

        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        waitFor { header(home) != null }
        // With the users-met notice locked, the next home screen shows the friends-riding banner
        // instead, counting the one friend who shared.
        assertEquals("1 " + context.getString(R.string.friend_riding), title(home))
        header(home)!!.findViewById<View>(R.id.positive_button).performClick()
        val riding = shadowOf(home).nextStartedActivity
        assertEquals(ActiveUserListActivity::class.java.name, riding.component?.className)
        // The started screen gets an array of users holding only the second account.
        assertEquals(listOf(bob.id), (riding.getSerializableExtra(ActiveUserListActivity.USERS) as Array<*>).map { (it as User).id })
    }

    @Test
    fun theRideShareSwitchTurnsSharingOffWhenItWasStoppedElsewhere() {
        val locationManager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        // GPS on, and sharing both configured and enabled, so the switch starts checked.
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        MySharedPrefs(context).isRideShareConfigured = true
        MySharedPrefs(context).isRideShareEnabled = true
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        val switch = home.findViewById<com.kyleduo.switchbutton.SwitchButton>(R.id.rideshare_button)
        assertTrue(switch.isChecked)
        // Pops every service started while the screen was built, so the final check sees only
        // services started after the click.
        while (shadowOf(context).nextStartedService != null) Unit
        // The widget stops sharing while the feed's switch still shows it on; the user then switches it off.
        RideShareUtils.stopService(context, true)
        switch.performClick()
        assertFalse(MySharedPrefs(context).isRideShareEnabled)
        assertFalse(switch.isChecked)
        // Switching off must start no service.
        assertEquals(null, shadowOf(context).nextStartedService)
    }

    @Test
    fun oneEditsOnesOwnCommentAndMentionsAUserInANewOne() {
        val annToken = MySharedPrefs(context).token
        val bob = signInAs("bob@example.com", "Bob")
        // The status is posted by the second account, while the comment that follows is made by
        // the first.
        val statusId = (Backend(context).feed.get(postStatus("bob's ride")).toBlocking().single().`object` as Status).idStr!!.toLong()
        MySharedPrefs(context).token = annToken
        Backend(context).statusComment.post(statusId, Comment("nice", me)).toBlocking().single()
        val intent = Intent(context, CommentActivity::class.java).putExtra(CommentActivity.COMMENTABLE, Backend(context).status.get(statusId).toBlocking().single())
        /** Long-presses [row] of [screen]'s comments, picks edit, changes the text and submits it. */
        fun edit(screen: CommentActivity, row: Int, change: (EditText) -> Unit) {
            val list = laidOut(screen.findViewById(R.id.recycler_view))
            // Only a down event is sent, then the clock is idled 2 seconds, long enough for the
            // press to count as a long press. The touch point is 10 pixels into the given row.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, list.getChildAt(row).top + 10f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // The first entry of the dialog the long press opens is taken as edit.
            views(ShadowDialog.getLatestDialog().window!!.decorView, AdapterView::class.java).first().performItemClick(null, 0, 0)
            shadowOf(Looper.getMainLooper()).idle()
            // The edit form is the dialog fragment tagged "dialog"; its text is changed by the
            // caller and then submitted.
            val edit = (screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).view!!
            change(edit.findViewById(R.id.text))
            edit.findViewById<View>(R.id.submit).performClick()
        }
        val activity = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        waitFor { count(activity, R.id.recycler_view) == 1 }
        edit(activity, 0) { it.setText("nicer") }
        val messages = { Backend(context).statusComment.list(statusId).toBlocking().single() }
        // The server lists comments oldest first, so index 0 is the first comment, edited from
        // "nice" to "nicer".
        waitFor { messages()[0].message == "nicer" }
        assertEquals("nicer", messages()[0].message)

        val box = activity.findViewById<EditText>(R.id.message)
        box.text.append("@bob")
        val mentions = activity.findViewById<RecyclerView>(R.id.mentions_recycler_view)
        // Typing "@bob" must open the mentions list with at least one suggestion before one can be
        // tapped.
        waitFor { mentions.isShown && (mentions.adapter?.itemCount ?: 0) > 0 }
        laidOut(mentions).getChildAt(0).performClick()
        activity.findViewById<ImageButton>(R.id.send).performClick()
        waitFor { messages().size == 2 }
        // The new comment is second in the server's list; its tags must name only the second
        // account.
        val tags = messages()[1].tagEntities?.userMentionTags
        assertEquals(listOf(bob.id), tags?.map { it.user.id })
        val mentioning = messages()[1].message!!
        assertTrue(mentioning.contains("Bob"))

        // Editing the mentioning comment, listed again (newest first), keeps its mention.
        val again = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        waitFor { count(again, R.id.recycler_view) == 2 }
        // Row 0 on screen is the newest comment, which is index 1 on the server. Appending "!"
        // must change only the text and keep its mention tag.
        edit(again, 0) { it.append("!") }
        waitFor { messages()[1].message == "$mentioning!" }
        assertEquals("$mentioning!", messages()[1].message)
        assertEquals(listOf(bob.id), messages()[1].tagEntities?.userMentionTags?.map { it.user.id })
    }
}
