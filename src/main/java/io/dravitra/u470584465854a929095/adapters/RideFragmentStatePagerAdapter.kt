/*
 * Feeds a state-saving view pager three fixed pages, created once when the adapter is built:
 * overview, map and ride wall, in that order.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.ride.MapFragment
import io.dravitra.u470584465854a929095.fragments.ride.OverviewFragment
import io.dravitra.u470584465854a929095.fragments.ride.RideWallFragment

class RideFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

  /**
   * The same instances live as long as the adapter, so getItem returns the same fragment for a
   * position every time; only positions 0 to 2 exist.
   */
  val fragments: ArrayList<Fragment> = arrayListOf(OverviewFragment(), MapFragment(), RideWallFragment())

  override fun getItem(position: Int): Fragment {
    return fragments[position]
  }

  override fun getCount(): Int {
    return fragments.size
  }
}
