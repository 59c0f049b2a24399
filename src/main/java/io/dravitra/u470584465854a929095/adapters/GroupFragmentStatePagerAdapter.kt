/*
 * Feeds a ViewPager the three group pages. getItem hands back the prebuilt fragment at that index
 * and the count is the list's size, so the list alone decides which pages exist.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.group.GroupWallFragment
import io.dravitra.u470584465854a929095.fragments.group.MemberFragment
import io.dravitra.u470584465854a929095.fragments.group.OverviewFragment

class GroupFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * Built once and reused, in the order of GroupActivity's pages: overview, wall, members.
     */
    val fragments: ArrayList<Fragment> = arrayListOf(OverviewFragment(), GroupWallFragment(), MemberFragment())

    override fun getItem(position: Int): Fragment = fragments[position]
    /**
     * This is three with the current list.
     */
    override fun getCount() = fragments.size
}
