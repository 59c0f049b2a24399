package io.dravitra.u470584465854a929095

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.preference.ListPreference
import android.preference.SwitchPreference
import android.view.View
import android.widget.ListView
import android.widget.TextView
import io.dravitra.u470584465854a929095.widgets.RideShareWidgetProvider
import io.dravitra.u470584465854a929095.activities.EditRideSharePointOfInterestActivity
import io.dravitra.u470584465854a929095.activities.RideShareListActivity
import io.dravitra.u470584465854a929095.activities.RideSharePointOfInterestActivity
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.rest.models.SimpleLocation
import android.widget.EditText
import io.dravitra.u470584465854a929095.activities.RideShareMeetListActivity
import io.dravitra.u470584465854a929095.activities.RideShareSettingsActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.services.RideShareService
import io.dravitra.u470584465854a929095.models.Track
import io.dravitra.u470584465854a929095.rest.models.RideShareFuzz
import io.dravitra.u470584465854a929095.rest.models.RideShareRide
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.wizards.rideshare.RideShareIntroductionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Issue13JobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()

    @Before
    fun signIn() {
        Backend(context).register.post(User().apply {
            email = "ann@example.com"
            password = "secret"
        }).toBlocking().single()
        MySharedPrefs(context).token = Backend(context).login.post(Login("ann@example.com", "secret")).toBlocking().single().accessToken
    }


    @Test
    fun settingsKeepTheSmsSwitchAndShowTheServersFuzz() {
        Backend(context).rideShareFuzz.post(RideShareFuzz(2000L)).toBlocking().single()
        val activity = Robolectric.buildActivity(RideShareSettingsActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        val fuzz = activity.findPreference("ride_share_fuzz") as ListPreference
        waitFor { fuzz.value == "2000" }
        assertEquals("2000", fuzz.value)
        @Suppress("DEPRECATION")
        val sms = activity.findPreference("ride_share_sms_enabled") as SwitchPreference
        assertTrue(sms.isChecked)
        sms.onPreferenceChangeListener.onPreferenceChange(sms, false)
        assertFalse(MySharedPrefs(context).isRideShareSMSEnabled)
    }

    @Test
    fun meetListOfARideWithNoMeetsShowsItsEmptyState() {
        val intent = Intent(context, RideShareMeetListActivity::class.java)
                .putExtra(RideShareMeetListActivity.RIDE, RideShareRide(rideId = "r1", name = "Morning"))
                .putExtra(RideShareMeetListActivity.SHOW_BOTTOM_BUTTONS, true)
        val activity = Robolectric.buildActivity(RideShareMeetListActivity::class.java, intent).setup().get()
        val empty = activity.findViewById<View>(R.id.empty_content)
        waitFor { activity.supportActionBar?.title?.startsWith("0 ") == true }
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_linear_layout).visibility)
        assertEquals("0 ${activity.getString(R.string._meet_users)}", activity.supportActionBar?.title)
    }

    @Test
    fun theIntroductionShowsItsSlidesAndDoneClosesIt() {
        val activity = Robolectric.buildActivity(RideShareIntroductionActivity::class.java).setup().get()
        waitFor { true }
        activity.onDonePressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun myRideSharesListTheRideAndTheFavouritesButtonFiltersIt() {
        Backend(context).rideShareData.post(RideShareData(System.currentTimeMillis(), "r1", 45.0, 5.0, null, null, true, 80, null)).toBlocking().single()
        val activity = Robolectric.buildActivity(RideShareListActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.recycler_view)
        waitFor { list.adapter.count == 2 }
        assertEquals(2, list.adapter.count)
        assertEquals("1 ${activity.getString(R.string._rides)} ${activity.getString(R.string.rideshare)}", activity.supportActionBar?.subtitle)
        activity.findViewById<View>(R.id.fab_favorite).performClick()
        waitFor { list.adapter.count == 1 }
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun theWidgetSwitchesSharingAndShowsTheState() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(RideShareWidgetProvider::class.java, R.layout.widget_rideshare)
        val button = { widgets.getViewFor(id).findViewById<TextView>(R.id.record) }
        assertEquals(context.getString(R.string.launch_rideshare), button().text.toString())
        MySharedPrefs(context).isRideShareConfigured = true
        button().performClick()
        waitFor { MySharedPrefs(context).isRideShareEnabled && button().text.toString() == context.getString(R.string.stop_rideshare) }
        assertTrue(MySharedPrefs(context).isRideShareEnabled)
        assertEquals(context.getString(R.string.stop_rideshare), button().text.toString())
        button().performClick()
        waitFor { !MySharedPrefs(context).isRideShareEnabled && button().text.toString() == context.getString(R.string.launch_rideshare) }
        assertFalse(MySharedPrefs(context).isRideShareEnabled)
        assertEquals(context.getString(R.string.launch_rideshare), button().text.toString())
    }

    @Test
    fun theServiceSendsTheStartPointAndStoppingSendsTheEndPoint() {
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.0
            longitude = 5.0
            time = System.currentTimeMillis()
        })
        val backend = Backend(context)
        val service = Robolectric.buildService(RideShareService::class.java).create()
        val points = {
            MySharedPrefs(context).lastRideShareTrackingURL?.let { Track.decodeURL(it)?.trackingId }
                    ?.let { backend.rideShareData.get(it).toBlocking().single() } ?: listOf()
        }
        waitFor { points().isNotEmpty() }
        val trackingId = Track.decodeURL(MySharedPrefs(context).lastRideShareTrackingURL)!!.trackingId
        assertEquals(RideShareFlag.START, points().first().flag)
        assertEquals(45.0, points().first().latitude!!, 0.0)
        service.destroy()
        val end = { backend.rideShareData.get(trackingId).toBlocking().single().lastOrNull()?.flag }
        waitFor { end() == RideShareFlag.END }
        assertEquals(RideShareFlag.END, end())
    }

    @Test
    fun editingAPointOfInterestPutsItAndOpensIt() {
        val backend = Backend(context)
        val poi = backend.pointOfInterest.post(RideSharePointOfInterest(title = "Cafe", note = "Good coffee",
                location = SimpleLocation(45.0, 5.0), flag = RideShareFlag.RESTAURANT)).toBlocking().single()
        val intent = Intent(context, EditRideSharePointOfInterestActivity::class.java).putExtra(EditRideSharePointOfInterestActivity.ID, poi.id)
        val activity = Robolectric.buildActivity(EditRideSharePointOfInterestActivity::class.java, intent).setup().get()
        val title = activity.findViewById<EditText>(R.id.title)
        waitFor { title.text.toString() == "Cafe" }
        assertEquals("Good coffee", activity.findViewById<EditText>(R.id.description).text.toString())
        title.setText("Corner cafe")
        activity.findViewById<View>(R.id.submit).performClick()
        val started = { shadowOf(activity).peekNextStartedActivity() }
        waitFor { started() != null }
        assertEquals(RideSharePointOfInterestActivity::class.java.name, started()?.component?.className)
        assertEquals("Corner cafe", started()?.getStringExtra(RideSharePointOfInterestActivity.TITLE))
        assertEquals("Corner cafe", backend.pointOfInterest.get(poi.id).toBlocking().single().title)
        assertEquals(RideShareFlag.RESTAURANT, backend.pointOfInterest.get(poi.id).toBlocking().single().flag)
    }
}
