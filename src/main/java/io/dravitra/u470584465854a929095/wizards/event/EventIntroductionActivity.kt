/*
 * Presents a seven-slide introduction to events in the AppIntro2 pager. Each layout in the array
 * becomes one slide through SampleSlideFragment, in array order.
 */
package io.dravitra.u470584465854a929095.wizards.event

import android.os.Bundle

import com.github.paolorotolo.appintro.AppIntro2

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.wizards.SampleSlideFragment

class EventIntroductionActivity : AppIntro2() {
    override fun init(savedInstanceState: Bundle?) {

        val layouts = arrayOf(
                R.layout.fragment_event_intro_start,
                R.layout.fragment_event_intro_meet,
                R.layout.fragment_event_intro_notification,
                R.layout.fragment_event_intro_community,
                R.layout.fragment_event_intro_link,
                R.layout.fragment_event_intro_share,
                R.layout.fragment_event_intro_end)

        for (layout in layouts) {
            addSlide(SampleSlideFragment.newInstance(layout))
        }

    }

    /**
     * Done only finishes this activity; nothing is saved or returned to the caller.
     */
    override fun onDonePressed() {
        finish()
    }

    /**
     * Moving between slides needs no extra handling here, so this override is empty.
     */
    override fun onNextPressed() {
    }

    override fun onSlideChanged() {
    }
}
