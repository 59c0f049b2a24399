/*
 * Runs a five-slide introduction in the AppIntro2 pager, with each slide built by
 * SampleSlideFragment from one layout, and closes the activity when the user presses done.
 */
package io.dravitra.u470584465854a929095.wizards

import android.os.Bundle

import com.github.paolorotolo.appintro.AppIntro2

import io.dravitra.u470584465854a929095.R

class IntroductionActivity : AppIntro2() {
    override fun init(savedInstanceState: Bundle?) {

        val layouts = arrayOf(
                R.layout.fragment_intro_start,
                R.layout.fragment_intro_event,
                R.layout.fragment_intro_ride,
                R.layout.fragment_intro_group,
                R.layout.fragment_intro_end)

        // Slides appear in array order, so reordering the array reorders the tour.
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
