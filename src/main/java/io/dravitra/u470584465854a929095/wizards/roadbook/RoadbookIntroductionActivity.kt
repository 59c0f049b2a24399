/*
 * Presents a seven-slide introduction to roadbooks in the AppIntro2 pager, from the start slide
 * through the community, copy, link, export and share slides to the end slide.
 */
package io.dravitra.u470584465854a929095.wizards.roadbook

import android.os.Bundle

import com.github.paolorotolo.appintro.AppIntro2

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.wizards.SampleSlideFragment

class RoadbookIntroductionActivity : AppIntro2() {
    override fun init(savedInstanceState: Bundle?) {

        val layouts = arrayOf(
                R.layout.fragment_roadbook_intro_start,
                R.layout.fragment_roadbook_intro_community,
                R.layout.fragment_roadbook_intro_copy,
                R.layout.fragment_roadbook_intro_link,
                R.layout.fragment_roadbook_intro_export,
                R.layout.fragment_roadbook_intro_share,
                R.layout.fragment_roadbook_intro_end)

        // Each layout id becomes one slide through SampleSlideFragment, added in array order.
        for (layout in layouts) {
            addSlide(SampleSlideFragment.newInstance(layout))
        }

    }

    /**
     * Done finishes the activity without setting a result.
     */
    override fun onDonePressed() {
        finish()
    }

    override fun onNextPressed() {
    }

    override fun onSlideChanged() {
    }
}
