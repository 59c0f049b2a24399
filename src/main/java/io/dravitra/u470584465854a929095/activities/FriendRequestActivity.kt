/*
 * Shows the user's friend requests in a two-tab pager of received and pending requests, tinted
 * with the app's primary color. The list is fetched once through a cached observable, and its
 * incoming and outgoing counts go into the action bar subtitle. The pager and tab layout each
 * listen to the other, so swiping selects the matching tab and tapping a tab scrolls the pager.
 * Tabs are added last in onCreate, after both listeners exist.
 */
package io.dravitra.u470584465854a929095.activities

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.FriendRequestFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.models.FriendRequest

import rx.Observable

class FriendRequestActivity : BaseActivity() {

    private val pager: ViewPager? by bindOptionalView(R.id.pager)
    private val tabLayout: TabLayout? by bindOptionalView(R.id.tab_layout)
    /**
     * Built on first access, which happens in onCreate after the layout is set.
     */
    private val adapter by lazy {
        FriendRequestFragmentStatePagerAdapter(supportFragmentManager)
    }


    private val toolbar: Toolbar? by bindOptionalView(R.id.my_toolbar)

    /**
     * cache() keeps the emitted result, so any later subscriber gets it without a second list
     * call.
     */
    val obsFriendRequests: Observable<FriendRequest> by lazy {
        backend.friendRequest.list()
                .prepareAsync().cache()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set here, before any of the bound views above are read.
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_friend_request)


        sharedApp?.changeTheme(this)

        // Both bars are tinted only when primaryColor converts to a non-null color; otherwise they
        // keep their layout colors.
        sharedApp?.primaryColor?.toColor()?.let {
            toolbar?.setBackgroundColor(it)

            tabLayout?.setBackgroundColor(it)
        }

        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.title = getString(R.string.friend_requests)

        // With 3 incoming and 1 outgoing the subtitle reads "3 received / 1 pending"; the empty
        // error handler leaves it unset on failure.
        obsFriendRequests.subscribe({
            mActionBar?.subtitle = "${it.incoming.size} ${getString(R.string.received)} / ${it.outgoing.size} ${getString(R.string.pending)}"
        }, { })

        pager?.adapter = adapter

        pager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                tabLayout?.getTabAt(position)?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager?.setCurrentItem(tab.position, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })


        loadFriendRequestView()
    }

    private fun loadFriendRequestView() {
        // Tabs are added only when the action bar reports zero tabs, putting received at position
        // 0 and pending at 1. The !! calls throw if the action bar or tab layout is null.
        if(mActionBar!!.tabCount==0) {
            tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.received)))
            tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.pending)))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow behaves exactly like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
