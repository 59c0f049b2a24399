/*
 * Backs the friend-request ViewPager with two fragments created along with the adapter; each page
 * index maps straight to its entry in the list.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.fragments.conversation.FriendRequestIncomingFragment
import io.dravitra.u470584465854a929095.fragments.conversation.FriendRequestOutgoingFragment

class FriendRequestFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * Received requests first, then the pending ones sent, as the tabs are added.
     */
    val fragments: ArrayList<Fragment> = arrayListOf(FriendRequestIncomingFragment(), FriendRequestOutgoingFragment())

    /**
     * An index outside 0 to 1 throws from the list, so getCount has to keep following the list.
     */
    override fun getItem(position: Int): Fragment = fragments[position]
    override fun getCount() = fragments.size
}
