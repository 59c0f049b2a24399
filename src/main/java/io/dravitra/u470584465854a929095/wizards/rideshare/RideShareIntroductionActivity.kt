/*
 * Presents a six-slide ride-share introduction in the AppIntro2 pager, turning each layout in the
 * array into one slide through SampleSlideFragment, in array order.
 */
package io.dravitra.u470584465854a929095.wizards.rideshare

import android.os.Bundle

import com.github.paolorotolo.appintro.AppIntro2

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.wizards.SampleSlideFragment

class RideShareIntroductionActivity : AppIntro2() {
    override fun init(savedInstanceState: Bundle?) {

        val layouts = arrayOf(
                R.layout.fragment_ride_share_intro_start,
                R.layout.fragment_ride_share_intro_track,
                R.layout.fragment_ride_share_intro_network,
                R.layout.fragment_ride_share_intro_more,
                R.layout.fragment_ride_share_intro_more_2,
                R.layout.fragment_ride_share_intro_end)


        for (layout in layouts) {
            addSlide(SampleSlideFragment.newInstance(layout))
        }


    }

    /**
     * Pressing done simply finishes the activity and returns to whatever screen launched it.
     */
    override fun onDonePressed() {
        finish()
    }

    /**
     * Left empty, so next and slide-change events get only the base pager behavior.
     */
    override fun onNextPressed() {
    }

    override fun onSlideChanged() {
    }
}
