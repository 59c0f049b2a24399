/*
 * Drives the group, event and roadbook screens under Robolectric against a server started for each
 * test instance, then checks what the server stores through Backend. Each test signs up and logs
 * in one account first; a few tests act as a second account by swapping the token kept in
 * MySharedPrefs. Helpers tap list rows by sending touch events, pick entries from bottom sheets by
 * menu id, pick photos, places and dates in the dialogs that fields open, and run image uploads by
 * calling the upload service's handler directly. MediaStand serves as the media store so that
 * picked pictures can be written to and read back from files. After each test the server stops and
 * every registration on the shared bus is cleared.
 */
package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import android.net.Uri
import android.graphics.Bitmap
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import com.kyleduo.switchbutton.SwitchButton
import io.dravitra.u470584465854a929095.activities.EditEventActivity
import io.dravitra.u470584465854a929095.activities.EditGroupActivity
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.activities.SelectEventListActivity
import io.dravitra.u470584465854a929095.activities.SelectRideListActivity
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.models.GroupMemberAccessControl
import io.dravitra.u470584465854a929095.rest.models.EventMemberAccessControl
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import io.dravitra.u470584465854a929095.wizards.event.EventIntroductionActivity
import io.dravitra.u470584465854a929095.wizards.roadbook.RoadbookIntroductionActivity
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.activities.NewEventActivity
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.EventStatus
import io.dravitra.u470584465854a929095.activities.NewGroupActivity
import io.dravitra.u470584465854a929095.activities.HomeActionBarActivity
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity
import android.widget.ListView
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GroupsAndEventsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds one instance per test, so each test gets its own server, which stop() shuts
     * down.
     */
    private val server = TestServer.start()

    @After
    fun stop() {
        server.stop()
        // Screens left open here leave the process-wide bus, as a new process starts with none.
        (com.squareup.otto.Bus::class.java.getDeclaredField("handlersByType").apply { isAccessible = true }
                .get(io.dravitra.u470584465854a929095.utils.BusUtils.getInstance()) as MutableMap<*, *>).clear()
    }

    @Before
    fun signIn() {
        registerUser("ann@example.com", "Ann")
        logIn("ann@example.com")
    }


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
        // Opened again, the group counts the member and shows the account as one.
        val again = Robolectric.buildActivity(GroupActivity::class.java, intent).setup().get()
        waitFor { again.findViewById<SwitchButton>(R.id.join_button)?.isEnabled == true }
        assertEquals("1", again.findViewById<Button>(R.id.total_members).text.toString())
        assertTrue(again.findViewById<SwitchButton>(R.id.join_button).isChecked)
    }

    /** Picks the home screen's drawer entry at [position] and opens the screen it starts. */
    private fun openFromDrawer(position: Int): SearchActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(context, HomeActivity::class.java)).setup().get()
        // Launches made while the home screen starts are dropped, so the next popped launch is the
        // one the drawer click causes.
        shadowOf(context).clearNextStartedActivities()
        find(home.window.decorView, ListView::class.java)!!.performItemClick(null, position, 0)
        // The drawer's intent is used to build the list screen, which is returned unstarted by any
        // further launches.
        return Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    @Test
    fun job1_theDrawersGroupsListsEveryGroupAndARowOpensIt() {
        val riders = Backend(context).group.post(Group().apply { name = "Riders"; description = "d" }).toBlocking().single()
        Backend(context).group.post(Group().apply { name = "Climbers"; description = "d" }).toBlocking().single()
        val groups = openFromDrawer(HomeActionBarActivity.GROUPS)
        val list = groups.findViewById<RecyclerView>(R.id.recycler_view)
        tapFirstRow(groups)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(list.isShown)
        // Rows appear in the order the groups were created.
        assertEquals(listOf("Riders", "Climbers"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.group_name).text.toString() })
        assertEquals(GroupActivity::class.java.name, started(groups).component?.className)
        // The tapped first row opens the first group created, whose id the launch carries.
        assertEquals(riders.id, started(groups).getLongExtra(GroupActivity.ID, 0))
    }

    @Test
    fun job2_theGroupsListOffersToCreateAGroup() {
        val groups = openFromDrawer(HomeActionBarActivity.GROUPS)
        val actions = groups.findViewById<ViewGroup>(R.id.menu_view)
        // The action buttons are added asynchronously, so the test waits until the first one
        // exists.
        waitFor { actions.childCount > 0 }
        assertTrue(actions.getChildAt(0).isShown)
        actions.getChildAt(0).performClick()
        assertEquals(NewGroupActivity::class.java.name, started(groups).component?.className)
    }

    @Test
    fun job2_aGroupWithoutNameIsRefusedThenCreatedAndShown() {
        val activity = Robolectric.buildActivity(NewGroupActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.submit).performClick()
        // Submitting with no name must flag the name field and start nothing.
        assertNotNull(activity.findViewById<EditText>(R.id.name).error)
        assertNull(started(activity))
        activity.findViewById<EditText>(R.id.name).setText("Riders")
        activity.findViewById<EditText>(R.id.description).setText("Sunday rides")
        activity.findViewById<EditText>(R.id.group_location).setText("Lyon")
        activity.findViewById<View>(R.id.submit).performClick()
        // Success shows as a launch of the new group's screen, whose id is used to read the stored
        // group back.
        waitFor { started(activity) != null }
        val next = started(activity)
        assertEquals(GroupActivity::class.java.name, next.component?.className)
        val stored = Backend(context).group.get(next.getLongExtra(GroupActivity.ID, 0)).toBlocking().single()
        assertEquals("Riders", stored.name)
    }

    /** Every activity started so far, newest first. */
    private fun startedIntents(activity: android.app.Activity): List<Intent> =
            generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun job3_takingPartPostsTheMembershipAndOffersTheCalendar() {
        val event = Backend(context).event.post(Event().apply {
            name = "Night ride"
            description = "d"
            // 86400000 milliseconds is one day, so the event runs from one day to two days from
            // now.
            startDate = Date(System.currentTimeMillis() + 86400000L)
            endDate = Date(System.currentTimeMillis() + 2 * 86400000L)
            maxSeats = 10
        }).toBlocking().single()
        val intent = Intent(context, EventActivity::class.java).putExtra(EventActivity.ID, event.id)
        val activity = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.name)?.text?.toString() == "Night ride" }
        assertEquals("Night ride", activity.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(true, activity.findViewById<SwitchButton>(R.id.participate_button).isEnabled)
        // Checking the switch from code must post the membership, just as a tap would.
        activity.findViewById<SwitchButton>(R.id.participate_button).isChecked = true
        waitFor { Backend(context).eventMember.list(event.id).toBlocking().single().isNotEmpty() }
        assertEquals(1, Backend(context).eventMember.list(event.id).toBlocking().single().size)
        activity.findViewById<View>(R.id.calendar_button).performClick()
        // The calendar launch is the last ACTION_INSERT intent among everything the screen has
        // started, and it carries the event's name as its title.
        val calendar = startedIntents(activity).lastOrNull { it.action == Intent.ACTION_INSERT }
        assertEquals("Night ride", calendar?.getStringExtra(android.provider.CalendarContract.Events.TITLE))
    }

    @Test
    fun job4_rideInThirtyMinutesPostsTheEventAndShowsIt() {
        // The extra opens the form already set up for a ride in thirty minutes; only a meeting
        // point is missing.
        val intent = Intent(context, NewEventActivity::class.java).putExtra(NewEventActivity.GO_TO_RIDE_IN_THIRTY_MINUTES, true)
        val activity = Robolectric.buildActivity(NewEventActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.submit).performClick()
        // With no meeting point the submit must flag the field and start nothing.
        assertNotNull(activity.findViewById<EditText>(R.id.meeting_point).error)
        assertNull(started(activity))
        activity.findViewById<EditText>(R.id.meeting_point).setText("Place Bellecour")
        activity.findViewById<View>(R.id.submit).performClick()
        waitFor { started(activity)?.component?.className == EventActivity::class.java.name }
        val next = started(activity)
        assertEquals(EventActivity::class.java.name, next?.component?.className)
        val stored = Backend(context).event.get(next!!.getLongExtra(EventActivity.ID, 0)).toBlocking().single()
        // The stored event carries the thirty-minute title from resources, not a name typed by the
        // user.
        assertEquals(context.getString(R.string.lets_ride_in_thirty_minutes_title), stored.name)
    }

    /** Picks the entry with this id in the bottom sheet just shown. */
    private fun pickSheet(id: Int) {
        // The sheet is the latest dialog, and its first list in tree order holds the entries.
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView, AbsListView::class.java)!!
        // The position is looked up by menu item id, so the pick does not depend on entry order;
        // first throws if no entry has the id.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MenuItem)?.itemId == id }
        // The click passes a real row view and item id, for listeners that read them.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    private fun tapFirstRow(activity: Activity) {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val decor = activity.window.decorView
        // The window is measured and laid out at 480 by 800 on each poll until the list has rows,
        // since data arriving later needs a new layout before rows exist.
        waitFor {
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 480, 800)
            list.childCount > 0
        }
        val row = list.getChildAt(0)
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same instant and point, the centre of the first row, make a tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, row.left + row.width / 2f, row.top + row.height / 2f, 0))
        }
    }

    @Test
    fun job1_anApprovalOnlyGroupHidesItsTabsFromNonMembers() {
        val annToken = MySharedPrefs(context).token
        registerUser("bob@example.com", "Bob")
        // The group is created as the second account, so the first account, restored below, is not
        // a member.
        logIn("bob@example.com")
        val group = Backend(context).group.post(Group().apply {
            name = "Closed club"
            description = "d"
            groupMemberAccessControl = GroupMemberAccessControl.PRIVATE
        }).toBlocking().single()
        MySharedPrefs(context).token = annToken
        val intent = Intent(context, GroupActivity::class.java).putExtra(GroupActivity.ID, group.id)
        val activity = Robolectric.buildActivity(GroupActivity::class.java, intent).setup().get()
        val tabs = activity.findViewById<android.support.design.widget.TabLayout>(R.id.tab_layout)
        // Waiting for the tabs to be built ensures the visibility checked next is the one set
        // after loading.
        waitFor { tabs.tabCount > 0 }
        assertEquals(View.GONE, tabs.visibility)
    }

    @Test
    fun job2_editingAGroupPutsItAndAMissingNameIsRefused() {
        val group = Backend(context).group.post(Group().apply {
            name = "Riders"
            description = "d"
            location = Location(45.76, 4.83)
        }).toBlocking().single()
        val intent = Intent(context, EditGroupActivity::class.java).putExtra(EditGroupActivity.GROUP_ID, group.id)
        val activity = Robolectric.buildActivity(EditGroupActivity::class.java, intent).setup().get()
        val name = activity.findViewById<EditText>(R.id.name)
        waitFor { name.text.toString() == "Riders" }
        // Clearing the name and submitting must flag the field and start nothing.
        name.setText("")
        activity.findViewById<View>(R.id.update).performClick()
        assertNotNull(name.error)
        assertNull(started(activity))
        name.setText("Sunday riders")
        activity.findViewById<View>(R.id.update).performClick()
        waitFor { started(activity) != null }
        assertEquals(GroupActivity::class.java.name, started(activity).component?.className)
        // The name is read back from the server, showing the edit was sent as an update to the
        // same group.
        assertEquals("Sunday riders", Backend(context).group.get(group.id).toBlocking().single().name)
    }

    @Test
    fun job2_editingAPrivateGroupOrEventKeepsItPrivate() {
        val group = Backend(context).group.post(Group().apply {
            name = "Closed club"
            description = "d"
            location = Location(45.76, 4.83)
            groupMemberAccessControl = GroupMemberAccessControl.PRIVATE
        }).toBlocking().single()
        val editGroup = Robolectric.buildActivity(EditGroupActivity::class.java,
                Intent(context, EditGroupActivity::class.java).putExtra(EditGroupActivity.GROUP_ID, group.id)).setup().get()
        val name = editGroup.findViewById<EditText>(R.id.name)
        waitFor { name.text.toString() == "Closed club" }
        name.setText("Closed riders")
        editGroup.findViewById<View>(R.id.update).performClick()
        waitFor { started(editGroup) != null }
        val storedGroup = Backend(context).group.get(group.id).toBlocking().single()
        assertEquals("Closed riders", storedGroup.name)
        // Changing only the name must keep the group's private access setting.
        assertEquals(GroupMemberAccessControl.PRIVATE, storedGroup.groupMemberAccessControl)

        // The event is created, then updated to private through Backend, before its edit screen
        // opens.
        val event = postEvent("Night ride").let { Backend(context).event.put(it.id, it.apply { eventMemberAccessControl = EventMemberAccessControl.PRIVATE }).toBlocking().single() }
        val editEvent = Robolectric.buildActivity(EditEventActivity::class.java,
                Intent(context, EditEventActivity::class.java).putExtra(EditEventActivity.EVENT_ID, event.id)).setup().get()
        val title = editEvent.findViewById<EditText>(R.id.title)
        waitFor { title.text.toString() == "Night ride" }
        title.setText("Dawn ride")
        editEvent.findViewById<View>(R.id.submit).performClick()
        waitFor { started(editEvent)?.component?.className == EventActivity::class.java.name }
        val storedEvent = Backend(context).event.get(event.id).toBlocking().single()
        assertEquals("Dawn ride", storedEvent.name)
        // As with the group, editing the title must keep the event's private access setting.
        assertEquals(EventMemberAccessControl.PRIVATE, storedEvent.eventMemberAccessControl)
    }

    @Test
    fun job4_aNewEventWithoutMaxPlacesIsRefused() {
        val intent = Intent(context, NewEventActivity::class.java).putExtra(NewEventActivity.GO_TO_RIDE_IN_THIRTY_MINUTES, true)
        val activity = Robolectric.buildActivity(NewEventActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.meeting_point).setText("Place Bellecour")
        // The thirty-minute form may fill max places in; it is emptied so the required-field check
        // fires.
        activity.findViewById<EditText>(R.id.max_places).setText("")
        activity.findViewById<View>(R.id.submit).performClick()
        // The main looper is idled before checking, so any posted validation has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.this_field_can_not_be_empty), activity.findViewById<EditText>(R.id.max_places).error?.toString())
        assertNull(started(activity))
        // The first page of events must be empty: nothing was posted.
        assertTrue(Backend(context).event.list(0).toBlocking().single().isEmpty())
    }

    @Test
    fun job5_editingAnEventPutsIt() {
        val event = postEvent("Night ride")
        val intent = Intent(context, EditEventActivity::class.java).putExtra(EditEventActivity.EVENT_ID, event.id)
        val activity = Robolectric.buildActivity(EditEventActivity::class.java, intent).setup().get()
        val title = activity.findViewById<EditText>(R.id.title)
        waitFor { title.text.toString() == "Night ride" }
        title.setText("Dawn ride")
        // The field is looked up as a View, then cast to EditText to set 12 seats.
        activity.findViewById<View>(R.id.max_places).let { (it as EditText).setText("12") }
        activity.findViewById<View>(R.id.submit).performClick()
        waitFor { started(activity) != null }
        assertEquals(EventActivity::class.java.name, started(activity).component?.className)
        val stored = Backend(context).event.get(event.id).toBlocking().single()
        assertEquals("Dawn ride", stored.name)
        assertEquals(12, stored.maxSeats)
    }

    @Test
    fun job5_cancellingAnEventPostsTheCancelAndTheReasonOnItsWall() {
        val event = postEvent("Night ride")
        val intent = Intent(context, EditEventActivity::class.java).putExtra(EditEventActivity.EVENT_ID, event.id)
        val activity = Robolectric.buildActivity(EditEventActivity::class.java, intent).setup().get()
        val cancel = activity.findViewById<Button>(R.id.cancel_event)
        // The cancel button gets its listener only once the event has loaded, so the test waits
        // for it.
        waitFor { cancel.hasOnClickListeners() }
        cancel.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The reason form is the dialog fragment tagged "dialog".
        val dialog = (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).view!!
        dialog.findViewById<EditText>(R.id.text).setText("Storm warning")
        dialog.findViewById<View>(R.id.submit).performClick()
        // The edit screen finishes once the cancel is done; only then are the flag and the wall
        // checked.
        waitFor { activity.isFinishing }
        assertTrue(Backend(context).event.get(event.id).toBlocking().single().isCancelled)
        val wall = Backend(context).eventWall.list(event.id, 0).toBlocking().single()
        // The reason must be the newest wall message, first in the event wall's first page.
        assertEquals("Storm warning", (wall[0].`object` as TextWallMessage).message)
    }

    @Test
    fun job6_anEventIsLinkedToAnExistingRoadbookThenUnlinked() {
        // The app configuration is saved locally before the event screen opens.
        AppPersistence(context).save(Backend(context).appConfig.getDefault().toBlocking().single())
        val ride = Backend(context).ride.post(Ride().apply { name = "Col du Galibier" }).toBlocking().single()
        val event = postEvent("Night ride")
        val intent = Intent(context, EventActivity::class.java).putExtra(EventActivity.ID, event.id)
        val activity = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        val link = activity.findViewById<Button>(R.id.show_roadbooks_button)
        // The account and the event arrive apart; the sheet is the owner's once both are in.
        val overview = activity.supportFragmentManager.fragments.filterIsInstance<io.dravitra.u470584465854a929095.fragments.event.OverviewFragment>().first()
        // Both conditions must hold: the button offering to link, and the overview knowing the
        // account owns the event.
        waitFor { link.text.toString() == context.getString(R.string.link_this_event_to) && overview.eventOwner }
        link.performClick()
        pickSheet(R.id.existing)
        // The first popped launch must be the ride picker, opened by choosing an existing
        // roadbook.
        val select = startedIntents(activity).first()
        assertEquals(SelectRideListActivity::class.java.name, select.component?.className)
        val screen = Robolectric.buildActivity(SelectRideListActivity::class.java, select).setup().get()
        // Tapping the only ride opens a sheet, and its select entry links the ride to the event.
        tapFirstRow(screen)
        pickSheet(R.id.select)
        waitFor { Backend(context).eventRide.list(event.id, 0).toBlocking().single().isNotEmpty() }
        assertEquals(listOf(ride.id), Backend(context).eventRide.list(event.id, 0).toBlocking().single().map { it.id })
        // The event's screen now tells of its roadbook in a blue-grey snack.
        val linked = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        val snack = { find(linked.window.decorView, android.support.design.widget.Snackbar.SnackbarLayout::class.java) }
        waitFor { snack() != null }
        // The snack's background must be a plain colour equal to the blue-grey resource.
        assertEquals(context.resources.getColor(R.color.md_blue_grey_700), (snack()!!.background as android.graphics.drawable.ColorDrawable).color)
        // The same picker screen is tapped again; this time its sheet's delete entry unlinks the
        // ride.
        tapFirstRow(screen)
        pickSheet(R.id.delete)
        // Waits on the ride's side of the link, then checks the event's side, so both directions
        // must be empty.
        waitFor { Backend(context).rideEvent.list(ride.id, 0).toBlocking().single().isEmpty() }
        assertTrue(Backend(context).eventRide.list(event.id, 0).toBlocking().single().isEmpty())
    }

    @Test
    fun job6_aRoadbookIsLinkedToAnExistingEventThenUnlinked() {
        val ride = Backend(context).ride.post(Ride().apply { name = "Col du Galibier" }).toBlocking().single()
        val event = postEvent("Night ride")
        val intent = Intent(context, RideActivity::class.java).putExtra(RideActivity.ID, ride.id)
        val activity = Robolectric.buildActivity(RideActivity::class.java, intent).setup().get()
        val link = activity.findViewById<Button>(R.id.link_button)
        waitFor { link.hasOnClickListeners() }
        link.performClick()
        pickSheet(R.id.existing)
        // Mirrors the event test from the roadbook side: link to an existing event, then unlink.
        val select = startedIntents(activity).first()
        assertEquals(SelectEventListActivity::class.java.name, select.component?.className)
        val screen = Robolectric.buildActivity(SelectEventListActivity::class.java, select).setup().get()
        tapFirstRow(screen)
        pickSheet(R.id.select)
        waitFor { Backend(context).rideEvent.list(ride.id, 0).toBlocking().single().isNotEmpty() }
        assertEquals(listOf(event.id), Backend(context).rideEvent.list(ride.id, 0).toBlocking().single().map { it.id })
        tapFirstRow(screen)
        pickSheet(R.id.delete)
        waitFor { Backend(context).eventRide.list(event.id, 0).toBlocking().single().isEmpty() }
        assertTrue(Backend(context).rideEvent.list(ride.id, 0).toBlocking().single().isEmpty())
    }

    @Test
    fun job7_theEventIntroductionOpensOnTheFirstEventScreenOnly() {
        val event = postEvent("Night ride")
        val intent = Intent(context, EventActivity::class.java).putExtra(EventActivity.ID, event.id)
        val intro = EventIntroductionActivity::class.java.name
        val first = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        // The first event screen launches the introduction once; the second launches none, so the
        // first run left a record that it has been shown.
        assertEquals(1, startedIntents(first).count { it.component?.className == intro })
        val second = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        assertEquals(0, startedIntents(second).count { it.component?.className == intro })
    }

    @Test
    fun job7_theRoadbookIntroductionOpensOnTheFirstRoadbookScreenOnly() {
        val ride = Backend(context).ride.post(Ride().apply { name = "Col du Galibier" }).toBlocking().single()
        val intent = Intent(context, RideActivity::class.java).putExtra(RideActivity.ID, ride.id)
        val intro = RoadbookIntroductionActivity::class.java.name
        val first = Robolectric.buildActivity(RideActivity::class.java, intent).setup().get()
        assertEquals(1, startedIntents(first).count { it.component?.className == intro })
        val second = Robolectric.buildActivity(RideActivity::class.java, intent).setup().get()
        assertEquals(0, startedIntents(second).count { it.component?.className == intro })
    }

    @Test
    fun job3_aFullEventOffersTheWaitingListAndJoinsIt() {
        val event = Backend(context).event.post(Event().apply {
            name = "Full ride"
            description = "d"
            startDate = Date(System.currentTimeMillis() + 86400000L)
            endDate = Date(System.currentTimeMillis() + 2 * 86400000L)
            // Zero seats makes the event full from the start.
            maxSeats = 0
        }).toBlocking().single()
        val intent = Intent(context, EventActivity::class.java).putExtra(EventActivity.ID, event.id)
        val activity = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        val participate = activity.findViewById<SwitchButton>(R.id.participate_button)
        waitFor { activity.findViewById<TextView>(R.id.name)?.text?.toString() == "Full ride" }
        participate.isChecked = true
        // Checking the switch on a full event opens a dialog and turns the switch back off until
        // the user answers.
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals(false, participate.isChecked)
        // Accepting joins the waiting list: one membership on the server, and the switch checked
        // again.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { Backend(context).eventMember.list(event.id).toBlocking().single().isNotEmpty() }
        assertEquals(1, Backend(context).eventMember.list(event.id).toBlocking().single().size)
        assertEquals(true, participate.isChecked)
    }
    @Test
    fun job3_aFreedSeatIsOfferedAndConfirmingItPostsTheMembership() {
        // The tutorial is marked as seen, so the actions bar is what the event screen shows.
        MySharedPrefs(context).isEventTutorialLaunched = true
        val annToken = MySharedPrefs(context).token
        val event = Backend(context).event.post(Event().apply {
            name = "One seat"
            description = "d"
            startDate = Date(System.currentTimeMillis() + 86400000L)
            endDate = Date(System.currentTimeMillis() + 2 * 86400000L)
            maxSeats = 1
        }).toBlocking().single()
        registerUser("bob@example.com", "Bob")
        // A token for the second account is fetched directly, so it can be swapped in and out of
        // MySharedPrefs.
        val bobToken = Backend(context).login.post(Login("bob@example.com", "secret")).toBlocking().single().accessToken
        MySharedPrefs(context).token = bobToken
        Backend(context).eventMember.post(event.id).toBlocking().single()
        MySharedPrefs(context).token = annToken
        Backend(context).eventMember.post(event.id).toBlocking().single()
        MySharedPrefs(context).token = bobToken
        // One seat: the second account takes it, the first account joins after it, then the second
        // leaves, freeing the seat the first account is waiting for.
        Backend(context).eventMember.delete(event.id).toBlocking().single()
        MySharedPrefs(context).token = annToken

        val intent = Intent(context, EventActivity::class.java).putExtra(EventActivity.ID, event.id)
        val activity = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        val bar = activity.findViewById<View>(R.id.actions_linear_layout)
        // The actions bar appears once the screen has learnt that a freed seat awaits
        // confirmation.
        waitFor { bar.visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.waiting_confirmation_action_text), activity.findViewById<TextView>(R.id.actions_text).text.toString())
        activity.findViewById<View>(R.id.yes_action_button).performClick()
        // The bar hides at once on the tap, before the server has answered.
        assertEquals(View.GONE, bar.visibility)
        // The first account's membership, the only one left, becomes CONFIRMED.
        waitFor { Backend(context).eventMember.list(event.id).toBlocking().single().firstOrNull()?.status == EventStatus.CONFIRMED }
        assertEquals(listOf(EventStatus.CONFIRMED), Backend(context).eventMember.list(event.id).toBlocking().single().map { it.status })
    }

    /** Picks a picture in the chooser the tap opens, then answers the crop screen, as the two answer. */
    private fun pickPhoto(activity: Activity, picture: View) {
        picture.performClick()
        // A blank 40 by 30 bitmap compressed as JPEG at quality 90 gives valid picture bytes for
        // pickAndCrop.
        val jpeg = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        pickAndCrop(activity, jpeg.toByteArray())
    }

    /** Runs the uploads the screen started, as the system runs the service. */
    private fun runUploads(activity: Activity) {
        // Every service the screen started is popped; each must be the image uploader.
        val uploads = generateSequence { shadowOf(activity).nextStartedService }.toList()
        for (upload in uploads) {
            assertEquals(ImageUploaderIntentService::class.java.name, upload.component?.className)
            val service = Robolectric.buildService(ImageUploaderIntentService::class.java, upload).create().get()
            // onHandleIntent is not public, so it is made accessible by reflection and run on this
            // thread, one upload after another.
            ImageUploaderIntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                    .apply { isAccessible = true }.invoke(service, upload)
        }
    }

    /** Taps the middle of the map in the place dialog the field opens (the map starts on Paris). */
    private fun pickPlace(activity: android.support.v4.app.FragmentActivity, field: View) {
        field.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The place picker is the dialog fragment tagged "dialog"; its map view is added
        // asynchronously.
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        val map = dialog.view!!.findViewById<ViewGroup>(R.id.map)
        waitFor { map.childCount > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        val view = map.getChildAt(0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the centre of the map's first child make a tap on the middle of
            // the map.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.width / 2f, view.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The device's media store: keeps each inserted picture in a file and answers its path. */
    class MediaStand : android.content.ContentProvider() {
        /**
         * Each content uri maps to its own cache file, named after the uri's last segment.
         */
        private fun file(uri: Uri) = java.io.File(context!!.cacheDir, "media-${uri.lastPathSegment}.jpg")
        override fun onCreate() = true
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri =
                android.content.ContentUris.withAppendedId(uri, System.nanoTime()).also {
                    shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { file(it).outputStream() }
                }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                android.database.MatrixCursor(arrayOf(android.provider.MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(file(uri).path)) }
        /**
         * Changes nothing and reports one row changed.
         */
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (file(uri).delete()) 1 else 0
        override fun getType(uri: Uri): String = "image/jpeg"
    }

    @Test
    fun job2_aNewGroupIsPostedWithItsCustomFieldLocationAndPhotos() {
        // Registered under the media store's authority, so the app's picture inserts and queries
        // reach MediaStand.
        Robolectric.setupContentProvider(MediaStand::class.java, android.provider.MediaStore.AUTHORITY)
        // The server is given one text custom field, so the form builds a label and an input, two
        // children.
        server.seed("group/customfield", """{"field":{"id":"club","type":"TEXT","labels":{"EN":"Club"}}}""")
        val activity = Robolectric.buildActivity(NewGroupActivity::class.java).setup().get()
        val fields = activity.findViewById<ViewGroup>(R.id.custom_fields_linearlayout)
        waitFor { fields.childCount == 2 }
        assertEquals("Club", (fields.getChildAt(0) as TextView).text.toString())
        (fields.getChildAt(1) as EditText).setText("Lyon MC")
        activity.findViewById<EditText>(R.id.name).setText("Riders")
        activity.findViewById<EditText>(R.id.description).setText("Sunday rides")
        // The form must show a place name once the map tap has chosen a place.
        pickPlace(activity, activity.findViewById(R.id.group_location))
        assertTrue(activity.findViewById<EditText>(R.id.group_location).text.isNotEmpty())
        pickPhoto(activity, activity.findViewById(R.id.profile_photo))
        pickPhoto(activity, activity.findViewById(R.id.cover_photo))
        activity.findViewById<View>(R.id.submit).performClick()
        // The group's screen opens once the group is stored; the uploads it queued are run after
        // that.
        waitFor { started(activity) != null }
        runUploads(activity)
        val stored = Backend(context).group.get(started(activity).getLongExtra(GroupActivity.ID, 0)).toBlocking().single()
        // The custom field's value is stored on the group, along with the place and both photos.
        assertEquals("Lyon MC", stored.customFields!![0].data?.value)
        // The latitude must equal this fixed value to within 1e-6, so pickPlace's centre tap has
        // to keep landing on the same point.
        assertEquals(48.856614, stored.location!!.latitude, 1e-6)
        assertNotNull(stored.profilePhoto?.highURL)
        assertNotNull(stored.profileCoverPhoto?.highURL)
    }

    /** Picks a date then a time in the stand-in pickers the field opens. */
    private fun pickDateAndTime(activity: Activity, field: View, day: java.util.Calendar, hour: Int) {
        field.performClick()
        // These pickers live in the platform fragment manager, not the support one; pending
        // transactions are run so the date dialog exists.
        activity.fragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        val date = (activity.fragmentManager.findFragmentByTag("datePicker") as android.app.DialogFragment).dialog as android.app.DatePickerDialog
        date.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH))
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the date opens the time dialog, so transactions are run and the looper idled
        // again before looking it up.
        shadowOf(Looper.getMainLooper()).idle()
        activity.fragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        val time = (activity.fragmentManager.findFragmentByTag("timePicker") as android.app.DialogFragment).dialog as android.app.AlertDialog
        // Sets the chosen hour and zero minutes on the first TimePicker in the dialog.
        find(time.window!!.decorView, TimePicker::class.java)!!.apply { this.hour = hour; minute = 0 }
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun job4_aNewEventIsPostedWithItsCustomFieldMeetingPointDatesAndCover() {
        MySharedPrefs(context).isEventTutorialLaunched = true
        server.seed("event/customfield", """{"field":{"id":"level","type":"TEXT","labels":{"EN":"Level"}}}""")
        val activity = Robolectric.buildActivity(NewEventActivity::class.java).setup().get()
        val fields = activity.findViewById<ViewGroup>(R.id.custom_fields_linearlayout)
        // Two children again: the field's label and its input.
        waitFor { fields.childCount == 2 }
        (fields.getChildAt(1) as EditText).setText("Beginners")
        activity.findViewById<EditText>(R.id.title).setText("Night ride")
        activity.findViewById<EditText>(R.id.description).setText("Through the hills")
        // Two days ahead, so both times fall well in the future.
        val day = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, 2) }
        pickDateAndTime(activity, activity.findViewById(R.id.start_date), day, 18)
        pickDateAndTime(activity, activity.findViewById(R.id.end_date), day, 21)
        pickPlace(activity, activity.findViewById(R.id.meeting_point))
        pickPhoto(activity, activity.findViewById(R.id.cover_photo))
        activity.findViewById<View>(R.id.submit).performClick()
        waitFor { started(activity) != null }
        assertEquals(EventActivity::class.java.name, started(activity).component?.className)
        runUploads(activity)
        val stored = Backend(context).event.get(started(activity).getLongExtra(EventActivity.ID, 0)).toBlocking().single()
        assertEquals("Beginners", stored.customFields!![0].data?.value)
        assertEquals(48.856614, stored.location!!.latitude, 1e-6)
        // Start at 18:00 and end at 21:00 on the same day give 3 hours, 10800000 milliseconds.
        assertEquals(3 * 3600000L, stored.endDate.time - stored.startDate.time)
        // Two days from now at 18:00 is always more than one day away, even when the test runs
        // just before midnight.
        assertTrue(stored.startDate.time > System.currentTimeMillis() + 86400000L)
        assertNotNull(stored.profileCoverPhoto?.highURL)
    }

    @Test
    fun job3_sharingAnEventSendsItsTextToTheChosenApp() {
        MySharedPrefs(context).isEventTutorialLaunched = true
        val event = postEvent("Night ride")
        // An app that handles plain-text ACTION_SEND is registered, so the share submenu lists at
        // least one entry.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply {
                packageName = "org.example.mail"
                name = "org.example.mail.Send"
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "org.example.mail" }
            }
        })
        val intent = Intent(context, EventActivity::class.java).putExtra(EventActivity.ID, event.id)
        val activity = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.name)?.text?.toString() == "Night ride" }
        val menu = find(activity.window.decorView, android.support.v7.widget.Toolbar::class.java)!!.menu
        // Opening the share item fills its submenu; its first entry is then picked.
        menu.performIdentifierAction(R.id.share, 0)
        val sub = menu.findItem(R.id.share).subMenu!!
        sub.performIdentifierAction(sub.getItem(0).itemId, 0)
        // The sent intent must target the registered app and carry the event's own share text.
        val sent = startedIntents(activity).firstOrNull { it.action == Intent.ACTION_SEND }
        assertEquals("org.example.mail.Send", sent?.component?.className)
        assertEquals(event.getShareText(activity), sent?.getStringExtra(Intent.EXTRA_TEXT))
    }
}
