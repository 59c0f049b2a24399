/*
 * Serves a replaceable list of fragments to a pager and makes the pager rebuild its pages after
 * the list changes.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter

import java.util.Date

class SearchFragmentPagerAdapter(val fm: FragmentManager) : FragmentPagerAdapter(fm) {
  var fragments: MutableList<Fragment> = ArrayList()

  private var baseId: Long = 0

  override fun getItem(position: Int): Fragment {
    return fragments[position]
  }

  override fun getCount(): Int {
    return fragments.size
  }

  override fun getItemId(position: Int): Long {
    return baseId + position
  }

  // shifts item ids so that the pager recreates its fragments
  fun notifyChangeInPosition() {
    // Adding count plus the current epoch millis moves every item id past those used before.
    // FragmentPagerAdapter then looks for new fragment tags instead of reattaching old ones.
    baseId += count + Date().time
  }

  override fun getItemPosition(obj: Any): Int {
    // POSITION_NONE makes the pager drop and re-create every page on each data change.
    return PagerAdapter.POSITION_NONE
  }
}
