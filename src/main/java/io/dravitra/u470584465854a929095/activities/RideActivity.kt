/*
 * Shows one ride in a tabbed screen under a collapsing parallax header, with overview, map and
 * wall pages, plus an events page that is added only when the ride has events. onCreate binds the
 * views, makes the tab layout and the view pager follow each other, then starts loading. The
 * cached ride and account observables fill the header. Once the ride arrives, its events are
 * either listed directly or a linked event from the intent is posted first, and the resulting list
 * is pushed to the events fragment through a publish subject. A picked photo comes back through
 * onActivityResult, which opens an upload dialog and hands the file to an upload service.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.RideFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.fragments.event.ListEventFragment
import io.dravitra.u470584465854a929095.models.SnackNotificationWrapper
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.services.SnackNotification
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.ImageEffects
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils
import io.dravitra.u470584465854a929095.views.MyAppBarLayout
import io.dravitra.u470584465854a929095.views.MyCollapsingToolbarLayout
import io.dravitra.u470584465854a929095.wizards.roadbook.RoadbookIntroductionActivity

import java.io.Serializable

import rx.Observable
import rx.subjects.PublishSubject

class RideActivity : BaseActivity() {
    /**
     * Filled when obsAccount emits and null until then.
     */
    private var account: User? = null

    /**
     * Read from the intent in onCreate; when true, the edit screen opens as soon as the ride has
     * loaded.
     */
    internal var requestEdit = false

    /**
     * cache() lets this activity and ListEventFragment share one request and replays the loaded
     * ride to later subscribers. The lazy delegate builds it on first access, after rideId can be
     * read.
     */
    val obsRide: Observable<Ride> by lazy {
        backend.ride.get(rideId).prepareAsync().cache()
    }
    val obsAccount: Observable<User>  by lazy {
        backend.accountGetFromCache.prepareAsync().cache()
    }

    /**
     * Falls back to 0 when the extra is absent, but the intent must carry an extras bundle or the
     * call fails.
     */
    internal val rideId: Long by lazy {
        intent.extras.getLong(ID, 0)
    }

    /**
     * Every bound view is nullable, so each use goes through a safe call or a null check.
     */
    private val coordinatorLayout: CoordinatorLayout? by bindOptionalView(R.id.coordinator_layout)
    private val collapsingToolbarLayout: MyCollapsingToolbarLayout? by bindOptionalView(R.id.collapsing_toolbar)
    private val appBarLayout: MyAppBarLayout? by bindOptionalView(R.id.appbar_layout)
    internal val backdropCoverImageView: ImageView? by bindOptionalView(R.id.backdrop_cover)
    internal val titleTextView: TextView? by bindOptionalView(R.id.title)
    internal val toolbarTitleTextView: TextView? by bindOptionalView(R.id.my_toolbar_title)
    internal val subtitleTextView: TextView? by bindOptionalView(R.id.subtitle)
    private val tabLayout: TabLayout? by bindOptionalView(R.id.tab_layout)
    val viewPager: ViewPager? by bindOptionalView(R.id.pager)

    /**
     * Its fragments list is the one refreshLinkedEvents appends the events fragment to.
     */
    private val ridePagerAdapter: RideFragmentStatePagerAdapter by lazy {
        RideFragmentStatePagerAdapter(supportFragmentManager)
    }

    ///////////////////////////////////////////// used for introducing integrated event
    private val linkedEvent: Event?  by lazy {
        // An optional event passed by the caller; when present and owned by the ride's owner, it
        // is linked to the ride while loading.
        intent.getSerializableExtra(LINKED_EVENT) as Event?
    }
    /**
     * A PublishSubject does not replay, so a subscriber only receives event lists emitted after it
     * subscribes.
     */
    val linkedEventsPublishSubject: PublishSubject<List<Event>> by lazy {
        PublishSubject.create<List<Event>>()
    }
    /**
     * Built once lazily, so the same instance is added to the adapter and shares obsRide.
     */
    private val listEventFragment: ListEventFragment by lazy {
        ListEventFragment(obsRide, linkedEventsPublishSubject)
    }

    /**
     * Set when obsRide emits; goToEditRideActivity does nothing while it is still null.
     */
    var ride: Ride? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_ride)
        doUseToolbarWithTabLayoutAndParallax(appBarLayout, collapsingToolbarLayout)
        initSnackNotification(coordinatorLayout)
        backdropCoverImageView?.setImageResource(R.mipmap.splash)
        //our data
        val page = intent.extras.getInt(PAGE, 0)
        requestEdit = intent.extras.getBoolean(REQUEST_EDIT, false)
        //tabs
        viewPager?.adapter = ridePagerAdapter
        // Selecting a tab moves the pager. The header scrim is transparent on every tab except tab
        // 1, the map, which uses the app's primary colour or colorPrimary when none is set.
        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.setCurrentItem(tab.position, true)
                if (tab.position != 1) {
                    collapsingToolbarLayout?.setContentScrimColor(resources.getColor(android.R.color.transparent))
                    collapsingToolbarLayout?.setStatusBarScrimColor(resources.getColor(android.R.color.transparent))
                } else {
                    collapsingToolbarLayout?.setContentScrimColor(sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
                    collapsingToolbarLayout?.setStatusBarScrimColor(sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // Keeps the tab selection in step with swipes and expands or collapses the header for the
        // new page.
        viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                tabLayout?.getTabAt(position)?.select()
                menuItemOptions(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
        })
        // A limit of 10 exceeds the page count, so no page is destroyed while the user swipes.
        viewPager?.offscreenPageLimit = 10

        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        // Loading is subscribed first, then the three fixed tabs are added, and only then does the
        // pager jump to the requested page. For example, page 1 shows the map, and onPageSelected
        // selects tab 1 and collapses the header.
        loadData()
        loadRideView()
        viewPager?.setCurrentItem(page, true)
        showTutorial()
    }

    /**
     * Runs once per install: the flag is set right after the introduction activity is started, so
     * later launches return early.
     */
    private fun showTutorial() {
        val prefs = MySharedPrefs(this)
        if (prefs.isRoadbookTutorialLaunched)
            return
        startActivity(Intent(this, RoadbookIntroductionActivity::class.java))
        prefs.isRoadbookTutorialLaunched = true
    }

    /**
     * The header is expanded only on the overview page and collapsed on every other page.
     */
    private fun menuItemOptions(position: Int) {
        if (position == PAGE_OVERVIEW) {
            appBarLayout?.expandToolbar(true)
        } else {
            appBarLayout?.collapseToolbar(true)
        }
    }

    private fun loadData() {
        subscribeAsync(obsAccount, {
            account = it
        })
        // On a load error the activity finishes and shows a toast, and no tabs beyond the fixed
        // three are added.
        subscribeAsync(obsRide, {
            it.printStackTrace()
            finish()
            Toast.makeText(this@RideActivity, R.string.an_error_occured, Toast.LENGTH_LONG).show()
        }, { r ->
            ride = r
            titleTextView?.text = ride?.name
            toolbarTitleTextView?.text = ride?.name
            subtitleTextView?.text = "${getString(R.string.by)} ${ride?.owner?.displayedName}"
            // The map image replaces the splash only when a URL exists, and it is darkened only
            // after a successful load. A failed load leaves the splash error image.
            if (r.staticMapsURL != null)
                Picasso.with(this@RideActivity)
                        .load(r.staticMapsURL)
                        .fit().centerCrop()
                        .placeholder(R.mipmap.splash)
                        .error(R.mipmap.splash)
                        .into(backdropCoverImageView, object : Callback {
                            override fun onSuccess() {
                                backdropCoverImageView?.drawable?.setColorFilter(ImageEffects.darkerColorfilter())
                            }

                            override fun onError() {

                            }
                        })
            // Tapping the cover jumps to the map page.
            backdropCoverImageView?.setOnClickListener {
                viewPager?.setCurrentItem(PAGE_MAP, true)
            }
            if (requestEdit)
                goToEditRideActivity()
            linkedEventOrLoadEvents(r)
        })
    }

    /**
     * With no linked event, page 0 of the ride's events is listed. With a linked event owned by
     * someone other than the ride owner, the method returns without loading any events, so the
     * events tab never appears. Otherwise the event is posted and the list is reloaded, and a
     * progress dialog is cancelled on both the success and error paths.
     */
    internal fun linkedEventOrLoadEvents(ride: Ride) {
        if (linkedEvent == null) {
            subscribeAsync(backend.rideEvent.list(ride.id,0), {
                refreshLinkedEvents(it)
            })
            return
        }
        if (ride.owner?.id != linkedEvent?.owner?.id)
            return
        val simpleIndeterminate = ProgressDialogUtils.getSimpleIndeterminate(this,
                R.string.loading,
                R.string.event_linked_in_progress, true)
        simpleIndeterminate.show()
        // flatMap makes the list request start only after the post emits.
        val observable = backend.rideEvent.post(ride.id, linkedEvent?.id).flatMap {
            backend.rideEvent.list(ride.id,0).prepareAsync()
        }
        subscribeAsync(observable, {
            simpleIndeterminate.cancel()
            Toast.makeText(this@RideActivity, R.string.an_error_occured, Toast.LENGTH_LONG).show()
        }, {
            refreshLinkedEvents(it)
            simpleIndeterminate.cancel()
        })
    }

    /**
     * The tab is added only for a non-empty list while the tab layout exists and the activity is
     * not finishing. The subject still receives the list either way, even when it is empty.
     */
    private fun refreshLinkedEvents(events: List<Event>) {
        if (!events.isEmpty() && tabLayout != null  && ! isFinishing ) {
            //add Event tab
            ridePagerAdapter.fragments.add(listEventFragment)
            ridePagerAdapter.notifyDataSetChanged()
            tabLayout!!.addTab(
                    tabLayout!!.newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_event))
            )
            // For example, 3 events give "3", then associated_events and to_this_roadbook. One
            // event uses the singular string.
            val text = if (events.size > 1) "${events.size} ${getString(R.string.associated_events)} ${getString(R.string.to_this_roadbook)}" else "1 ${getString(R.string.associated_event)} ${getString(R.string.to_this_roadbook)}"
            // Clicking the notification opens PAGE_EVENT, which is index 3 because the events
            // fragment is appended after the three fixed pages.
            BusUtils.getInstance().post(SnackNotificationWrapper(text, SnackNotification.INFO,
                {
                    //onclick, open the events tab
                    viewPager?.setCurrentItem(PAGE_EVENT, true)
                }, resources.getColor(R.color.md_blue_grey_700)
            ))
        }
        linkedEventsPublishSubject.onNext(events)
    }

    private fun loadRideView() {
        // Tabs are added only when none exist yet, in the same order as PAGE_OVERVIEW, PAGE_MAP
        // and PAGE_WALL.
        if (tabLayout != null && tabLayout!!.tabCount == 0) {
            tabLayout?.addTab(
                    tabLayout!!.newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_assignment))
            )
            tabLayout?.addTab(
                    tabLayout!!.newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_map))
            )
            tabLayout?.addTab(
                    tabLayout!!.newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_view_compact))
            )
        }
    }

    /**
     * The up arrow goes through onBackPressed, so on a non-overview page it first returns to the
     * overview.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Any exception while requesting the image is printed and swallowed. The chosen URI is stored
     * so onActivityResult can use it later.
     */
    fun selectPhoto() {
        try {
            PhotoEditUtils.requestImageIntent(this, {
                setSelectedImageUri(it)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks are ignored; a camera capture returns no data.
        if (resultCode == Activity.RESULT_OK) {
            // The stored URI is passed along so a camera capture without returned data can still
            // be resolved.
            PhotoEditUtils.onImageActivityResult(this,
                    requestCode, resultCode, data,
                    getSelectedImageUri() ) {
                imageUri ->
                ImageUploadDialogFragment.newInstance("$imageUri", object : ImageUploadCallback {
                    override fun doUploadImage(photoName: String?, entities: TagEntities?, uri: Uri?) {
                        val intent = Intent(this@RideActivity, ImageUploaderIntentService::class.java)
                        intent.putExtra(ImageUploaderIntentService.Companion.ID, rideId)
                        intent.putExtra(ImageUploaderIntentService.UPLOAD_SELECTOR, ImageUploaderIntentService.Companion.UPLOAD_SELECT_RIDE_PHOTO)
                        intent.putExtra(ImageUploaderIntentService.IMAGE_PATH, uri)
                        intent.putExtra(ImageUploaderIntentService.PHOTO_NAME, photoName)
                        intent.putExtra(ImageUploaderIntentService.PHOTO_IS_PUBLIC, false)
                        if (entities != null)
                            intent.putExtra(ImageUploaderIntentService.TAG_ENTITIES, entities as Serializable)
                        this@RideActivity.startService(intent)
                        Toast.makeText(this@RideActivity, this@RideActivity.getString(R.string.the_picture_upload_is_in_progress), Toast.LENGTH_LONG).show()
                    }
                }).show(supportFragmentManager, "dialog")
            }
        }
    }

    /**
     * Back leaves the screen only from the overview page; any other page returns to the overview
     * first. From the map, the first back shows the overview and the second one exits.
     */
    override fun onBackPressed() {
        if (viewPager != null && viewPager?.currentItem == PAGE_OVERVIEW) {
            super.onBackPressed()
        } else {
            viewPager?.setCurrentItem(PAGE_OVERVIEW, true)
        }
    }

    /**
     * Always returns true, whether or not the ride has loaded.
     */
    fun goToEditRideActivity(): Boolean {
        ride?.goToEdit(this)
        return true
    }

    /**
     * Builds a plain-text send intent whose body is the ride's share text.
     */
    fun getShareIntent(ride: Ride): Intent {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, ride.getShareText(this))
        return share
    }

    /**
     * These page indices must match the order in which the tabs and fragments are added.
     */
    companion object {
        const val PAGE_OVERVIEW = 0
        const val PAGE_MAP = 1
        const val PAGE_WALL = 2
        const val PAGE_EVENT = 3
        const val REQUEST_EDIT = "requestEdit"
        const val LINKED_EVENT = "linkedEvent"
        const val ID = "id"
        const val PAGE = "page"
    }

}
