/*
 * Serves the two ride-editing pages to a ViewPager from a list that is built once, when the
 * adapter is made.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import io.dravitra.u470584465854a929095.fragments.ride.EditRideInfoFragment
import io.dravitra.u470584465854a929095.fragments.ride.EditRideMapFragment

/**
 * The pages of the ride editor: the map, where the locations are placed, then the name and
 * description, where the ride is submitted.
 */
class EditRideFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val fragments: ArrayList<Fragment> = arrayListOf(EditRideMapFragment(), EditRideInfoFragment())

    /**
     * Returns the same fragment instance for a position every time. Because the count follows the
     * list's size, adding a page to the list is enough.
     */
    override fun getItem(position: Int): Fragment = fragments[position]
    override fun getCount() = fragments.size
}
