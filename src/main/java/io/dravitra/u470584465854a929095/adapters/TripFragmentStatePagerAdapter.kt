/*
 * Supplies the three pages of a trip screen in a fixed order: overview, steps and wall.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.trip.OverviewFragment
import io.dravitra.u470584465854a929095.fragments.trip.TripStepFragment
import io.dravitra.u470584465854a929095.fragments.trip.TripWallFragment

class TripFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * Returns a new fragment on every call, and FragmentStatePagerAdapter decides when to call
     * again. Positions other than 1 and 2 give the overview page.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return OverviewFragment()
            1 -> return TripStepFragment()
            2 -> return TripWallFragment()
            else -> return OverviewFragment()
        }
    }

    override fun getCount(): Int {
        // Fixed at 3, so the pager only asks for positions 0 to 2.
        return 3
    }
}
