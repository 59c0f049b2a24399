/*
 * Checks the words TimeAgo.getTimeAgo picks for timestamps at set distances in the past and the
 * future, and checks getYears.
 */
package io.dravitra.u470584465854a929095.utils

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TimeAgoTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Also shifts the time back by the default zone's offset, so with an offset of 2 hours, 10
     * minutes ago is now − 600,000 − 7,200,000 ms.
     */
    private fun minutesAgo(minutes: Long): Long {
        val now = Date().time
        return now - minutes * 60_000 - TimeZone.getDefault().getOffset(now)
    }

    @Test
    fun wordsFollowTheDistanceBands() {
        assertEquals("less than minute ago", TimeAgo.getTimeAgo(minutesAgo(0), context))
        assertEquals("1 minute", TimeAgo.getTimeAgo(minutesAgo(1), context))
        assertEquals("10 minutes ago", TimeAgo.getTimeAgo(minutesAgo(10), context))
        assertEquals("about a hour ago", TimeAgo.getTimeAgo(minutesAgo(60), context))
        // 119 minutes still reads as 1 hour, since 119 / 60 is 1 in whole hours.
        assertEquals("about 1 hours ago", TimeAgo.getTimeAgo(minutesAgo(119), context))
        assertEquals("1 day ago", TimeAgo.getTimeAgo(minutesAgo(1440), context))
        // 43,199 minutes is one minute short of 30 days, so it still reads 29 days; 86,400 minutes
        // below is 60 days, which reads 2 months.
        assertEquals("29 days ago", TimeAgo.getTimeAgo(minutesAgo(43199), context))
        assertEquals("2 months ago", TimeAgo.getTimeAgo(minutesAgo(86400), context))
        // 914,400 minutes is 635 days.
        assertEquals("almost 2 years ago", TimeAgo.getTimeAgo(minutesAgo(914400), context))
    }

    @Test
    fun futureAndNullDates() {
        // 3,600,000,000 ms is 1,000 hours ahead; future times get this reversed wording.
        assertEquals("ago less than minute", TimeAgo.getTimeAgo(Date().time + 3_600_000_000L, context))
        assertEquals(null, TimeAgo.getTimeAgo(null as Date?, context))
        // 1,051,199 minutes is one minute short of 730 days, so getYears still gives 1.
        assertEquals(1, TimeAgo.getYears(Date(Date().time - 1051199L * 60_000)))
    }
}
