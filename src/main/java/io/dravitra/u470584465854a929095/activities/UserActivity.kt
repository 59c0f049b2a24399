/*
 * Shows one user's profile: a collapsing app bar with a backdrop image, title and subtitle, above
 * a tab strip and a view pager. onCreate reads the user id from the intent extras and builds one
 * cached user stream, then subscribes to it twice. The first subscription fills the action bar.
 * The second waits for the cached account, then chooses a full or limited pager adapter, fills the
 * header views, loads the photo and adds matching tabs. Tabs and pages drive each other both ways,
 * and Back returns to the overview page before leaving the screen.
 */
package io.dravitra.u470584465854a929095.activities

import android.os.Build
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.UserFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.adapters.UserLimitedFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.fromURLToDrawable
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.ImageEffects
import io.dravitra.u470584465854a929095.views.MyAppBarLayout
import io.dravitra.u470584465854a929095.views.MyCollapsingToolbarLayout

import rx.Observable
import rx.subjects.PublishSubject

class UserActivity : BaseActivity() {

    private val coordinatorLayout: CoordinatorLayout? by bindOptionalView(R.id.coordinator_layout)
    private val collapsingToolbarLayout: MyCollapsingToolbarLayout? by bindOptionalView(R.id.collapsing_toolbar)
    internal val appBarLayout: MyAppBarLayout? by bindOptionalView(R.id.appbar_layout)
    internal val backdropCoverImageView: ImageView? by bindOptionalView(R.id.backdrop_cover)
    internal val titleTextView: TextView? by bindOptionalView(R.id.title)
    internal val toolbarTitleTextView: TextView? by bindOptionalView(R.id.my_toolbar_title)
    internal val subtitleTextView: TextView? by bindOptionalView(R.id.subtitle)

    internal val tabLayout: TabLayout? by bindOptionalView(R.id.tab_layout)
    val mViewPager: ViewPager? by bindOptionalView(R.id.pager)

    /**
     * Read lazily, on the first access to obsUser in onCreate; the !! throws if the intent carries
     * no extras, and getLong gives 0 when the ID key is absent.
     */
    private val userId: Long by lazy { intent.extras!!.getLong(ID) }

    /**
     * cache() lets both subscriptions in onCreate share a single backend request and receive the
     * same User.
     */
    val obsUser: Observable<User> by lazy { backend.user.get(userId).prepareAsync().cache() }
    val ridesPublishSubject: PublishSubject<List<Ride>> by lazy { PublishSubject.create<List<Ride>>() }
    internal var userPagerAdapter: FragmentStatePagerAdapter? = null
    /**
     * Set only by the first subscription in onCreate, so it stays null until the user arrives or
     * if the request fails.
     */
    var user: User? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_user)
        doUseToolbarWithTabLayoutAndParallax(appBarLayout, collapsingToolbarLayout)
        initSnackNotification(coordinatorLayout)

        // The splash image fills the backdrop until the user's photo or the shared app's
        // background image replaces it.
        Picasso.with(this)
                .load(R.mipmap.splash)
                .into(backdropCoverImageView)

        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setDisplayShowTitleEnabled(true)
        // The error handler is empty, so a failed load leaves the action bar title and subtitle
        // unset.
        obsUser.subscribe({ user ->
            this@UserActivity.user = user
            mActionBar?.setTitle(this@UserActivity.user?.fullName)
            if (this@UserActivity.user?.currentStatus != null) {
                mActionBar?.setSubtitle(this@UserActivity.user?.currentStatus?.displayedName)
            }
        }, { })
        // Tab taps move the pager here; the page-change listener below moves the selected tab
        // back, which keeps the two in step.
        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                mViewPager?.setCurrentItem(tab.position, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        obsUser.subscribe({ user ->
            backend.accountGetFromCache.subscribeAsync { mAcc ->
                var adapter: FragmentStatePagerAdapter
                // Friends and the account's own profile get the full adapter, and everyone else
                // gets the limited one. loadProfileView uses the same test, so the number of tabs
                // matches the number of pages.
                if (user != null && (user.isFriend || user.id == mAcc.id)) {
                    adapter = UserFragmentStatePagerAdapter(supportFragmentManager)
                } else {
                    adapter = UserLimitedFragmentStatePagerAdapter(supportFragmentManager)
                }
                userPagerAdapter = adapter
                mViewPager?.adapter = userPagerAdapter
                mViewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    // Only page 0 expands the app bar. For example, swiping to page 2 selects tab
                    // 2 and collapses the toolbar.
                    override fun onPageSelected(position: Int) {
                        tabLayout?.getTabAt(position)?.select()
                        if (position == PAGE_OVERVIEW) {
                            appBarLayout?.expandToolbar(true)
                        } else {
                            appBarLayout?.collapseToolbar(true)
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {

                    }
                })
                // The pager keeps up to four pages on each side of the current one alive. From
                // page 0 of six, pages 1 to 4 stay loaded.
                mViewPager?.offscreenPageLimit = 4

                titleTextView?.text = user?.fullName
                toolbarTitleTextView?.text = user?.fullName
                if (user.currentStatus != null) {
                    subtitleTextView?.text = user.currentStatus?.displayedName
                }
                if (user.displayedPhoto?.highURL != null) {
                    // The !! throws if the layout has no backdrop view, although the other
                    // backdrop accesses are null-safe.
                    Picasso.with(this)
                            .load(user.displayedPhoto?.highURL)
                            .fit()
                            .centerCrop()
                            .placeholder(R.mipmap.splash)
                            .error(R.mipmap.splash)
                            .into(backdropCoverImageView!!, object : Callback {
                                // The darkening filter is applied only after the photo loads, so
                                // the splash placeholder and error image stay undimmed.
                                override fun onSuccess() {
                                    backdropCoverImageView
                                            ?.drawable
                                            ?.setColorFilter(ImageEffects.darkerColorfilter())
                                }

                                override fun onError() {

                                }
                            })

                    // The click listener is attached only when a high-resolution URL exists, and
                    // the photo's own onClick handles the tap.
                    backdropCoverImageView?.setOnClickListener { user.displayedPhoto?.onClick(this@UserActivity) }
                }

                loadProfileView(user, mAcc)
            }
        }, { })
        if (sharedApp != null) {
            if (sharedApp?.primaryColor != null) {
                val colorPrimary = sharedApp?.primaryColor?.toColor()
                // window.statusBarColor exists only from API 21, so older devices keep their
                // default status bar. The !! throws if toColor yields null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = colorPrimary!!
                }
            }
            if (sharedApp?.splashBackgroundImageURL != null) {
                sharedApp?.splashBackgroundImageURL?.fromURLToDrawable(this) { drawable ->
                    backdropCoverImageView?.setImageDrawable(drawable)
                }

            }
        }
    }

    /**
     * Tabs are added only while the strip is empty, so a second call does not add them again. A
     * friend or the own profile gets six tabs, in the order overview, wall, photos, people,
     * directions, place. Anyone else gets two tabs, overview then people, which puts people at
     * index 1 rather than 3.
     */
    internal fun loadProfileView(mUser: User, mAcc: User) {
        if (tabLayout?.tabCount == 0) {
            // Wall and photo tabs are only shown to friends and to the user themself
            val isFriend = mUser.isFriend || mUser.id == mAcc.id
            tabLayout!!.addTab(tabLayout!!.newTab().setIcon(getIconDrawable(GoogleMaterial.Icon.gmd_assignment_ind)))
            if (isFriend) {
                tabLayout!!.addTab(tabLayout!!.newTab().setIcon(getIconDrawable(GoogleMaterial.Icon.gmd_view_compact)))
                tabLayout!!.addTab(tabLayout!!.newTab().setIcon(getIconDrawable(GoogleMaterial.Icon.gmd_photo_camera)))
            }
            tabLayout!!.addTab(tabLayout!!.newTab().setIcon(getIconDrawable(GoogleMaterial.Icon.gmd_people)))
            if (isFriend) {
                tabLayout!!.addTab(tabLayout!!.newTab().setIcon(getIconDrawable(GoogleMaterial.Icon.gmd_directions)))
                tabLayout!!.addTab(tabLayout!!.newTab().setIcon(getIconDrawable(GoogleMaterial.Icon.gmd_place)))
            }
        }
    }

    /**
     * Each icon is tinted with colorSeventh and sized for the action bar, so all tabs look the
     * same.
     */
    private fun getIconDrawable(icon: IIcon): IconicsDrawable {
        return IconicsDrawable(this, icon)
                .colorRes(R.color.colorSeventh)
                .actionBar()
    }

    /**
     * The Up arrow goes through onBackPressed, so it also returns to the overview page first
     * rather than leaving at once.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * On page 3, Back slides to page 0, and a second Back finishes the activity through the
     * superclass.
     */
    override fun onBackPressed() {
        if (mViewPager != null && mViewPager!!.currentItem == PAGE_OVERVIEW) {
            super.onBackPressed()
            return
        }
        mViewPager?.setCurrentItem(PAGE_OVERVIEW, true)
    }

    companion object {

        /**
         * Page 0 is the overview page, and it is the only page constant this class reads.
         */
        val PAGE_OVERVIEW = 0
        var PAGE_WALL = 1
            private set
        var PAGE_PHOTO_ALBUM = 2
            private set
        var PAGE_POINT_OF_INTEREST = 3
            private set
        var PAGE_RIDE = 4
            private set
        var PAGE_CLUB = 5
            private set
        var PAGE_FRIEND = 3
            private set
        /**
         * This is the intent extra key that userId reads the profile's id from.
         */
        var ID: String = "id"
            private set
    }

}
