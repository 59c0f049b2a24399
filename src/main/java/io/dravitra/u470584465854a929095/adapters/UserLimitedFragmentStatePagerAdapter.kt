/*
 * Pager with two user tabs: overview at position 0 and friends at position 1; any other position
 * gives an overview page.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.user.FriendFragment
import io.dravitra.u470584465854a929095.fragments.user.OverviewFragment

class UserLimitedFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {

        return when(position) {
            0 -> OverviewFragment()
            1 -> FriendFragment()
            else -> OverviewFragment()
        }

    }

    /**
     * Must equal the number of when cases in getItem.
     */
    override fun getCount(): Int {
        return 2
    }
}
