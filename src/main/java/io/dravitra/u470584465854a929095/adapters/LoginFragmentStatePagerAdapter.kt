/*
 * Builds each login page on demand for a state pager, choosing the fragment by matching the
 * position against LoginActivity's page constants.
 */
package io.dravitra.u470584465854a929095.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import io.dravitra.u470584465854a929095.activities.LoginActivity
import io.dravitra.u470584465854a929095.fragments.login.LostPasswordFragment
import io.dravitra.u470584465854a929095.fragments.login.SigninFragment
import io.dravitra.u470584465854a929095.fragments.login.SignupFragment
import io.dravitra.u470584465854a929095.fragments.login.SignupProgressFragment

/**
 * The login pages at the indexes LoginActivity.PAGE_SIGN_IN to PAGE_LOST_PASSWORD.
 */
class LoginFragmentStatePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * A new fragment is created on each call, and the state pager keeps and restores the instance
     * it receives. Any position that none of the constants match throws.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        LoginActivity.PAGE_SIGN_IN -> SigninFragment()
        LoginActivity.PAGE_SIGN_UP -> SignupFragment()
        LoginActivity.PAGE_SIGN_UP_PROGRESS -> SignupProgressFragment()
        LoginActivity.PAGE_LOST_PASSWORD -> LostPasswordFragment()
        else -> throw IndexOutOfBoundsException("No login page $position")
    }

    /**
     * Fixed at the four branches above, so adding a page means adding both a branch and a step up
     * here.
     */
    override fun getCount() = 4
}
