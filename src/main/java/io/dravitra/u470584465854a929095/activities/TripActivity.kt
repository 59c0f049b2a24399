/*
 * Shows one trip in a tabbed screen. The trip id comes from the launching intent, and the trip is
 * loaded from the backend to fill the action bar title and subtitle. A view pager and a tab layout
 * follow each other's selection. The toolbar expands on the overview page and collapses on the
 * other pages. Back, and the home arrow, first return to the overview page and only leave the
 * activity from there.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast

import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.TripFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.Trip
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.MyAppBarLayout

import rx.Observable

class TripActivity : BaseActivity() {

    companion object {

        /**
         * PAGE and ID are intent extra keys, and the PAGE_* values are pager positions. Only ID is
         * read in this class.
         */
        val PAGE = "page"
        val ID = "id"
        val PAGE_OVERVIEW = 0
        val PAGE_STEP = 1
        val PAGE_WALL = 2
        val PAGE_PHOTO = 3

    }

    private val coordinatorLayout: CoordinatorLayout? by bindOptionalView(R.id.coordinator_layout)
    private val appBarLayout: MyAppBarLayout? by bindOptionalView(R.id.appbar_layout)
    private val backdropCoverImageView: ImageView? by bindOptionalView(R.id.backdrop_cover)

    private val tabLayout: TabLayout? by bindOptionalView(R.id.tab_layout)
    val viewPager: ViewPager? by bindOptionalView(R.id.pager)

    var trip: Trip? = null

    /**
     * Read once, on first access. It is -1 when the launching intent has no ID extra.
     */
    val tripId by lazy {
        intent.getLongExtra(ID, -1)
    }

    /**
     * cache() lets every subscriber share one emission instead of running the source again.
     */
    val obsAccount: Observable<User> by lazy {
        backend.accountGetFromCache.cache()
    }

    val obsTrip: Observable<Trip> by lazy {
        backend.trip[tripId].prepareAsync().cache()
    }

    /**
     * Built lazily so that supportFragmentManager is only touched once onCreate uses the adapter.
     */
    private val tripPagerAdapter: TripFragmentStatePagerAdapter by lazy {
         val fm = supportFragmentManager
        TripFragmentStatePagerAdapter(fm)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_trip)

        initSnackNotification(coordinatorLayout)
        backdropCoverImageView?.setImageResource(R.mipmap.splash)

        viewPager?.adapter = tripPagerAdapter

        // Tapping a tab scrolls the pager, and that fires onPageSelected. It then calls select()
        // on the tab that is already selected, which lands in the empty onTabReselected, so the
        // round trip stops there.
        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.setCurrentItem(tab.position, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the tab highlight and the toolbar state in step with swipes, not only with tab
            // taps.
            override fun onPageSelected(position: Int) {
                tabLayout?.getTabAt(position)?.select()
                menuItemOptions(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)

        loadData()

        loadRideView()
    }

    /**
     * Position 0 expands the app bar, and positions 1 or 2 collapse it, both animated.
     */
    private fun menuItemOptions(position: Int) {
        if (position == PAGE_OVERVIEW) {
            appBarLayout?.expandToolbar(true)
        } else {
            appBarLayout?.collapseToolbar(true)
        }
    }

    /**
     * On error the activity finishes and shows a long toast. On success the trip is stored and the
     * title is set to its name, with a subtitle of the "by" string followed by the owner's
     * displayed name.
     */
    private fun loadData() {
        backend.trip[tripId].subscribeAsync({
            it.printStackTrace()
            finish()
            Toast.makeText(this, R.string.an_error_occured, Toast.LENGTH_LONG).show()
        }, { mTrip: Trip ->
            trip = mTrip
            mActionBar?.title = trip?.name
            mActionBar?.subtitle = "${getString(R.string.by)} ${trip?.owner?.displayedName}"
            mToolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))
        })
    }

    /**
     * The tabCount check keeps a second call from adding duplicate tabs. The three tabs are added
     * in order at positions 0, 1 and 2.
     */
    private fun loadRideView() {
        tabLayout?.let {
            if (it.tabCount == 0) {
                it.addTab(it.newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_assignment)))
                it.addTab(it.newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_explore)))
                it.addTab(it.newTab().setIcon(IconUtils.getActionBarIcon(this, GoogleMaterial.Icon.gmd_view_compact)))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // Sends the home arrow through onBackPressed so that it gets the same
            // return-to-overview behavior.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * For example, on page 2 the first back press returns to page 0, and a second press closes the
     * activity.
     */
    override fun onBackPressed() {
        if (viewPager?.currentItem == PAGE_OVERVIEW) {
            super.onBackPressed()
        } else {
            viewPager?.setCurrentItem(PAGE_OVERVIEW, true)
        }
    }

    /**
     * Returns a plain-text send intent with only its type set.
     */
    fun getShareIntent(trip: Trip): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        return shareIntent
    }

    fun goToEditTripActivity(): Boolean {
        return true
    }

}
