package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.user.FriendFragment
import io.dravitra.u470584465854a929095.fragments.home.profile.OverviewFragment
import io.dravitra.u470584465854a929095.fragments.user.PhotoAlbumFragment
import io.dravitra.u470584465854a929095.fragments.home.profile.ProfileWallFragment

class HomeProfileFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * Fragments are created once with the adapter and reused, so the tab order overview, wall,
     * photos, friends is fixed.
     */
    val fragments = arrayListOf<Fragment>(OverviewFragment(),
            ProfileWallFragment(),PhotoAlbumFragment(),
            FriendFragment())
    /**
     * Positions outside 0..3 throw from the list index.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
