/*
 * Shows one event fetched from the backend in a tabbed screen whose collapsing header carries the
 * event title, date and cover image. onCreate wires the tab strip and the pager to follow each
 * other, adds the fixed tabs and calls loadData, which subscribes to the cached event observable.
 * When the event arrives, the header is filled, the edit screen may be opened, and linked rides
 * are either loaded or first attached. A non-empty ride list adds a roadbook page and tab, and
 * every list is pushed through a subject that the roadbook fragment listens to. The event field is
 * empty until that subscription delivers, and the calendar action reads it from there.
 */
package io.dravitra.u470584465854a929095.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.ShareActionProvider
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.EventFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.darkenColor
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.fragments.event.ListRoadbookFragment
import io.dravitra.u470584465854a929095.models.SnackNotificationWrapper
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Feature
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.services.SnackNotification
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.DateParser
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.ImageEffects
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils
import io.dravitra.u470584465854a929095.views.MyAppBarLayout
import io.dravitra.u470584465854a929095.views.MyCollapsingToolbarLayout
import io.dravitra.u470584465854a929095.wizards.event.EventIntroductionActivity

import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat

import rx.Observable
import rx.subjects.PublishSubject

class EventActivity : BaseActivity() {
    companion object {
        const val ID = "id"
        const val IS_NEW_EVENT = "isNewEvent"
        const val PAGE = "page"
        /**
         * Page indices follow the order in which loadEventView adds tabs (0, 1, 2); index 3 exists
         * only after refreshLinkedRides appends the roadbook fragment and its tab.
         */
        const val PAGE_MEMBERS = 2
        const val PAGE_OVERVIEW = 0
        const val REQUEST_EDIT = "requestEdit"
        const val LINKED_RIDE = "linkedRide"
        const val PAGE_WALL = 1
        const val PAGE_ROADBOOKS = 3
    }

    /**
     * Stays null until the event subscription in loadData delivers; addEventToCalendar reads it
     * through safe calls.
     */
    internal var event: Event? = null
    /**
     * Read from the launching intent; when true, the edit screen opens as soon as the event has
     * loaded, not immediately.
     */
    internal var requestEdit: Boolean = false
    /**
     * Null until onCreateOptionsMenu runs, which is why the page listener checks it before hiding
     * it.
     */
    private var uploadMenuItem: MenuItem? = null
    private val coordinatorLayout: CoordinatorLayout? by bindOptionalView(R.id.coordinator_layout)
    private val collapsingToolbarLayout: MyCollapsingToolbarLayout? by bindOptionalView(R.id.collapsing_toolbar)
    private val appBarLayout: MyAppBarLayout? by bindOptionalView(R.id.appbar_layout)
    internal val backdropCoverImageView: ImageView? by bindOptionalView(R.id.backdrop_cover)
    internal val titleTextView: TextView? by bindOptionalView(R.id.title)
    internal val toolbarTitleTextView: TextView? by bindOptionalView(R.id.my_toolbar_title)
    internal val subtitleTextView: TextView? by bindOptionalView(R.id.subtitle)
    private val tabLayout: TabLayout? by bindOptionalView(R.id.tab_layout)
    private val mViewPager: ViewPager? by bindOptionalView(R.id.pager)
    /**
     * Created lazily; its fragments list grows by one when refreshLinkedRides finds rides.
     */
    private val eventPagerAdapter: EventFragmentStatePagerAdapter by lazy { EventFragmentStatePagerAdapter(supportFragmentManager) }
    /**
     * Gets the shared cached event and the ride subject, so it sees each ride list emitted after
     * it subscribes.
     */
    private val listRoadbookFragment by lazy { ListRoadbookFragment(obsEvent, linkedRidesPublishSubject) }
    /**
     * cache() makes the fetch run once and replays the result to every later subscriber, so
     * loadData and doShare share one request.
     */
    val obsAccount: Observable<User> by lazy { backend.accountGetFromCache.prepareAsync().cache() }
    /**
     * Asks for the full event with limited=false; cache() lets loadData, doShare and the roadbook
     * fragment reuse the single response.
     */
    val obsEvent: Observable<Event> by lazy { backend.event.get(eventId, mapOf(Pair("limited", "false"))).prepareAsync().cache() }
    /**
     * Evaluates to 0 when the ID extra is missing and to null when the intent has no extras at
     * all; goToEditEventActivity rejects both.
     */
    val eventId: Long? by lazy { intent.extras?.getLong(ID, 0) }
    /**
     * A ride handed in by the caller; when present, linkedRideOrLoadRides tries to attach it to
     * this event.
     */
    private val linkedRide by lazy { intent.getSerializableExtra(LINKED_RIDE) as Ride? }
    /**
     * A PublishSubject replays nothing, so a subscriber only receives ride lists emitted after it
     * subscribed.
     */
    val linkedRidesPublishSubject by lazy { PublishSubject.create<List<Ride>>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_event)
        doUseToolbarWithTabLayoutAndParallax(appBarLayout, collapsingToolbarLayout)
        sharedApp?.primaryColor?.let {
            val color = it.toColor()
            // The status bar colour can only be set from API 21, so older devices keep the
            // default; the app colour is darkened first.
            if (Build.VERSION.SDK_INT >= 21) {
                window?.statusBarColor = color.darkenColor()
            }
        }
        initSnackNotification(coordinatorLayout)
        // The splash image stays as the backdrop until Picasso replaces it with the event image.
        backdropCoverImageView?.setImageResource(R.mipmap.splash)
        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        // Get current page
        val page = intent.extras?.getInt(PAGE, 0)
        requestEdit = intent.extras!!.getBoolean(REQUEST_EDIT, false)
        // Create the adapter that will return a fragment for each of the three
        // primary sections
        // of the activity.
        mViewPager?.adapter = eventPagerAdapter
        // Selecting a tab moves the pager, and the page listener below selects the matching tab,
        // keeping the two in step in both directions.
        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                mViewPager?.setCurrentItem(tab.position, true)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        mViewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                tabLayout?.getTabAt(position)?.select()
                // The header is expanded only on the overview page and collapsed on every other
                // page.
                if (position==0){
                    appBarLayout?.expandToolbar(true)
                }else{
                    appBarLayout?.collapseToolbar(true)
                }
                // The upload action is hidden on every page change.
                if (uploadMenuItem != null) {
                    uploadMenuItem?.isVisible= false
                }
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Keeps off-screen pages alive up to ten away, so swiping back does not rebuild their
        // fragments.
        mViewPager?.offscreenPageLimit = 10
        // The tabs are added synchronously here, while the event data arrives later through the
        // subscription, so the requested page can be selected right away.
        loadData()
        loadEventView()
        // Set current item
        mViewPager?.setCurrentItem(page!!, true)
        showTutorial()
    }

    @Suppress("UNUSED")
    private fun showTutorial() {
        // The introduction is shown once; the flag is set right after launching it, so later
        // visits skip it.
        val mySharedPrefs = MySharedPrefs(this)
        if (mySharedPrefs.isEventTutorialLaunched){
            return
        }
        startActivity(Intent(this, EventIntroductionActivity::class.java))
        mySharedPrefs.isEventTutorialLaunched = true
    }

    private fun loadData() {
        // Subscribing here starts the cached account fetch early, so later subscribers get the
        // replayed value.
        obsAccount.subscribeAsync()
        obsEvent.subscribeAsync({ event ->
            this@EventActivity.event = event
            toolbarTitleTextView?.text = event.name
            // Title and subtitle are written only when the event has no displayed photo.
            if (event.displayedPhoto == null) {
                if (event.isCancelled) {
                    val title = getString(R.string.cancelled)
                    // Example: if the cancelled string is "Cancelled" (9 chars) and the name is
                    // "Ride", the full text is "Cancelled Ride"; bold covers 0..9 and
                    // strikethrough covers 10..14, skipping the space.
                    val full = String.format("%s %s", title, event.name)
                    val sb = SpannableString(full)
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    sb.setSpan(boldSpan, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val strikethroughSpan = StrikethroughSpan()
                    sb.setSpan(strikethroughSpan, title.length + 1, title.length + (event.name?.length ?: 0) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    titleTextView?.text = sb
                } else {
                    titleTextView?.text = event.name
                }
                // Any failure while building the date subtitle is printed and leaves the subtitle
                // as it was.
                try{
                    subtitleTextView?.text = getString(R.string.the) + " " + SimpleDateFormat("EEE d MMM yyyy", resources.configuration.locale).format(event.startDate) + ", " + getString(R.string.by) + " " + event.owner?.displayedName
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
            if (event.bodyImageURL != null) {
                // The image is fitted and centre-cropped to the backdrop, with the splash shown
                // while loading and on failure; only on success is the drawable darkened by the
                // colour filter.
                Picasso.with(this)
                        .load(event.bodyImageURL)
                        .fit()
                        .centerCrop()
                        .placeholder(R.mipmap.splash)
                        .error(R.mipmap.splash)
                        .into(backdropCoverImageView, object : Callback {
                            override fun onSuccess() {
                                backdropCoverImageView?.drawable?.colorFilter = ImageEffects.darkerColorfilter()
                            }


                            override fun onError() {

                            }
                        })
            }
            // A backdrop tap opens the displayed photo if there is one, otherwise a map dialog of
            // the event location, and does nothing when neither exists.
            backdropCoverImageView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (event.displayedPhoto != null) {
                        event.displayedPhoto?.onClick(this@EventActivity)
                    } else {
                        event.location?.let { showDeparturePoint(false, it) }
                    }
                }
            })
            if (requestEdit) {
                goToEditEventActivity()
            }
            // Runs after the header is filled, so ride handling works on the loaded event.
            linkedRideOrLoadRides(event)
        })
    }

    /**
     * Does nothing unless the app's features include RIDE. Without a linked ride, it lists the
     * event's rides. With one, it first posts the link and then re-lists. The progress dialog is
     * cancelled on both the error path (first lambda) and the success path (trailing lambda).
     */
    internal fun linkedRideOrLoadRides(event: Event) {
        if (sharedApp?.features?.contains(Feature.RIDE) == true) {
            if (linkedRide == null) {
                backend.eventRide.list(event.id, 0).subscribeAsync {
                    refreshLinkedRides(it)
                }
                return
            }
            // When the ride owner differs from the event owner, nothing is posted and no rides are
            // listed, so no roadbook tab appears.
            if (event.owner?.id != linkedRide?.owner?.id) {
                return
            }
            val simpleIndeterminate = ProgressDialogUtils
                    .getSimpleIndeterminate(this, R.string.loading, R.string.ride_linked_in_progress, true)
            simpleIndeterminate.show()
            backend.eventRide.post(event.id, linkedRide?.id)
                    .flatMap { backend.eventRide.list(event.id, 0).prepareAsync() }
                    .subscribeAsync({
                        simpleIndeterminate.cancel()
                        Toast.makeText(this@EventActivity, R.string.an_error_occured, Toast.LENGTH_LONG).show()
                    }) {
                        refreshLinkedRides(it)
                        simpleIndeterminate.cancel()
                    }
        }
    }

    @SuppressLint("ResourceAsColor")
    private fun refreshLinkedRides(it: List<Ride>) {
        // The tab is added only for a non-empty list while the activity is alive, but the subject
        // below is notified in every case, including an empty list.
        if (!it.isEmpty() && tabLayout != null && !isFinishing) {
            // The fragment and its tab are appended together so the new tab's index matches
            // PAGE_ROADBOOKS.
            eventPagerAdapter.fragments.add(listRoadbookFragment)
            eventPagerAdapter.notifyDataSetChanged()
            tabLayout!!.addTab(tabLayout!!.newTab()
                    .setIcon(IconUtils.getActionBarIcon(this@EventActivity, FontAwesome.Icon.faw_road)))
            // Example: 3 rides give "3 " plus the plural roadbooks string plus the to-this-event
            // string; exactly 1 uses the singular string.
            var linkedRoadbookAlert = if (it.size > 1) {
                "${it.size} ${getString(R.string.associated_roadbooks)} ${getString(R.string.to_this_event)}"
            } else {
                "1 ${getString(R.string.associated_roadbook)} ${getString(R.string.to_this_event)}"
            }
            // The snackbar is posted through the bus, and its action jumps the pager to the
            // roadbook page.
            BusUtils.getInstance().post(SnackNotificationWrapper(
                    linkedRoadbookAlert, SnackNotification.INFO, {
                mViewPager?.setCurrentItem(PAGE_ROADBOOKS, true)
            }, resources.getColor(R.color.md_blue_grey_700)))
        }
        linkedRidesPublishSubject.onNext(it)
    }

    private fun loadEventView() {
        if (tabLayout != null) {
            // Tabs are added only when none exist, so a second call does not duplicate them.
            if (tabLayout!!.tabCount == 0) {
                tabLayout!!.addTab(tabLayout!!.newTab()
                        .setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_assignment)))
                tabLayout!!.addTab(tabLayout!!.newTab()
                        .setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_view_compact)))
                tabLayout!!.addTab(tabLayout!!.newTab()
                        .setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_people)))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.event, menu)
        uploadMenuItem = menu.findItem(R.id.upload)
        val item = menu.findItem(R.id.share)
        // The share intent is set once, when the menu is created.
        val actionProvider = MenuItemCompat.getActionProvider(item) as ShareActionProvider
        actionProvider.setShareIntent(doShare())
        return true
    }

    fun doShare(): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // The share text is written into the intent that is returned here, once the cached event
        // is delivered; errors are only printed.
        obsEvent.last()?.subscribe({ sharedEvent -> intent.putExtra(Intent.EXTRA_TEXT, sharedEvent.getShareText(this)) }, { e: Throwable -> e.printStackTrace() })
        return intent
    }

    fun addEventToCalendar() {
        val intent = Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
        intent.putExtra(CalendarContract.Events.TITLE, event?.name)
        val completeAddress = event?.location?.completeAddress
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, completeAddress)
        // The description is the event URL, a blank line, then the event description.
        intent.putExtra(CalendarContract.Events.DESCRIPTION, event?.getURL(this) + "\n\n" + event?.description)

        // Start and end dates are converted to local time by DateParser and passed as millisecond
        // values.
        val localStartDate = DateParser.getLocalDate(event?.startDate)
        val beginTime = localStartDate.time
        val localEndDate = DateParser.getLocalDate(event?.endDate)
        val endTime = localEndDate.time
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
        intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT)
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.calendar -> {
                addEventToCalendar()
                true
            }
            R.id.upload -> {
                uploadPhotos()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    private fun uploadPhotos() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The picker is restricted to image MIME types and started with request code 1.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1)
    }

    override fun onBackPressed() {
        // Back from any page other than the overview returns to the overview first; only a back
        // press from the overview leaves the activity.
        if (mViewPager != null && mViewPager!!.currentItem == PAGE_OVERVIEW) {
            super.onBackPressed()
        } else {
            mViewPager?.setCurrentItem(PAGE_OVERVIEW, true)
        }
    }

    /**
     * A null title becomes an empty string before the map dialog is built.
     */
    fun showDeparturePoint(title: String?, location: Location) {
        MapDialogFragment.newInstance(title ?: "", location as BaseLocation)
                .show(supportFragmentManager, "dialog")
    }

    /**
     * Used by the backdrop tap with false, for the event's own location.
     */
    private fun showDeparturePoint(shortTitle: Boolean, location: Location) {
        MapDialogFragment.newInstance(shortTitle, location as BaseLocation)
                .show(supportFragmentManager, "dialog")
    }

    fun goToEditEventActivity(): Boolean {
        // Returns true only when an edit screen was started; the ID is passed under the key
        // "eventId", not under ID.
        if (eventId != null && eventId!! > 0) {
            val intent = Intent(this, EditEventActivity::class.java)
            intent.putExtra("eventId", eventId!!)
            startActivity(intent)
            return true
        }
        return false
    }

    fun getmViewPager(): ViewPager {
        // The non-null assertion throws if the layout has no pager, so callers rely on the pager
        // being present.
        return mViewPager!!
    }

}
