package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import io.dravitra.u470584465854a929095.fragments.ride.EditRideMapFragment

/**
 * The pages of the ride editor; the map, where the locations are placed, is the only one.
 */
class EditRideFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val fragments: ArrayList<Fragment> = arrayListOf(EditRideMapFragment())

    override fun getItem(position: Int): Fragment = fragments[position]
    override fun getCount() = fragments.size
}
