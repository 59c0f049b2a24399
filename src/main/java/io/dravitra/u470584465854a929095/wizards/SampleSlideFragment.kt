/*
 * A fragment that inflates whichever layout id its arguments carry.
 */
package io.dravitra.u470584465854a929095.wizards

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * One slide of an introduction: shows the layout it was created with.
 */
class SampleSlideFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(arguments!!.getInt(ARG_LAYOUT_RES_ID), container, false)

    companion object {
        private const val ARG_LAYOUT_RES_ID = "layoutResId"

        @JvmStatic
        fun newInstance(layoutResId: Int): SampleSlideFragment {
            val fragment = SampleSlideFragment()
            // Kept in the arguments rather than a field, since the framework restores them when it
            // recreates the fragment through its empty constructor.
            fragment.arguments = Bundle().apply { putInt(ARG_LAYOUT_RES_ID, layoutResId) }
            return fragment
        }
    }
}
