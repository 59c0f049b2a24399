/*
 * Robolectric tests that drive the ride-sharing screens, home-screen widget and background service
 * against a test server, then check both what the UI shows and what the backend holds afterwards.
 * Every test runs with a fresh server and with Ann signed in by the @Before step. Most tests seed
 * data through Backend with blocking calls, build an activity, act on its views, and call waitFor
 * with the condition that the following assertion checks. Private helpers open option sheets and
 * dialogs, read the clipboard and rebuild the tracking id. The asBob helper runs steps as a second
 * user and then puts Ann's token back.
 */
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
import io.dravitra.u470584465854a929095.activities.FastAccessActivity
import io.dravitra.u470584465854a929095.models.FastAccess
import android.widget.GridView
import io.dravitra.u470584465854a929095.activities.RideShareListActivity
import io.dravitra.u470584465854a929095.activities.RideSharePointOfInterestActivity
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.rest.models.SimpleLocation
import android.widget.EditText
import android.widget.Button
import android.widget.Spinner
import android.support.v7.widget.AppCompatRatingBar
import io.dravitra.u470584465854a929095.activities.NewRideSharePointOfInterestActivity
import io.dravitra.u470584465854a929095.activities.PublishActivity
import io.dravitra.u470584465854a929095.activities.RideShareActivity
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import io.dravitra.u470584465854a929095.activities.RideShareMeetListActivity
import io.dravitra.u470584465854a929095.activities.RideShareSettingsActivity
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.services.RideShareService
import io.dravitra.u470584465854a929095.models.Track
import io.dravitra.u470584465854a929095.rest.models.RideShareFuzz
import io.dravitra.u470584465854a929095.rest.models.RideShareRide
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.wizards.rideshare.RideShareIntroductionActivity
import android.content.ClipboardManager
import android.provider.Settings
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.AbsListView
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.rest.models.Ride
import org.robolectric.shadows.ShadowDialog
import android.support.v4.view.ViewPager
import io.dravitra.u470584465854a929095.activities.ConversationActivity
import okhttp3.MediaType
import okhttp3.RequestBody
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
class RideShareTest {
    /**
     * Shared by every step of a test; the preferences, system services and shadows used below are
     * all reached through this application.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server here
     * and stop() closes it afterwards.
     */
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()

    /**
     * Every test assumes Ann is registered and logged in. Later checks depend on this: the "from
     * Ann" subtitles, AccountPersistence(context).find().id!!, and the owner-only cards.
     */
    @Before
    fun signIn() {
        registerUser("ann@example.com", "Ann")
        logIn("ann@example.com")
        // The returned observable is subscribed but not awaited, so the next line waits until the
        // account JSON has reached the shared preferences.
        Backend(context).accountGetFromCache.subscribe()
        waitFor { MySharedPrefs(context).accountJson != null }
    }


    @Test
    fun settingsKeepTheSmsSwitchAndShowTheServersFuzz() {
        // The server's fuzz is set to 2000 before the screen opens, so the list preference must
        // show the server value "2000" rather than a local default.
        Backend(context).rideShareFuzz.post(RideShareFuzz(2000L)).toBlocking().single()
        val activity = Robolectric.buildActivity(RideShareSettingsActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        val fuzz = activity.findPreference("ride_share_fuzz") as ListPreference
        waitFor { fuzz.value == "2000" }
        assertEquals("2000", fuzz.value)
        @Suppress("DEPRECATION")
        val sms = activity.findPreference("ride_share_sms_enabled") as SwitchPreference
        assertTrue(sms.isChecked)
        // The listener is called directly with false, as a toggle would call it; the test then
        // checks that the listener alone writes the SMS flag to MySharedPrefs.
        sms.onPreferenceChangeListener.onPreferenceChange(sms, false)
        assertFalse(MySharedPrefs(context).isRideShareSMSEnabled)
    }

    @Test
    fun sharingMyRideFromTheFastAccessWithTheGpsOffStaysOffWhenTheGpsDialogIsDismissed() {
        val locationManager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
        // With the GPS provider reported off, tapping the share tile shows a dialog instead of
        // starting sharing. Cancelling that dialog must leave the enabled flag false.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        MySharedPrefs(context).isRideShareConfigured = true
        val activity = Robolectric.buildActivity(FastAccessActivity::class.java).setup().get()
        val grid = activity.findViewById<GridView>(R.id.grid_view)
        // The tile is found by its title string rather than a fixed index, so reordering the grid
        // does not break the test.
        val tile = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as FastAccess).title == activity.getString(R.string.share_my_ride_because_i_am_going_to_ride) }
        grid.performItemClick(null, tile, 0)
        dialogView(R.id.cancel).performClick()
        assertFalse(MySharedPrefs(context).isRideShareEnabled)
    }

    @Test
    fun theSettingsOpenMySharedRides() {
        val activity = Robolectric.buildActivity(RideShareSettingsActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)
        // Preferences are rows of the settings list; the row whose title equals the my_rides
        // string is clicked with a real row view from getView.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? android.preference.Preference)?.title == activity.getString(R.string.my_rides) }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RideShareListActivity::class.java.name, started.component?.className)
        // The captured intent is fed back into a new activity to check that the opened screen is
        // titled with the same my_rides string.
        val rides = Robolectric.buildActivity(RideShareListActivity::class.java, started).setup().get()
        assertEquals(activity.getString(R.string.my_rides), rides.supportActionBar?.title)
    }

    @Test
    fun meetListOfARideWithNoMeetsShowsItsEmptyState() {
        val intent = Intent(context, RideShareMeetListActivity::class.java)
                .putExtra(RideShareMeetListActivity.RIDE, RideShareRide(rideId = "r1", name = "Morning"))
                .putExtra(RideShareMeetListActivity.SHOW_BOTTOM_BUTTONS, true)
        val activity = Robolectric.buildActivity(RideShareMeetListActivity::class.java, intent).setup().get()
        val empty = activity.findViewById<View>(R.id.empty_content)
        // The title starts with the meet count, so "0 " shows that the empty meet list for ride r1
        // has been loaded before the empty view is checked.
        waitFor { activity.supportActionBar?.title?.startsWith("0 ") == true }
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_linear_layout).visibility)
        assertEquals("0 ${activity.getString(R.string._meet_users)}", activity.supportActionBar?.title)
    }

    @Test
    fun theIntroductionShowsItsSlidesAndDoneClosesIt() {
        val activity = Robolectric.buildActivity(RideShareIntroductionActivity::class.java).setup().get()
        // The introduction is built, then onDonePressed is called directly; finishing the activity
        // is the only effect checked.
        waitFor { true }
        activity.onDonePressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun myRideSharesListTheRideAndTheFavouritesButtonFiltersIt() {
        // One point for ride r1 gives two rows in the list: a header row and the ride, as the
        // later rename and delete test relies on.
        Backend(context).rideShareData.post(RideShareData(System.currentTimeMillis(), "r1", 45.0, 5.0, null, null, true, 80, null)).toBlocking().single()
        val activity = Robolectric.buildActivity(RideShareListActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.recycler_view)
        waitFor { list.adapter.count == 2 }
        assertEquals(2, list.adapter.count)
        assertEquals("1 ${activity.getString(R.string._rides)} ${activity.getString(R.string.rideshare)}", activity.supportActionBar?.subtitle)
        activity.findViewById<View>(R.id.fab_favorite).performClick()
        // Switching the favourites filter on leaves only the header row, so the count drops from 2
        // to 1.
        waitFor { list.adapter.count == 1 }
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun theWidgetSwitchesSharingAndShowsTheState() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(RideShareWidgetProvider::class.java, R.layout.widget_rideshare)
        // A lambda rather than a value, so each call looks up the record button again through
        // getViewFor and every check reads the widget's current view.
        val button = { widgets.getViewFor(id).findViewById<TextView>(R.id.record) }
        // Before the configured flag is set, the widget shows the launch label.
        assertEquals(context.getString(R.string.launch_rideshare), button().text.toString())
        MySharedPrefs(context).isRideShareConfigured = true
        // The first click must turn sharing on and change the label to stop; the second click must
        // reverse both. The waitFor conditions require the preference and the label together.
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
    fun theServiceSendsTheStartPointTheLocationManagersPositionsAndTheEndPoint() {
        // Location permissions, an enabled GPS provider and a last known fix at 45.0, 5.0 are all
        // set before the service is created, because the START point is taken from that fix.
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.0
            longitude = 5.0
            time = System.currentTimeMillis()
        })
        val backend = Backend(context)
        // The service is created but not started with an intent; destroy() further down is what
        // must produce the END point.
        val service = Robolectric.buildService(RideShareService::class.java).create()
        // Reads the stored tracking URL, decodes its tracking id and fetches that ride's points.
        // It yields an empty list while no URL has been stored or decoding gives null, so waitFor
        // can call it before the service has published anything.
        val points = {
            MySharedPrefs(context).lastRideShareTrackingURL?.let { Track.decodeURL(it)?.trackingId }
                    ?.let { backend.rideShareData.get(it).toBlocking().single() } ?: listOf()
        }
        waitFor { points().isNotEmpty() }
        // The !! holds because the previous waitFor only passes once a URL has been stored and
        // decoded.
        val trackingId = Track.decodeURL(MySharedPrefs(context).lastRideShareTrackingURL)!!.trackingId
        assertEquals(RideShareFlag.START, points().first().flag)
        assertEquals(45.0, points().first().latitude!!, 0.0)
        // Without Google Play services the LocationManager gives the ride's positions.
        listOf(45.01, 45.02).forEachIndexed { i, latitude ->
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each simulated fix moves north by 0.01 degree. It is stamped 1 and 2 minutes
                // after now in both wall-clock milliseconds (60000) and elapsed nanoseconds
                // (60000_000_000), so the fixes read as newer than the START fix.
                this.latitude = latitude
                longitude = 5.0
                time = System.currentTimeMillis() + (i + 1) * 60000
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() + (i + 1) * 60000_000_000L
            })
            // Each position is waited for before the next is simulated, so the backend receives
            // the points in order.
            waitFor { points().any { it.latitude == latitude } }
        }
        // distinct() collapses repeated latitudes, so the check is on the order of first
        // appearance: 45.0 from the start, then the two simulated fixes.
        assertEquals(listOf(45.0, 45.01, 45.02), points().map { it.latitude }.distinct())
        service.destroy()
        // Reads the ride by the trackingId saved earlier, not through the stored URL.
        val end = { backend.rideShareData.get(trackingId).toBlocking().single().lastOrNull()?.flag }
        waitFor { end() == RideShareFlag.END }
        assertEquals(RideShareFlag.END, end())
    }

    @Test
    fun editingAPointOfInterestPutsItAndOpensIt() {
        val backend = Backend(context)
        // The point is created through the API first, so the edit screen must load its title and
        // note from the server by id.
        val poi = backend.pointOfInterest.post(RideSharePointOfInterest(title = "Cafe", note = "Good coffee",
                location = SimpleLocation(45.0, 5.0), flag = RideShareFlag.RESTAURANT)).toBlocking().single()
        val intent = Intent(context, EditRideSharePointOfInterestActivity::class.java).putExtra(EditRideSharePointOfInterestActivity.ID, poi.id)
        val activity = Robolectric.buildActivity(EditRideSharePointOfInterestActivity::class.java, intent).setup().get()
        val title = activity.findViewById<EditText>(R.id.title)
        waitFor { title.text.toString() == "Cafe" }
        assertEquals("Good coffee", activity.findViewById<EditText>(R.id.description).text.toString())
        title.setText("Corner cafe")
        activity.findViewById<View>(R.id.submit).performClick()
        // peekNextStartedActivity leaves the intent queued, so the lambda can be polled inside
        // waitFor and read again in each assertion; nextStartedActivity would consume it on the
        // first call.
        val started = { shadowOf(activity).peekNextStartedActivity() }
        waitFor { started() != null }
        assertEquals(RideSharePointOfInterestActivity::class.java.name, started()?.component?.className)
        assertEquals("Corner cafe", started()?.getStringExtra(RideSharePointOfInterestActivity.TITLE))
        assertEquals("Corner cafe", backend.pointOfInterest.get(poi.id).toBlocking().single().title)
        // Only the title was changed in the form, so the RESTAURANT flag must survive the put.
        assertEquals(RideShareFlag.RESTAURANT, backend.pointOfInterest.get(poi.id).toBlocking().single().flag)
    }

    @Test
    fun followingASharedRideShowsItsPointsAndOwnerAndSharesItOnMyWall() {
        val backend = Backend(context)
        val now = System.currentTimeMillis()
        // An older START point and a point one minute later, 0.01 degree further north. The screen
        // must show the latest battery value, 64, rather than 80.
        backend.rideShareData.post(RideShareData(now - 60000, "r1", 45.0, 5.0, null, null, false, 80, RideShareFlag.START)).toBlocking().single()
        backend.rideShareData.post(RideShareData(now, "r1", 45.01, 5.0, null, null, true, 64, null)).toBlocking().single()
        // The activity is addressed by the tracking id built from device "dev", Ann's account id
        // and ride r1.
        val trackingId = Track("dev", AccountPersistence(context).find().id!!, "r1").trackingId
        val intent = Intent(context, RideShareActivity::class.java).putExtra(RideShareActivity.ID, trackingId)
        val controller = Robolectric.buildActivity(RideShareActivity::class.java, intent).setup()
        val activity = controller.get()
        val battery = activity.findViewById<TextView>(R.id.battery_level)
        waitFor { battery.text.toString() == "64%" }
        assertEquals("64%", battery.text.toString())
        assertEquals("Ann ${activity.getString(R.string.rideshare_driving_status)}", activity.findViewById<TextView>(R.id.status).text.toString())
        assertEquals("${activity.getString(R.string.from)} Ann", activity.supportActionBar?.subtitle)
        // 0.01 degree of latitude at a fixed longitude is about 1.11 km, which the screen rounds
        // to one decimal: "1.1 km".
        assertEquals("1.1 km", activity.findViewById<TextView>(R.id.total_distance).text.toString())
        // The fab is clicked first, then the share_on_my_wall view.
        activity.findViewById<View>(R.id.fab).performClick()
        activity.findViewById<View>(R.id.share_on_my_wall).performClick()
        val publishIntent = shadowOf(activity).nextStartedActivity
        assertEquals(PublishActivity::class.java.name, publishIntent.component?.className)
        val publish = Robolectric.buildActivity(PublishActivity::class.java, publishIntent).setup().get()
        val buttons = mutableListOf<Button>()
        // Walks the publish window's view tree depth first and gathers every Button. The share
        // button is then found by its text, since the test uses no id for it.
        fun collect(v: View) {
            if (v is Button) buttons.add(v)
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(publish.window.decorView)
        buttons.first { it.text == context.getString(R.string.share) }.performClick()
        waitFor { publish.isFinishing }
        val feed = backend.feed.list(0, 20).toBlocking().single()
        // Backticks are needed because object is a Kotlin keyword. The newest feed entry must be a
        // text message holding the follow link for this tracking id.
        assertTrue((feed[0].`object` as TextWallMessage).message!!.contains("/follow/$trackingId"))
        controller.destroy()
    }

    @Test
    fun addingAPointOfInterestOnARidePostsItAndOpensIt() {
        val intent = Intent(context, NewRideSharePointOfInterestActivity::class.java)
                .putExtra(NewRideSharePointOfInterestActivity.SIMPLE_LOCATION, SimpleLocation(45.0, 5.0))
                .putExtra(NewRideSharePointOfInterestActivity.TRACKING_ID, "dev-1-r1")
        val activity = Robolectric.buildActivity(NewRideSharePointOfInterestActivity::class.java, intent).setup().get()
        val description = activity.findViewById<EditText>(R.id.description)
        val types = activity.findViewById<Spinner>(R.id.poi_type)
        // The spinner must have a selected view before setSelection is called.
        waitFor { types.selectedView != null }
        // Position 1 selects the host type. The test then expects the description to be prefilled
        // with text_user_host_poi, and the saved flag to be USER_HOST.
        types.setSelection(1)
        waitFor { description.text.toString() == activity.getString(R.string.text_user_host_poi) }
        activity.findViewById<EditText>(R.id.title).setText("Ann's garage")
        activity.findViewById<View>(R.id.submit).performClick()
        val started = { shadowOf(activity).peekNextStartedActivity() }
        waitFor { started() != null }
        assertEquals(RideSharePointOfInterestActivity::class.java.name, started()?.component?.className)
        // The new point's id is taken from the extra of the screen that opened, then the point is
        // fetched back to check what was posted.
        val poi = Backend(context).pointOfInterest.get(started()?.getStringExtra(RideSharePointOfInterestActivity.ID)).toBlocking().single()
        assertEquals("Ann's garage", poi.title)
        assertEquals(activity.getString(R.string.text_user_host_poi), poi.note)
        assertEquals(RideShareFlag.USER_HOST, poi.flag)
        assertEquals(45.0, poi.location!!.latitude, 0.0)
    }

    @Test
    fun aPointOfInterestShowsItsDetailsAndTakesMyRating() {
        val backend = Backend(context)
        val poi = backend.pointOfInterest.post(RideSharePointOfInterest(title = "Cafe", note = "Good coffee",
                location = SimpleLocation(45.0, 5.0), flag = RideShareFlag.RESTAURANT)).toBlocking().single()
        val intent = Intent(context, RideSharePointOfInterestActivity::class.java).putExtra(RideSharePointOfInterestActivity.ID, poi.id)
        val activity = Robolectric.buildActivity(RideSharePointOfInterestActivity::class.java, intent).setup().get()
        val reviewers = activity.findViewById<TextView>(R.id.total_reviewers)
        // Both the loaded title and a reviewer count starting with "0 " are required, so the
        // rating is sent only after the reviews have loaded.
        waitFor { activity.findViewById<TextView>(R.id.title).text.toString() == "Cafe" && reviewers.text.startsWith("0 ") }
        assertEquals("Good coffee", activity.findViewById<TextView>(R.id.description).text.toString())
        assertEquals(activity.getString(R.string.restaurant), activity.findViewById<TextView>(R.id.poi_type).text.toString())
        // Ann created this point, so the edit card is visible; for Bob's point further down the
        // same card is GONE.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.edit_card_view).visibility)
        val myRate = activity.findViewById<AppCompatRatingBar>(R.id.my_rate_bar)
        myRate.rating = 4f
        // Setting rating does not by itself invoke the listener here, so the listener is called
        // with fromUser true, as a touch would.
        myRate.onRatingBarChangeListener.onRatingChanged(myRate, 4f, true)
        activity.findViewById<EditText>(R.id.rate_message).setText("Nice stop")
        activity.findViewById<View>(R.id.send_rate).performClick()
        waitFor { reviewers.text.startsWith("1 ") }
        assertEquals("1 ${activity.getString(R.string.reviews)}", reviewers.text.toString())
        assertEquals("4.0", activity.findViewById<TextView>(R.id.total_note).text.toString())
        val review = backend.pointOfInterestReview.list(poi.id!!).toBlocking().single().single()
        // A 4-star rating is stored as 8, twice the bar's value, while the screen shows the
        // average as "4.0".
        assertEquals(8, review.rate)
        assertEquals("Nice stop", review.message)
    }

    @Test
    fun aRatingSentOnAPointOfInterestWithAPhotoKeepsTheScreenAndCountsTheReview() {
        val activity = openBobsPointOfInterestWithAPhoto()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        val reviewers = activity.findViewById<TextView>(R.id.total_reviewers)
        // The pager holds the single uploaded photo, and no reviews exist yet.
        waitFor { pager.adapter?.count == 1 && reviewers.text.startsWith("0 ") }
        // The rating is set without calling the listener, unlike the previous test, so it goes out
        // with the send button.
        activity.findViewById<AppCompatRatingBar>(R.id.my_rate_bar).rating = 3.5f
        activity.findViewById<EditText>(R.id.rate_message).setText("Helpful")
        activity.findViewById<View>(R.id.send_rate).performClick()
        // The pager is laid out again between the answers, as a device does when its photo shows.
        waitFor { pager.requestLayout(); layOut(activity); reviewers.text.startsWith("1 ") && pager.adapter?.count == 1 }
        // Sending the review must keep the activity open and keep the one photo in the pager.
        assertFalse(activity.isFinishing)
        assertEquals("1 ${activity.getString(R.string.reviews)}", reviewers.text.toString())
        assertEquals(1, pager.adapter?.count)
    }

    /** Long-presses the first ride of my rides and picks the entry with this id in its options sheet. */
    private fun pickRideOption(activity: RideShareListActivity, id: Int) {
        val rides = activity.findViewById<ListView>(R.id.recycler_view)
        waitFor { rides.adapter.count == 2 }
        // Position 1 is the first ride, because position 0 is the header row. The long press opens
        // the options sheet as a dialog.
        rides.onItemLongClickListener.onItemLongClick(rides, null, 1, 1)
        // The sheet's list is searched inside the latest dialog's decor view. Its rows are
        // MenuItems, so the wanted option is matched by item id, not by text or position.
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView, AbsListView::class.java)!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MenuItem)?.itemId == id }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /** A view of the dialog fragment the screen shows next. */
    private fun dialogView(id: Int): View {
        // The dialog's content can appear after the triggering click returns, so this waits until
        // the latest dialog holds the id before looking it up.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(id) != null }
        return ShadowDialog.getLatestDialog().findViewById(id)
    }

    /**
     * The copied link is read as the URI of the clip's first item, not its text.
     */
    private fun clipboardText() = (context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).uri.toString()

    /**
     * Rebuilds the tracking id of ride r1 from the device's ANDROID_ID and Ann's account id, for
     * comparison with copied and shared links.
     */
    private fun trackingId() = Track(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            AccountPersistence(context).find().id!!, "r1").trackingId

    /** Registers Bob and does this as him; Ann is signed in again after. */
    private fun <T> asBob(action: (Backend) -> T): T {
        // Ann's token is kept before Bob logs in, and written back to MySharedPrefs once the
        // action returns its result.
        val annToken = MySharedPrefs(context).token
        registerUser("bob@example.com", "Bob")
        logIn("bob@example.com")
        // A new Backend is built after Bob's login for the action. Only the stored token is put
        // back; Bob's account stays registered on the server.
        return action(Backend(context)).also { MySharedPrefs(context).token = annToken }
    }

    @Test
    fun mySharedRideIsRenamedAndDeletedFromItsOptions() {
        val backend = Backend(context)
        backend.rideShareData.post(RideShareData(System.currentTimeMillis(), "r1", 45.0, 5.0, null, null, true, 80, null)).toBlocking().single()
        val activity = Robolectric.buildActivity(RideShareListActivity::class.java).setup().get()
        pickRideOption(activity, R.id.rename)
        (dialogView(R.id.text) as EditText).setText("Alps")
        dialogView(R.id.submit).performClick()
        // The rename is checked on the server's ride r1.
        waitFor { backend.rideShareRide.get("r1").toBlocking().single().name == "Alps" }
        assertEquals("Alps", backend.rideShareRide.get("r1").toBlocking().single().name)
        pickRideOption(activity, R.id.delete)
        // Accepting the delete dialog must remove the ride on the server and from the list.
        dialogView(R.id.accept).performClick()
        waitFor { backend.rideShareRide.list().toBlocking().single().isEmpty() }
        assertTrue(backend.rideShareRide.list().toBlocking().single().isEmpty())
        val rides = activity.findViewById<ListView>(R.id.recycler_view)
        assertEquals(1, rides.adapter.count)
        // A tap on the header row, the only one left, does nothing, and the deleted ride does not
        // come back when the favourites filter is switched on and off.
        rides.performItemClick(null, 0, 0)
        activity.findViewById<View>(R.id.fab_favorite).performClick()
        activity.findViewById<View>(R.id.fab_favorite).performClick()
        assertEquals(1, rides.adapter.count)
    }

    @Test
    fun mySharedRidesOptionsCopyItsLinkShowItsMeetsAndMakeARoadbook() {
        val backend = Backend(context)
        val now = System.currentTimeMillis()
        backend.rideShareData.post(RideShareData(now - 60000, "r1", 45.0, 5.0, null, null, true, 80, RideShareFlag.START)).toBlocking().single()
        backend.rideShareData.post(RideShareData(now, "r1", 45.01, 5.0, null, null, true, 80, null)).toBlocking().single()
        val activity = Robolectric.buildActivity(RideShareListActivity::class.java).setup().get()
        pickRideOption(activity, R.id.copy_link)
        // The clipboard text is passed as the failure message so a mismatch shows the actual link.
        assertTrue(clipboardText(), clipboardText().endsWith("/follow/${trackingId()}"))
        pickRideOption(activity, R.id.show_meet_users)
        val meets = shadowOf(activity).nextStartedActivity
        assertEquals(RideShareMeetListActivity::class.java.name, meets.component?.className)
        assertEquals("r1", (meets.getSerializableExtra(RideShareMeetListActivity.RIDE) as RideShareRide).rideId)
        pickRideOption(activity, R.id.create_roadbook)
        // The roadbook screen opens after an asynchronous step, so the queue is peeked until an
        // intent appears, and only then consumed.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val roadbook = shadowOf(activity).nextStartedActivity
        assertEquals(EditRideActivity::class.java.name, roadbook.component?.className)
        // The roadbook's locations follow the posting order of the ride's two points, 45.0 then
        // 45.01.
        assertEquals(listOf(45.0, 45.01), (roadbook.getSerializableExtra("ride") as Ride).locations!!.map { it.latitude })
    }

    @Test
    fun usersMetOnMyRideAreListedMarkedSeenAndAskedAsFriends() {
        val now = System.currentTimeMillis()
        // Bob and Ann post points at the same moment, 0.001 degree of latitude apart. The next
        // lines show that this records one meet on Ann's ride r1, still marked new.
        asBob { it.rideShareData.post(RideShareData(now, "b1", 45.001, 5.0, null, null, true, 70, null)).toBlocking().single() }
        val backend = Backend(context)
        backend.rideShareData.post(RideShareData(now, "r1", 45.0, 5.0, null, null, true, 80, null)).toBlocking().single()
        val meet = { backend.rideShareRideMeet.list("r1").toBlocking().single().single() }
        assertEquals(true, meet().new)
        val intent = Intent(context, RideShareMeetListActivity::class.java)
                .putExtra(RideShareMeetListActivity.RIDE, RideShareRide(rideId = "r1"))
        val activity = Robolectric.buildActivity(RideShareMeetListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.recycler_view)
        // Opening the list must both show Bob's row and mark the meet as seen on the server.
        waitFor { list.adapter.count == 1 && meet().new == false }
        assertEquals(false, meet().new)
        assertEquals("1 ${activity.getString(R.string._meet_users)}", activity.supportActionBar?.title)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Bob", row.findViewById<TextView>(R.id.title).text.toString())
        // 0.001 degree of latitude is about 111 m, shown after the at string.
        assertEquals("${activity.getString(R.string.at)} 111 m", row.findViewById<TextView>(R.id.distance).text.toString())
        // The add button on Bob's row must create an outgoing friend request to Bob.
        row.findViewById<View>(R.id.add_or_remove).performClick()
        waitFor { backend.friendRequest.list().toBlocking().single().outgoing.any { it.firstName == "Bob" } }
        assertEquals(listOf("Bob"), backend.friendRequest.list().toBlocking().single().outgoing.map { it.firstName })
    }

    @Test
    fun theOwnersSheetCopiesTheLinkOpensTheKmlStopsSharingAndShowsMeets() {
        val backend = Backend(context)
        // This point is flagged START, and sharing is marked enabled in the preferences, so the
        // screen shows the owner's controls.
        backend.rideShareData.post(RideShareData(System.currentTimeMillis(), "r1", 45.0, 5.0, null, null, false, 64, RideShareFlag.START)).toBlocking().single()
        val trackingId = trackingId()
        MySharedPrefs(context).isRideShareEnabled = true
        val intent = Intent(context, RideShareActivity::class.java).putExtra(RideShareActivity.ID, trackingId)
        val controller = Robolectric.buildActivity(RideShareActivity::class.java, intent).setup()
        val activity = controller.get()
        // The subtitle naming Ann is the sign that the ride has loaded.
        waitFor { activity.supportActionBar?.subtitle == "${activity.getString(R.string.from)} Ann" }
        activity.findViewById<View>(R.id.copy_link).performClick()
        assertTrue(clipboardText(), clipboardText().endsWith("/follow/$trackingId"))
        activity.findViewById<View>(R.id.download_kml_file).performClick()
        val kml = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, kml.action)
        // The KML link is opened as a view intent. Its URL holds the tracking id in the path and
        // in a file name that starts with Ann's name.
        assertTrue(kml.dataString, kml.dataString!!.contains("rideshare/data/$trackingId/kml/Ann_${trackingId}_"))
        activity.findViewById<View>(R.id.stop_tracking_button).performClick()
        dialogView(R.id.accept).performClick()
        assertFalse(MySharedPrefs(context).isRideShareEnabled)
        // Stopping needs the accept dialog; it clears the enabled flag and asks for
        // RideShareService to stop.
        assertEquals(RideShareService::class.java.name, shadowOf(context).nextStoppedService?.component?.className)
        // After sharing stops, the meets card is visible and its button opens the meet list for
        // ride r1.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.show_meet_users_card_view).visibility)
        activity.findViewById<View>(R.id.show_meet_users_button).performClick()
        val meets = shadowOf(activity).nextStartedActivity
        assertEquals(RideShareMeetListActivity::class.java.name, meets.component?.className)
        assertEquals("r1", (meets.getSerializableExtra(RideShareMeetListActivity.RIDE) as RideShareRide).rideId)
        controller.destroy()
    }

    /** Bob's point of interest with one photo, opened by Ann. */
    private fun openBobsPointOfInterestWithAPhoto(): RideSharePointOfInterestActivity {
        // Bob creates the point and uploads a three-byte JPEG body as its only photo, so Ann opens
        // a point owned by someone else with exactly one photo.
        val poi = asBob {
            val poi = it.pointOfInterest.post(RideSharePointOfInterest(title = "Garage", note = "Tools",
                    location = SimpleLocation(45.0, 5.0), flag = RideShareFlag.USER_HOST)).toBlocking().single()
            it.pointOfInterestPhoto.post(poi.id!!, RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOf(1, 2, 3)), null, null).toBlocking().single()
            poi
        }
        val intent = Intent(context, RideSharePointOfInterestActivity::class.java).putExtra(RideSharePointOfInterestActivity.ID, poi.id)
        return Robolectric.buildActivity(RideSharePointOfInterestActivity::class.java, intent).setup().get()
    }

    @Test
    fun anotherUsersPointOfInterestShowsItsPhotosAndContactsItsOwner() {
        val activity = openBobsPointOfInterestWithAPhoto()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        val contact = activity.findViewById<View>(R.id.contact_me_card_view)
        waitFor { pager.adapter?.count == 1 && contact.visibility == View.VISIBLE }
        assertEquals(1, pager.adapter?.count)
        // Ann does not own Bob's point, so the edit card is hidden and the contact card is shown.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.edit_card_view).visibility)
        activity.findViewById<View>(R.id.contact_me_button).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, started.component?.className)
        // The conversation id travels as a Long extra named "id". The conversation must hold
        // exactly Bob and Ann.
        val conversation = Backend(context).conversation.get(started.getSerializableExtra("id") as Long).toBlocking().single()
        assertEquals(setOf("Bob", "Ann"), conversation.members!!.map { it.firstName }.toSet())
    }
}
