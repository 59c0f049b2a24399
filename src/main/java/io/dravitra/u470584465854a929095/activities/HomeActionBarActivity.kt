/*
 * Builds the home screen's navigation drawer once the layout is set, and routes its entries. Feed
 * and map replace the fragment in R.id.container, while the other entries start their own
 * activities. Code that needs the drawer registers through addDrawerListener, which queues
 * listeners until onCreateWithViewId has built the drawer and then runs each one once.
 * obsAccountEvent serves the account counters as an Observable prepared for the main thread.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.view.ViewGroup
import android.widget.FrameLayout

import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.fragments.home.FeedFragment
import io.dravitra.u470584465854a929095.fragments.home.MapFragment
import io.dravitra.u470584465854a929095.rest.models.AccountEvent
import rx.Observable

/**
 * Base of the home screen: the navigation drawer (NavigationDrawerFragment inside the drawer's
 * slider) and the screens its entries lead to. Pages shown in place go into R.id.container.
 */
open class HomeActionBarActivity : BaseActivity(), NavigationDrawerFragment.NavigationDrawerCallbacks {

    companion object {
        // Positions of the drawer entries, as NavigationDrawerFragment lists them.
        const val PROFILE = 0
        const val FEED = 1
        const val ROADBOOKS = 2
        const val EVENTS = 3
        const val GROUPS = 4
        const val USER = 5
        const val MAP = 6
        const val NOTIFICATIONS = 7
        const val CONVERSATIONS = 8
        const val SETTINGS = 9
    }

    /**
     * The account's counters (unread conversations and notifications, incoming friend requests),
     * fetched anew on each read, for the feed's toolbar badges.
     */
    val obsAccountEvent: Observable<AccountEvent>?
        get() = backend.accountEvent.get().prepareAsync()

    private var drawer: Drawer? = null
    /**
     * Holds listeners added before the drawer exists; it is emptied once they have run.
     */
    private val drawerListeners = mutableListOf<OnDrawerReadyListener>()

    override fun onCreateWithViewId(savedInstanceState: Bundle?, layoutId: Int) {
        super.onCreateWithViewId(savedInstanceState, layoutId)
        // Layouts lacking drawer_layout or navigation_drawer stop here, with drawer null and any
        // queued listeners still waiting.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout) ?: return
        val drawerContainer = findViewById<ViewGroup>(R.id.navigation_drawer) ?: return
        // The fragment goes in this frame, which is the drawer's custom view. The list_view id is
        // how findFragmentById finds it again.
        val listContainer = FrameLayout(this).apply { id = R.id.list_view }
        val builtDrawer = DrawerBuilder()
                .withActivity(this)
                .withDrawerLayout(drawerLayout)
                .withActionBarDrawerToggle(false)
                .withCustomView(listContainer)
                .buildView()
        // The built slider, which holds that frame, fills the navigation_drawer container.
        drawerContainer.addView(builtDrawer.slider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The fragment opens the selected entry when created: the home screen opens on the feed.
        NavigationDrawerFragment.mCurrentSelectedPosition = FEED
        // NavigationDrawerFragment is a platform fragment.
        val fragment = fragmentManager.findFragmentById(R.id.list_view) as NavigationDrawerFragment?
                ?: NavigationDrawerFragment().also {
                    // commitNow adds the fragment at once, so setUp below runs on an attached
                    // fragment. After recreation, the restored fragment is found and reused
                    // instead.
                    fragmentManager.beginTransaction().replace(R.id.list_view, it).commitNow()
                }
        fragment.setUp(R.id.navigation_drawer, drawerLayout)
        drawer = builtDrawer
        // drawer is set before the queued listeners run, so a listener that adds another one gets
        // it run at once.
        drawerListeners.forEach { it.onDrawerReady(builtDrawer) }
        drawerListeners.clear()
    }

    /**
     * Runs the listener once the drawer is ready: at once when it already is.
     */
    fun addDrawerListener(listener: OnDrawerReadyListener) {
        val readyDrawer = drawer
        if (readyDrawer != null) listener.onDrawerReady(readyDrawer) else drawerListeners.add(listener)
    }

    /**
     * Positions outside the list do nothing.
     */
    override fun onNavigationDrawerItemSelected(position: Int) {
        when (position) {
            PROFILE -> startActivity(Intent(this, HomeProfileActivity::class.java))
            FEED -> goToFeedScreen()
            ROADBOOKS -> startActivity(Intent(this, RideListActivity::class.java))
            EVENTS -> goToEventsScreen()
            GROUPS -> goToGroupsScreen()
            USER -> goToUsersScreen()
            MAP -> goToMapScreen()
            NOTIFICATIONS -> goToNotificationsScreen()
            CONVERSATIONS -> goToConversationsScreen()
            SETTINGS -> startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private fun showPage(fragment: Fragment) {
        // Skipped when the layout has no container, or after the state is saved, where commit
        // would throw.
        if (findViewById<ViewGroup>(R.id.container) == null || supportFragmentManager.isStateSaved) return
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    fun goToFeedScreen() = showPage(FeedFragment())

    /**
     * Events and groups are listed, all at once, on their page of the search screen.
     */
    fun goToEventsScreen() = goToSearchScreen("Event")

    fun goToGroupsScreen() = goToSearchScreen("Group")

    private fun goToSearchScreen(type: String) {
        // The search screen reads the list type from the SEARCH_LIST extra.
        startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.SEARCH_LIST, type))
    }

    /**
     * The friend requests, incoming and outgoing, that the drawer and the feed count.
     */
    fun goToUsersScreen() = startActivity(Intent(this, FriendRequestActivity::class.java))

    fun goToMapScreen() = showPage(MapFragment())

    fun goToNotificationsScreen() = startActivity(Intent(this, NotificationActivity::class.java))

    fun goToConversationsScreen() = startActivity(Intent(this, ConversationListActivity::class.java))
}
