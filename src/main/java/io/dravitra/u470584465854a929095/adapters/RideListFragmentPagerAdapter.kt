/*
 * Supplies a two-page pager in which each getItem call builds a new list fragment, the roadbook
 * list at position 0 and the roadtrip list at 1.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import io.dravitra.u470584465854a929095.fragments.ride.ListRoadbookFragment
import io.dravitra.u470584465854a929095.fragments.ride.ListRoadtripFragment

class RideListFragmentPagerAdapter(val fm: FragmentManager) : FragmentPagerAdapter(fm) {


  /**
   * Returns a new fragment for LIST_ROADBOOK_FRAGMENT and LIST_ROADTRIP_FRAGMENT; every other position yields null.
   */
  override fun getItem(position: Int): Fragment? {
    return if (position == LIST_ROADBOOK_FRAGMENT)
      ListRoadbookFragment()
    else if (position == LIST_ROADTRIP_FRAGMENT)
      ListRoadtripFragment()
    else
      null
  }

  override fun getCount(): Int {
    // Fixed at 2 to match the two positions that getItem turns into fragments.
    return 2
  }

  companion object {
    val LIST_ROADBOOK_FRAGMENT = 0
    /**
     * The setter is private, so this can only change inside the companion; getItem compares
     * positions against this value and LIST_ROADBOOK_FRAGMENT.
     */
    var LIST_ROADTRIP_FRAGMENT = 1
      private set
  }
}
