package io.dravitra.u470584465854a929095

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.activities.NewEventActivity
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.activities.NewGroupActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class Issue11JobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()

    @Before
    fun signIn() {
        Backend(context).register.post(User().apply {
            email = "ann@example.com"
            password = "secret"
            firstName = "Ann"
        }).toBlocking().single()
        MySharedPrefs(context).token = Backend(context).login.post(Login("ann@example.com", "secret")).toBlocking().single().accessToken
    }


    private fun started(activity: android.app.Activity) = shadowOf(activity).peekNextStartedActivity()

    @Test
    fun job1_aGroupShowsItsTabsAndJoiningPostsTheMembership() {
        val group = Backend(context).group.post(Group().apply { name = "Riders"; description = "d" }).toBlocking().single()
        val intent = Intent(context, GroupActivity::class.java).putExtra(GroupActivity.ID, group.id)
        val activity = Robolectric.buildActivity(GroupActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.title)?.text?.toString() == "Riders" }
        assertEquals("Riders", activity.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(3, activity.findViewById<android.support.design.widget.TabLayout>(R.id.tab_layout).tabCount)
        waitFor { activity.findViewById<SwitchButton>(R.id.join_button)?.isEnabled == true }
        activity.findViewById<SwitchButton>(R.id.join_button).isChecked = true
        waitFor { Backend(context).groupMember.list(group.id).toBlocking().single().isNotEmpty() }
        assertEquals(1, Backend(context).groupMember.list(group.id).toBlocking().single().size)
        waitFor { activity.findViewById<Button>(R.id.total_members).text.toString() == "1" }
        assertEquals("1", activity.findViewById<Button>(R.id.total_members).text.toString())
    }

    @Test
    fun job2_aGroupWithoutNameIsRefusedThenCreatedAndShown() {
        val activity = Robolectric.buildActivity(NewGroupActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.submit).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.name).error)
        assertNull(started(activity))
        activity.findViewById<EditText>(R.id.name).setText("Riders")
        activity.findViewById<EditText>(R.id.description).setText("Sunday rides")
        activity.findViewById<EditText>(R.id.group_location).setText("Lyon")
        activity.findViewById<View>(R.id.submit).performClick()
        waitFor { started(activity) != null }
        val next = started(activity)
        assertEquals(GroupActivity::class.java.name, next.component?.className)
        val stored = Backend(context).group.get(next.getLongExtra(GroupActivity.ID, 0)).toBlocking().single()
        assertEquals("Riders", stored.name)
    }

    /** Every activity the screen has started so far, oldest first. */
    private fun startedIntents(activity: android.app.Activity): List<Intent> =
            generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun job3_takingPartPostsTheMembershipAndOffersTheCalendar() {
        val event = Backend(context).event.post(Event().apply {
            name = "Night ride"
            description = "d"
            startDate = Date(System.currentTimeMillis() + 86400000L)
            endDate = Date(System.currentTimeMillis() + 2 * 86400000L)
            maxSeats = 10
        }).toBlocking().single()
        val intent = Intent(context, EventActivity::class.java).putExtra(EventActivity.ID, event.id)
        val activity = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.name)?.text?.toString() == "Night ride" }
        assertEquals("Night ride", activity.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(true, activity.findViewById<SwitchButton>(R.id.participate_button).isEnabled)
        activity.findViewById<SwitchButton>(R.id.participate_button).isChecked = true
        waitFor { Backend(context).eventMember.list(event.id).toBlocking().single().isNotEmpty() }
        assertEquals(1, Backend(context).eventMember.list(event.id).toBlocking().single().size)
        activity.findViewById<View>(R.id.calendar_button).performClick()
        val calendar = startedIntents(activity).lastOrNull { it.action == Intent.ACTION_INSERT }
        assertEquals("Night ride", calendar?.getStringExtra(android.provider.CalendarContract.Events.TITLE))
    }

    @Test
    fun job4_rideInThirtyMinutesPostsTheEventAndShowsIt() {
        val intent = Intent(context, NewEventActivity::class.java).putExtra(NewEventActivity.GO_TO_RIDE_IN_THIRTY_MINUTES, true)
        val activity = Robolectric.buildActivity(NewEventActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.submit).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.meeting_point).error)
        assertNull(started(activity))
        activity.findViewById<EditText>(R.id.meeting_point).setText("Place Bellecour")
        activity.findViewById<View>(R.id.submit).performClick()
        waitFor { started(activity)?.component?.className == EventActivity::class.java.name }
        val next = started(activity)
        assertEquals(EventActivity::class.java.name, next?.component?.className)
        val stored = Backend(context).event.get(next!!.getLongExtra(EventActivity.ID, 0)).toBlocking().single()
        assertEquals(context.getString(R.string.lets_ride_in_thirty_minutes_title), stored.name)
    }
}
