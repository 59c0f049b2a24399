package io.dravitra.u470584465854a929095.fragments.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.graphics.Bitmap

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
import com.gordonwong.materialsheetfab.DimOverlayFrameLayout
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener
import com.kyleduo.switchbutton.SwitchButton
import com.mikepenz.actionitembadge.library.ActionItemBadge
import com.mikepenz.actionitembadge.library.utils.BadgeStyle
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.otto.Subscribe

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.ActiveUserListActivity
import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.RideShareMeetListActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.adapters.MyPopupMenuCallback
import io.dravitra.u470584465854a929095.adapters.WallAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getFABScrollListener
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.extensions.snackShow
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.models.SimpleUserHeaderBanner
import io.dravitra.u470584465854a929095.rest.models.AccountEvent
import io.dravitra.u470584465854a929095.rest.models.Feature
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.Wallable
import io.dravitra.u470584465854a929095.utils.BadgeUtils
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.RideShareUtils
import io.dravitra.u470584465854a929095.utils.Tuple4
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton
import io.dravitra.u470584465854a929095.views.MyMaterialSheetFab

import java.io.Serializable
import java.util.LinkedList

import rx.Observable
import rx.functions.Action1

class FeedFragment : Fragment() {

    private var badgeStyle: BadgeStyle? = null
    var endlessScrollListener: EndlessRecyclerOnScrollListener? = null
    private var onFeedPostListener: Any? = null
    private var searchIcon: IconicsDrawable? = null
    private var searchMenuItem: MenuItem? = null
    private var showConversationsIcon: IconicsDrawable? = null
    private var showConversationsMenuItem: MenuItem? = null
    private var showNotificationsIcon: IconicsDrawable? = null
    private var showNotificationsMenuItem: MenuItem? = null
    private var showUsersIcon: IconicsDrawable? = null
    private var showUsersMenuItem: MenuItem? = null

    internal val homeActivity by lazy { activity as HomeActivity }
    internal val swipeRefreshLayout by bindOptionalView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    internal val recyclerView by bindOptionalView<RecyclerView>(R.id.recycler_view)
    private val fab by bindOptionalView<MyFloatingActionButton>(R.id.fab)
    private val fabOverlay by bindOptionalView<DimOverlayFrameLayout>(R.id.fab_overlay)
    private val fabSheet by bindOptionalView<CardView>(R.id.fab_sheet)
    private val recyclerViewHeader by bindOptionalView<RecyclerViewHeader>(R.id.recycler_view_header)
    private val feedTypeSpinner by bindOptionalView<AppCompatSpinner>(R.id.feed_type_spinner)
    internal val rideShareButton by bindOptionalView<SwitchButton>(R.id.rideshare_button)
    internal val writeActionTextView by bindOptionalView<TextView>(R.id.write)
    internal val showFastAccessActionTextView by bindOptionalView<TextView>(R.id.show_fast_access)
    private val showMyRideShareActionTextView by bindOptionalView<TextView>(R.id.show_my_ride_share)
    private val rideShareLinearLayout by bindOptionalView<LinearLayout>(R.id.rideshare_linear_layout)
    private val emptyLayout by bindOptionalView<LinearLayout>(android.R.id.empty)
    private val loadContent by bindOptionalView<ProgressBar>(R.id.load_content)
    private val emptyContent by bindOptionalView<LinearLayout>(R.id.empty_content)
    private val emptyImage by bindOptionalView<ImageView>(R.id.empty_image)

    internal val layoutManager by lazy { LinearLayoutManager(homeActivity) }
    internal val adapter by lazy { WallAdapter(homeActivity as BaseActivity, mFeeds) }

    private val mFeeds = LinkedList<Wallable>()
    internal val mySharedPrefs by lazy { MySharedPrefs(activity!!) }
    private val originQueryParam by lazy { mapOf("origin" to mySharedPrefs.feedOriginParam) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The bus listener is a separate anonymous object registered for the whole fragment
        // lifetime, so posted feeds are prepended even while the view is gone; it is unregistered
        // in onDestroy to balance this registration.
        onFeedPostListener = object : Any() {
            @Subscribe
            fun onFeedPost(feed: Feed) {
                mFeeds.addFirst(feed)
                adapter.notifyDataSetChanged()
            }
        }
        BusUtils.getInstance().register(onFeedPostListener)
    }

    override fun onDestroy() {
        BusUtils.getInstance().unregister(onFeedPostListener)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_home_feed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        feedTypeSpinner?.adapter = ArrayAdapter(homeActivity, R.layout.spinner_fourth_item, resources.getStringArray(R.array.feeds_type)).apply { setDropDownViewResource(R.layout.spinner_third_dropdown_item) }

        adapter.setDropDownMenuCallback(MyPopupMenuCallback(homeActivity, homeActivity.supportFragmentManager, adapter, mFeeds))

        recyclerView?.layoutManager = layoutManager
        recyclerViewHeader?.attachTo(recyclerView!!)
        recyclerView?.setAdapter(adapter)
        recyclerView?.addOnScrollListener(recyclerView!!.getFABScrollListener(fab))

        homeActivity.sharedApp?.let {
            it.primaryColor?.let {
                val primaryColor = it.toColor()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) loadContent?.indeterminateTintList = ColorStateList.valueOf(primaryColor)
                fab?.backgroundTintList = ColorStateList.valueOf(primaryColor)
            }

            it.features?.let {
                if (it.contains(Feature.RIDESHARE)) {
                    rideShareLinearLayout?.visibility = View.VISIBLE
                    showRideShareHeader()
                }
            }

            if (it.demoMode == true) {
                AlertDialog.Builder(homeActivity).setNeutralButton(android.R.string.ok, NoActionDialogClickListener).setTitle(it.name).setMessage(R.string.demo_mode_message).show()
            }

        }

        loadIcons()

        feedTypeSpinner?.let {
            val selectedIndex = when (mySharedPrefs.publicFeedType) {
                MySharedPrefs.FeedType.PUBLIC -> 0
                MySharedPrefs.FeedType.SORT_BY_POPULARITY -> {
                    homeActivity.coordinatorLayout?.snackShow(getString(R.string.warn_sort_message))
                    1
                }
                MySharedPrefs.FeedType.PERSONAL -> {
                    homeActivity.coordinatorLayout?.snackShow(getString(R.string.warn_sort_message))
                    2
                }
            }
            it.setSelection(selectedIndex)
        }

        // Set after setSelection above so the stored feed type picks the row first; the listener
        // still gets one call for that initial row, which only rewrites the same preference and
        // skips the reload.
        feedTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // the spinner fires once when its initial selection is set; that first call must not reload
            var firstLoad = true
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                mySharedPrefs.publicFeedType = when (position) {
                    0 -> MySharedPrefs.FeedType.PUBLIC
                    1 -> MySharedPrefs.FeedType.SORT_BY_POPULARITY
                    2 -> MySharedPrefs.FeedType.PERSONAL
                    else -> mySharedPrefs.publicFeedType
                }
                // Any later selection reloads from page 0 and clears the list, so the new feed
                // type never mixes with items from the previous one.
                if (!firstLoad) {
                    getFeeds(0, true)
                } else {
                    firstLoad = false
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        val materialSheetFab = MyMaterialSheetFab<MyFloatingActionButton>(fab!!, fabSheet!!, fabOverlay!!, resources.getColor(R.color.colorSeventh), resources.getColor(R.color.colorPrimary))

        // The no-event setter keeps the listener below from firing while the stored state is
        // restored, which would otherwise start or stop the ride share service on every view
        // creation.
        rideShareButton?.setCheckedNoEvent(mySharedPrefs.isRideShareEnabled)
        rideShareButton?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // Whichever branch runs, the switch is forced back to the real outcome without
                // firing this listener again, so a failed start shows as off even if the user
                // turned it on.
                if (isChecked && RideShareUtils.goToRideShareActivityWithProgress(activity!!)) {
                    materialSheetFab.hideSheet()
                    rideShareButton?.setCheckedNoEvent(true)
                } else {
                    RideShareUtils.stopService(activity!!, true)
                    rideShareButton?.setCheckedNoEvent(false)
                }
                refreshShowMyRideShareActionTextView(materialSheetFab)
            }

        })

        materialSheetFab.setEventListener(FeedSheetEventListener(this, materialSheetFab))
        // The cached account is delivered asynchronously and may arrive after the fragment is
        // detached; touching views or prefs then would fail, so the callback returns early unless
        // isAdded.
        homeActivity.backend.accountGetFromCache.subscribe(Action1<User?> {
            if (!isAdded) {
                return@Action1
            }
            refreshShowMyRideShareActionTextView(materialSheetFab)
            CurrentUserLoadedAction(this, materialSheetFab).call(it)
        })
    }

    private fun showRideShareHeader() {
        // Each lock notification is dropped while locked; when unlocked, the latest ride's
        // meets are fetched, and only users flagged new are counted.
        val rideShareNotifObservable = homeActivity.backend.rideShareNotificationLockMeet.get().filter(MeetUnlockedFilter)
            ?.flatMap({ prepareAsync(homeActivity.backend.rideShareRide.list()) })
            ?.filter(FirstRideHasIdFilter)
            ?.flatMap({
                // Only the first ride of the list is used; the filter above guarantees it exists,
                // and the zip pairs its meets with the ride itself for the intent extra.
                Observable.zip(prepareAsync(homeActivity.backend.rideShareRideMeet.list(it.get(0).rideId!!)), Observable.just(it.get(0)), MeetsWithRideZipper)
            })
            ?.map({ pair ->
                val users = pair.first.filter { it.new == true }.map { it.owner }
                // One user gives "1 " plus the singular string; any other count, e.g. 3, gives "3
                // " plus the plural string.
                val text = if (users.size == 1) "1 " + getString(R.string.new_user_meet_on_your_last_ride) else users.size.toString() + " " + getString(R.string.new_users_meet_on_your_last_ride)
                val intent = Intent(context, RideShareMeetListActivity::class.java)
                intent.putExtra(RideShareMeetListActivity.RIDE, pair.second as Serializable)
                intent.putExtra(RideShareMeetListActivity.SHOW_BOTTOM_BUTTONS, true)
                // The lock post call is built here as part of the tuple; whether it runs depends
                // on how that observable is consumed.
                Tuple4(users, intent, text, homeActivity.backend.rideShareNotificationLockMeet.post())
            })
            ?.filter(MeetBannerHasUsersFilter)
        val rideShareNotifObservable2 = homeActivity.backend.rideShareNotificationLockRide.get()
            .filter(RideUnlockedFilter)
            ?.flatMap({ prepareAsync(homeActivity.backend.userRiding.list()) })
            ?.map({
                val text = if (it.size == 1) "1 " + getString(R.string.friend_riding) else it.size.toString() + " " + getString(R.string.friends_riding)
                val intent = Intent(context, ActiveUserListActivity::class.java)
                intent.putExtra(ActiveUserListActivity.TITLE, text)
                intent.putExtra(ActiveUserListActivity.USERS, it.toTypedArray<User>() as Serializable)
                intent.putExtra(ActiveUserListActivity.SHOW_BOTTOM_BUTTONS, true)
                Tuple4(it, intent, text, homeActivity.backend.rideShareNotificationLockRide.post())
            })
            ?.filter(RideBannerHasUsersFilter)
            ?.let { prepareAsync(it) }
        // concat tries the meet notification first and only subscribes to the riding-friends
        // source if the first completes empty; first() then takes a single banner and
        // errors if neither source emits.
        Observable.concat(rideShareNotifObservable, rideShareNotifObservable2).first()?.subscribeAsync(RideShareBannerSetter(this))
    }

    /**
     * Must be called again whenever the ride share preference changes, because the action is shown
     * or hidden from that stored flag, not from the switch.
     */
    internal fun refreshShowMyRideShareActionTextView(materialSheetFab: MyMaterialSheetFab<MyFloatingActionButton>) {
        if (mySharedPrefs.isRideShareEnabled) {
            showMyRideShareActionTextView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    materialSheetFab.hideSheet()
                    RideShareUtils.goToRideShareActivity(homeActivity)
                }
            })
            showMyRideShareActionTextView?.setVisibility(View.VISIBLE)
        } else {
            showMyRideShareActionTextView?.setVisibility(View.GONE)
        }
    }

    override fun onResume() {
        super.onResume()
        homeActivity.invalidateOptionsMenu()
        // Registered only while resumed and removed in onPause, so menu badges are invalidated
        // only when this screen is visible; the action string must match the sender's.
        LocalBroadcastManager.getInstance(homeActivity).registerReceiver(mBroadcastReceiver, IntentFilter("notificationReceiver"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(homeActivity).unregisterReceiver(mBroadcastReceiver)
        super.onPause()
    }

    private fun loadIcons() {
        writeActionTextView?.setCompoundDrawables(IconUtils.getIcon(homeActivity, GoogleMaterial.Icon.gmd_mode_edit, R.color.colorFifth).sizeDp(24), null, null, null)
        showFastAccessActionTextView?.setCompoundDrawables(IconUtils.getIcon(homeActivity, GoogleMaterial.Icon.gmd_touch_app, R.color.colorFifth).sizeDp(24), null, null, null)
        showMyRideShareActionTextView?.setCompoundDrawables(IconUtils.getIcon(homeActivity, GoogleMaterial.Icon.gmd_location_on, R.color.colorFifth).sizeDp(24), null, null, null)
        badgeStyle = BadgeUtils.getWhiteBadgeStyle(homeActivity, homeActivity.sharedApp)
        searchIcon = IconUtils.getButtonIcon(homeActivity, GoogleMaterial.Icon.gmd_search).sizeDp(24)
        showConversationsIcon = IconUtils.getButtonIcon(homeActivity, GoogleMaterial.Icon.gmd_mail).sizeDp(24)
        showNotificationsIcon = IconUtils.getButtonIcon(homeActivity, GoogleMaterial.Icon.gmd_notifications).sizeDp(24)
        showUsersIcon = IconUtils.getButtonIcon(homeActivity, GoogleMaterial.Icon.gmd_person_add).sizeDp(24)
    }

    /**
     * This method on the fragment itself is never registered with the bus here; only
     * onFeedPostListener receives posts.
     */
    @Subscribe
    fun onFeedPost(feed: Feed) {
        mFeeds.addFirst(feed)
        adapter.notifyDataSetChanged()
    }

    /**
     * PUBLIC and PERSONAL send the same request; only SORT_BY_POPULARITY adds the origin query
     * parameter, read once from prefs when first used.
     */
    private fun getFeedObservable(page: Int = 0) = when (mySharedPrefs.publicFeedType) {
        MySharedPrefs.FeedType.PUBLIC -> homeActivity.backend.feed.list(page, FeedFragment.Companion.PAGE_SIZE)
        MySharedPrefs.FeedType.SORT_BY_POPULARITY -> homeActivity.backend.feed.list(page, FeedFragment.Companion.PAGE_SIZE, originQueryParam)
        MySharedPrefs.FeedType.PERSONAL -> homeActivity.backend.feed.list(page, FeedFragment.Companion.PAGE_SIZE)
    }

    /**
     * Paging restarts at 0; a failed or empty response leaves the current list untouched, and the
     * refresh indicator is cleared in both cases.
     */
    internal fun refresh() {
        endlessScrollListener?.resetPageCount()
        getFeedObservable()?.onErrorResumeNext(Observable.just(emptyList<Feed>()))?.subscribeAsync {
            if (!it.isEmpty()) {
                mFeeds.clear()
                populateFeeds(it)
            }
            swipeRefreshLayout?.isRefreshing = false
        }
    }

    internal fun getFeeds(page: Int, clearFeeds: Boolean = false) {
        // Errors become an empty stream, so a failed page leaves the list as is and nothing
        // further happens.
        getFeedObservable(page)?.onErrorResumeNext(Observable.empty<List<Feed>>())?.subscribeAsync {
            if (clearFeeds) mFeeds.clear()
            populateFeeds(it)
        }
    }

    /**
     * The list is updated even when detached, but the adapter and empty state are touched only
     * while attached, since views may be gone.
     */
    private fun populateFeeds(feeds: List<Feed>) {
        mFeeds.addAll(feeds)
        if (isAdded) {
            adapter.notifyDataSetChanged()
            // The empty placeholder appears only when the whole list is empty after appending, not
            // when a later page returns nothing.
            if (mFeeds.isEmpty()) {
                loadEmptyContent()
            } else emptyLayout?.visibility = View.GONE
        }
    }

    private fun loadEmptyContent() {
        loadContent?.visibility = View.GONE
        emptyContent?.visibility = View.VISIBLE
        emptyImage?.setImageDrawable(IconUtils.getDarkButtonIcon(homeActivity, GoogleMaterial.Icon.gmd_textsms).sizeDp(96))
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.home_feed, menu)
        // Icons come from loadIcons in onViewCreated; if the menu is created before that, these
        // are null and the item keeps its default icon.
        searchMenuItem = menu?.findItem(R.id.search)?.setIcon(searchIcon)
        searchMenuItem?.setOnMenuItemClickListener {
            startActivity(Intent(context, SearchActivity::class.java))
            activity?.overridePendingTransition(R.anim.my_abc_fade_in, R.anim.my_abc_fade_out)
            true
        }
        showConversationsMenuItem = menu?.findItem(R.id.show_conversations)?.setIcon(showConversationsIcon)
        showNotificationsMenuItem = menu?.findItem(R.id.show_notifications)?.setIcon(showNotificationsIcon)
        showUsersMenuItem = menu?.findItem(R.id.show_users)?.setIcon(showUsersIcon)
        refreshBadges()
    }

    private fun refreshBadges() {
        // Account events update the badges; stream errors are swallowed so a failed request leaves
        // the icons unchanged instead of crashing.
        homeActivity.obsAccountEvent?.onErrorResumeNext(Observable.empty<AccountEvent>())?.subscribeAsync {
            if (!isAdded) {
                return@subscribeAsync
            }
            if (it.unreadNotifications > 0) {
                ActionItemBadge.update(homeActivity, showNotificationsMenuItem, showNotificationsIcon, badgeStyle, it.unreadNotifications)
            } else {
                showNotificationsMenuItem?.setIcon(showNotificationsIcon)
            }
            // The add-friend item is shown only while there are incoming requests and hidden at
            // zero, unlike the other two items that just lose their badge.
            if (it.incomingFriendRequests > 0) {
                ActionItemBadge.update(homeActivity, showUsersMenuItem, showUsersIcon, badgeStyle, it.incomingFriendRequests)
                showUsersMenuItem?.setVisible(true)
            } else {
                showUsersMenuItem?.setIcon(showUsersIcon)
                showUsersMenuItem?.setVisible(false)
            }
            if (it.unreadConversations > 0) {
                ActionItemBadge.update(homeActivity, showConversationsMenuItem, showConversationsIcon, badgeStyle, it.unreadConversations)
            } else {
                showConversationsMenuItem?.setIcon(showConversationsIcon)
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.show_conversations -> {
                homeActivity.goToConversationsScreen()
                true
            }
            R.id.show_notifications -> {
                homeActivity.goToNotificationsScreen()
                true
            }
            R.id.show_users -> {
                homeActivity.goToUsersScreen()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    /**
     * Slot n loads photo n-1 only when at least n photos exist, otherwise it reports null; with 3
     * photos, slots 1 to 3 load and slots 4, 5 and more get null.
     */
    abstract class MySimpleUserHeaderBanner(mContext: Context, mTitle: String, val profilePhotos: List<String?>) : SimpleUserHeaderBanner(mContext, mTitle) {
        override fun getImage1(cls: ((Bitmap?) -> Unit)) {
            loadImage(profilePhotos.getOrNull(0), cls); }
        override fun getImage2(cls: (Bitmap?) -> Unit) {
            if (profilePhotos.size >= 2) loadImage(profilePhotos.getOrNull(1), cls) else cls(null) }
        override fun getImage3(cls: (Bitmap?) -> Unit) {
            if (profilePhotos.size >= 3) loadImage(profilePhotos.getOrNull(2), cls) else cls(null) }
        override fun getImage4(cls: (Bitmap?) -> Unit) {
            if (profilePhotos.size >= 4) loadImage(profilePhotos.getOrNull(3), cls) else cls(null) }
        override fun getImage5(cls: (Bitmap?) -> Unit) {
            if (profilePhotos.size >= 5) loadImage(profilePhotos.getOrNull(4), cls) else cls(null) }
        override fun getImageMore(cls: (Bitmap?) -> Unit) {
            if (profilePhotos.size >= 6) loadImage(profilePhotos.getOrNull(5), cls) else cls(null) }
    }

    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            homeActivity.invalidateOptionsMenu()
        }
    }

    companion object {
        /**
         * Page size for every feed request; page numbers passed with it start at 0.
         */
        private var PAGE_SIZE = 10
    }

}
