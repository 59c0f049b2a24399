package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import io.dravitra.u470584465854a929095.fragments.ride.ListRoadbookFragment

class RideListFragmentPagerAdapter(val fm: FragmentManager) : FragmentPagerAdapter(fm) {


  /**
   * Returns a new fragment only for LIST_ROADBOOK_FRAGMENT; every other position yields null.
   */
  override fun getItem(position: Int): ListRoadbookFragment? {
    return if (position == LIST_ROADBOOK_FRAGMENT)
      ListRoadbookFragment()
    else
      null
  }

  override fun getCount(): Int {
    // Only position 0 is ever requested, so LIST_ROADTRIP_FRAGMENT is never reached through
    // getItem.
    return 1
  }

  companion object {
    val LIST_ROADBOOK_FRAGMENT = 0
    var LIST_ROADTRIP_FRAGMENT = 1
      private set
  }
}
