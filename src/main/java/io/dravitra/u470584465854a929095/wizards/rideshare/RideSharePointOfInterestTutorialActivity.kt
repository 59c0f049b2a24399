/*
 * Shows a two-slide tutorial on ride-share points of interest in the AppIntro2 pager, with one
 * SampleSlideFragment per layout, and finishes when done is pressed.
 */
package io.dravitra.u470584465854a929095.wizards.rideshare

import android.os.Bundle

import com.github.paolorotolo.appintro.AppIntro2

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.wizards.SampleSlideFragment

class RideSharePointOfInterestTutorialActivity : AppIntro2() {
    override fun init(savedInstanceState: Bundle?) {

        val layouts = arrayOf(
                R.layout.fragment_ride_share_poi_start,
                R.layout.fragment_ride_share_poi_end)


        // The order of the array is the order in which the slides are shown.
        for (layout in layouts) {
            addSlide(SampleSlideFragment.newInstance(layout))
        }


    }

    override fun onDonePressed() {
        finish()
    }

    override fun onNextPressed() {
    }

    override fun onSlideChanged() {
    }
}
