package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.user.FriendFragment
import io.dravitra.u470584465854a929095.fragments.user.OverviewFragment
import io.dravitra.u470584465854a929095.fragments.user.PhotoAlbumFragment
import io.dravitra.u470584465854a929095.fragments.user.PointOfInterestFragment
import io.dravitra.u470584465854a929095.fragments.user.RideFragment
import io.dravitra.u470584465854a929095.fragments.user.UserWallFragment

/**
 * Pager with six user tabs: overview, wall, photo album, friends, rides and points of interest.
 */
class UserFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {

        // Any position other than 0 to 5 gives an overview page. getCount must stay equal to the
        // number of cases.
        return when(position) {
            0 -> OverviewFragment()
            1 -> UserWallFragment()
            2 -> PhotoAlbumFragment()
            3 -> FriendFragment()
            4 -> RideFragment()
            5 -> PointOfInterestFragment()
            else -> OverviewFragment()
        }

    }

    override fun getCount(): Int {
        return 6
    }
}
