/*
 * Shows the ride lists in a swipeable pager under the activity's toolbar, opening on the roadtrip
 * page when the launching intent asks for it. onCreate sets up the layout through the base class,
 * hooks snack notifications to the coordinator layout, then init styles the action bar and
 * attaches the pager adapter.
 */
package io.dravitra.u470584465854a929095.activities

import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewPager
import android.view.MenuItem

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.RideListFragmentPagerAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView

class RideListActivity : BaseActivity() {

    private val viewPager: ViewPager? by bindOptionalView(R.id.pager)
    private val coordinatorLayout: CoordinatorLayout? by bindOptionalView(R.id.coordinator_layout)
    /**
     * Built lazily, on its first use in init.
     */
    private val pagerAdapter by lazy { RideListFragmentPagerAdapter(supportFragmentManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before init so the toolbar and pager exist when init configures them.
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_ride_list)
        initSnackNotification(coordinatorLayout)
        init()
    }

    private fun init() {
        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.title_roadbooks_and_roadtrips)
        mToolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))
        viewPager?.adapter = pagerAdapter
        // Any other value, including ROADBOOK or a missing extra, leaves the pager on its initial
        // item.
        if (intent.getStringExtra(PAGE) == ROADTRIP) viewPager?.currentItem = RideListFragmentPagerAdapter.LIST_ROADTRIP_FRAGMENT
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow calls onBackPressed, so it behaves exactly like the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Launchers put PAGE as the extra key, with one of the values below.
     */
    companion object {
        const val PAGE = "page"
        const val ROADTRIP = "roadtrip"
        const val ROADBOOK = "roadbook"
    }

}
