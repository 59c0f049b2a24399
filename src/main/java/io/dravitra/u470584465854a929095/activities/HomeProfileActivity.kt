/*
 * Shows a user's profile screen: a collapsing toolbar over a cover image, and seven icon tabs kept
 * in step with a ViewPager of fragments. onCreate builds the layout and links tabs and pager both
 * ways. It fills in the name, status and cover from the cached account, registers a bus listener
 * and can open the page named in the intent's "page" extra. Photo-change events from the bus
 * replace the cover and save a freshly fetched account. Back and Up first return to the overview
 * page, and only leave the screen from there.
 */
package io.dravitra.u470584465854a929095.activities

import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.otto.Subscribe
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.HomeProfileFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.fromURLToDrawable
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.models.Photo
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.ImageEffects
import io.dravitra.u470584465854a929095.views.MyAppBarLayout
import io.dravitra.u470584465854a929095.views.MyCollapsingToolbarLayout

import rx.Observable
import rx.subjects.PublishSubject

class HomeProfileActivity : BaseActivity() {

    /**
     * Views are bound optionally, so they are nullable, and most uses go through safe calls.
     */
    private val collapsingToolbarLayout: MyCollapsingToolbarLayout? by bindOptionalView(R.id.collapsing_toolbar)
    private val appBarLayout: MyAppBarLayout? by bindOptionalView(R.id.appbar_layout)
    private val backdropCoverImageView: ImageView? by bindOptionalView(R.id.backdrop_cover)
    private val titleTextView: TextView? by bindOptionalView(R.id.title)
    private val toolbarTitleTextView: TextView? by bindOptionalView(R.id.my_toolbar_title)
    val subtitleTextView: TextView? by bindOptionalView(R.id.subtitle)
    val mViewPager: ViewPager? by bindOptionalView(R.id.pager)
    private val tabLayout: TabLayout? by bindOptionalView(R.id.tab_layout)
    private val homeProfilePagerAdapter:HomeProfileFragmentStatePagerAdapter by lazy { HomeProfileFragmentStatePagerAdapter(supportFragmentManager) }
    /**
     * Not cached: each subscriber, such as each photo change event, fetches the account again.
     */
    private val account: Observable<User> by lazy { backend.account.get().prepareAsync() }
    val ridesPublishSubject: PublishSubject<List<Ride>> by lazy { PublishSubject.create<List<Ride>>() }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_home_profile)

        doUseToolbarWithTabLayoutAndParallax(appBarLayout,collapsingToolbarLayout)

        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setDisplayShowTitleEnabled(true)

        backdropCoverImageView?.setImageResource(R.mipmap.splash)

        mViewPager?.adapter = homeProfilePagerAdapter

        // Keeps the tab strip and toolbar in step with swipes: swiping to page 2 selects tab 2 and
        // collapses the toolbar, while returning to page 0 expands it again.
        mViewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                tabLayout?.getTabAt(position)?.select()
                if (position==0) {
                    appBarLayout?.expandToolbar(true)
                } else {
                    appBarLayout?.collapseToolbar(true)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })


        // Completes the two-way link with the page listener above. When a swipe selects a tab,
        // this calls setCurrentItem with the position the pager already shows.
        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                mViewPager?.setCurrentItem(tab.position, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })


        // The limit of 10 is above the seven tabs, so each page stays alive once it has been
        // created.
        mViewPager?.setOffscreenPageLimit(10)

        mActionBar?.setDisplayShowTitleEnabled(true)

        // The subtitle is set only when a status exists; otherwise it keeps its earlier text.
        backend.accountGetFromCache.subscribe {
            titleTextView?.text = it.fullName
            toolbarTitleTextView?.text = it.fullName
            if (it.currentStatus != null) {
                subtitleTextView?.text = it.currentStatus!!.displayedName
            }
            changeProfilePhoto(it.profilePhoto)
        }

        // This registration is matched by the unregister in onDestroy. Without it, the bus would
        // keep a reference to this activity after it is gone.
        BusUtils.getInstance().register(onPhotoChangeListener)

        // Tabs are added before the requested page is applied, so the tab for that page exists
        // when onPageSelected selects it.
        loadProfileView()

        // The default of -1 means no page was requested. For example, passing PAGE_RIDE (4) opens
        // the fifth tab.
        val page = intent.getIntExtra(PAGE, -1)
        if (page > -1) {
            mViewPager?.setCurrentItem(page, true)
        }

        // Setting the status bar color needs API 21, so older devices keep the default. A splash
        // image loaded from the URL replaces the built-in splash backdrop.
        sharedApp?.let {
            it.primaryColor?.let {
                val sColor = it.toColor()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = sColor
                }
            }
            it.splashBackgroundImageURL?.let {
                it.fromURLToDrawable(this, {
                    backdropCoverImageView?.setImageDrawable(it)
                })
            }
        }
    }

    /**
     * A null photo returns early, so the current cover and its click listener stay as they are.
     * The splash resource is shown while loading and on failure. Only a successful load gets the
     * darkening color filter.
     */
    private fun changeProfilePhoto(photo: Photo?) {
        if (photo == null) {
            return
        }
        Picasso.with(this)
                .load(photo.highURL)
                .fit()
                .centerCrop()
                .placeholder(R.mipmap.splash)
                .error(R.mipmap.splash)
                .into(backdropCoverImageView!!, object : Callback {
                    override fun onSuccess() {

                        backdropCoverImageView?.drawable?.colorFilter = ImageEffects.darkerColorfilter()
                    }

                    override fun onError() {

                    }
                })

        // Each call replaces the earlier click listener, so tapping the cover opens the most
        // recently set photo.
        backdropCoverImageView?.setOnClickListener {
            photo.onClick(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BusUtils.getInstance().unregister(onPhotoChangeListener)
    }

    /**
     * The tabCount check keeps tabs from being added twice. The tab order must match the adapter's
     * pages and the PAGE_ indices below.
     */
    private fun loadProfileView() {
        tabLayout!!.apply {
            if (tabCount == 0) {
                addTab(newTab().setIcon(IconUtils.getActionBarIcon(this@HomeProfileActivity, GoogleMaterial.Icon.gmd_assignment_ind)))
                addTab(newTab().setIcon(IconUtils.getActionBarIcon(this@HomeProfileActivity, GoogleMaterial.Icon.gmd_view_compact)))
                addTab(newTab().setIcon(IconUtils.getActionBarIcon(this@HomeProfileActivity, GoogleMaterial.Icon.gmd_photo_camera)))
                addTab(newTab().setIcon(IconUtils.getActionBarIcon(this@HomeProfileActivity, GoogleMaterial.Icon.gmd_people)))
                addTab(newTab().setIcon(IconUtils.getActionBarIcon(this@HomeProfileActivity, GoogleMaterial.Icon.gmd_directions)))
                addTab(newTab().setIcon(IconUtils.getActionBarIcon(this@HomeProfileActivity, GoogleMaterial.Icon.gmd_motorcycle)))
                addTab(newTab().setIcon(IconUtils.getActionBarIcon(this@HomeProfileActivity, GoogleMaterial.Icon.gmd_place)))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * From any other page, Back returns to the overview, and a second Back leaves the screen. The
     * Up button follows the same path.
     */
    override fun onBackPressed() {
        if (mViewPager?.currentItem==PAGE_OVERVIEW) {
            super.onBackPressed()
        } else {
            mViewPager?.setCurrentItem(PAGE_OVERVIEW, true)
        }
    }

    // Bus listener: refreshes the cover photo and saves the updated account
    private val onPhotoChangeListener = object {
        @Subscribe
        fun onPhotoChange(photo: Photo) {
            changeProfilePhoto(photo)
            // The account is fetched again after every photo change so the saved copy includes
            // the new photo.
            account.subscribe {
                AccountPersistence(this@HomeProfileActivity).save(it)
            }
        }
    }

    /**
     * Page indices used for the PAGE intent extra and by onBackPressed.
     */
    companion object {

        const val PAGE_OVERVIEW = 0
        const val PAGE_WALL = 1
        const val PAGE_PHOTO_ALBUM = 2
        const val PAGE_FRIEND = 3
        const val PAGE_RIDE = 4
        const val PAGE_TRIP = 5
        const val PAGE_POINT_OF_INTEREST = 6
        const val PAGE_GROUP = 5

        /**
         * Key of the intent extra that onCreate reads to choose the starting page.
         */
        const val PAGE = "page"
    }
}
