/*
 * Supplies a view pager with three fixed event pages, built once with the adapter and returned by
 * index.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.event.EventWallFragment
import io.dravitra.u470584465854a929095.fragments.event.MemberFragment
import io.dravitra.u470584465854a929095.fragments.event.OverviewFragment

import java.util.ArrayList

class EventFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * List order sets page order: 0 is the overview, 1 the wall and 2 the members. getItem hands
     * back these same instances each time rather than building new ones.
     */
    val fragments: ArrayList<Fragment> = arrayListOf(OverviewFragment(), EventWallFragment(), MemberFragment())

    override fun getItem(position: Int): Fragment = fragments[position]
    override fun getCount() = fragments.size
}
