package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.home.profile.FriendFragment
import io.dravitra.u470584465854a929095.fragments.home.profile.OverviewFragment
import io.dravitra.u470584465854a929095.fragments.home.profile.PhotoAlbumFragment
import io.dravitra.u470584465854a929095.fragments.home.profile.ProfileWallFragment
import io.dravitra.u470584465854a929095.fragments.home.profile.PointOfInterestFragment
import io.dravitra.u470584465854a929095.fragments.home.profile.RideFragment
import io.dravitra.u470584465854a929095.fragments.user.ListRoadtripFragment

class HomeProfileFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * Fragments are created once with the adapter and reused, so the tab order overview, wall,
     * photos, friends, rides, trips, points of interest is fixed.
     */
    val fragments = arrayListOf<Fragment>(OverviewFragment(),
            ProfileWallFragment(),PhotoAlbumFragment(),
            FriendFragment(), RideFragment(), ListRoadtripFragment(), PointOfInterestFragment())
    /**
     * Positions outside 0..6 throw from the list index.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
