/*
 * Robolectric tests drive the roadbook and trip screens against a stub server. Each test posts
 * data through the Backend, builds an activity and waits for the posted data to appear. It then
 * taps views and checks the screen text, the intent started, or what the server now stores. Before
 * each test a user is registered and logged in, the roadbook introduction is marked as seen and a
 * Backend is built, so everything the helpers post belongs to that user. Editor helpers build on
 * each other: editor, then addWaypoint or newRideThrough, then submit. GazetteerGeocoder stands in
 * for the platform geocoder in the search test.
 */
package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.support.design.widget.TabLayout
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.activities.RideListActivity
import io.dravitra.u470584465854a929095.activities.TripActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.RideLocation
import io.dravitra.u470584465854a929095.rest.models.RideLocationType
import io.dravitra.u470584465854a929095.rest.models.RideRoadType
import io.dravitra.u470584465854a929095.fragments.trip.TripStepFragment
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import io.dravitra.u470584465854a929095.rest.models.Trip
import io.dravitra.u470584465854a929095.rest.models.TripStep
import io.dravitra.u470584465854a929095.rest.models.TripStepParentType
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** The device's geocoding service over a small gazetteer: places by name, the nearest place by position. */
@Implements(Geocoder::class)
class GazetteerGeocoder {
    /**
     * The place list lives in the companion, so the test that sets it and every shadowed Geocoder
     * read the same list; it must be set before the editor searches.
     */
    companion object {
        var places: List<Address> = emptyList()

        /**
         * Builds a French-locale Address whose feature name is the only field the name lookup
         * matches on, with the country fixed to France; the search test expects a place built here
         * to read back in the field as its name followed by ", France".
         */
        fun place(name: String, latitude: Double, longitude: Double) = Address(java.util.Locale.FRANCE).apply {
            featureName = name
            countryName = "France"
            this.latitude = latitude
            this.longitude = longitude
        }

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }

    /**
     * Matches a case-insensitive substring of the feature name, keeps list order, caps the result
     * at max and hands it to the listener at once; "Brian" matches only the first place set in the
     * search test, and a name matching nothing delivers an empty list.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) =
            listener.onGeocode(places.filter { it.featureName.contains(name, true) }.take(max))

    /**
     * Ranks every place by straight-line distance in degrees, not by distance over the earth, and
     * returns the nearest max of them; with no places the result is empty.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
            places.sortedBy { Math.hypot(it.latitude - latitude, it.longitude - longitude) }.take(max)
}

@RunWith(RobolectricTestRunner::class)
class RoadbookTest {
    /**
     * The application context serves intents, string resources and preferences in every test.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Started in a field initializer, so the stub server is already running when signIn registers
     * and logs in; stop() shuts it after each test, and JUnit builds a fresh instance, and so a
     * fresh server, for each test method.
     */
    private val server: StubServer = TestServer.start()
    /**
     * Built in signIn only after login; reading it before signIn throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backend: Backend

    @Before
    fun signIn() {
        // Everything the tests post is made as this user, which is what the owner-only delete
        // section and the "mine" lists rely on.
        registerUser("ann@example.com", "Ann")
        logIn("ann@example.com")
        // The roadbook introduction was seen on a first visit.
        MySharedPrefs(context).isRoadbookTutorialLaunched = true
        backend = Backend(context)
    }

    @After
    fun stop() = server.stop()


    /**
     * Any text under the decor view containing the fragment counts, so "12.3 km" matches inside a
     * longer label.
     */
    private fun shows(activity: Activity, text: String) = texts(activity.window.decorView).any { it.contains(text) }

    /**
     * Posts a ride of 12345 metres and blocks until the server answers with the saved ride and its
     * id; with one decimal that distance shows as "12.3 km".
     */
    private fun postRide(name: String): Ride = backend.ride.post(Ride().apply {
        this.name = name
        totalDistance = 12345
    }).toBlocking().single()

    private fun openRide(ride: Ride): RideActivity {
        val intent = Intent(context, RideActivity::class.java).putExtra(RideActivity.ID, ride.id)
        val activity = Robolectric.buildActivity(RideActivity::class.java, intent).setup().get()
        // Waiting for the loaded ride, the owner's name and the rounded distance lets callers tap
        // views that are filled only once data arrives.
        waitFor { activity.ride != null && shows(activity, "Ann") && shows(activity, "12.3 km") }
        return activity
    }

    @Test
    fun roadbooksAreListedNearbyAndMine() {
        postRide("Col du Galibier")
        val activity = Robolectric.buildActivity(RideListActivity::class.java).setup().get()
        waitFor { shows(activity, "Col du Galibier") }
        assertTrue(shows(activity, "Col du Galibier"))
        // With a single ride on the server, switching to the user's own roadbooks must still list
        // exactly that one, and the button must now carry the all-roadbooks label.
        activity.findViewById<View>(R.id.show_my_roadbooks_button).performClick()
        waitFor { shows(activity, context.getString(R.string.all_roadbooks)) && shows(activity, "Col du Galibier") }
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    /** Drags the pin of [bar] (ticks 0 to [end]) at [from] to [to], as a finger does. */
    private fun dragPin(bar: com.appyvet.rangebar.RangeBar, from: Float, to: Float, end: Float) {
        // Assumes 16 dp of padding at each end of the bar and maps the remaining width linearly
        // from tick 0 to end; for a 1000 px bar at density 1, tick 100 of 1000 lands at 16 + 968 ×
        // 0.1 = 112.8 px.
        val margin = 16 * bar.resources.displayMetrics.density
        val x = { value: Float -> margin + (bar.width - 2 * margin) * value / end }
        // Down at the start tick, then a move and an up at the target, all at the bar's vertical
        // centre.
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEach { (action, value) ->
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(value), bar.height / 2f, 0))
        }
    }

    @Test
    fun theFilterSendsThePinsDistanceAndTimeAndTheListShrinks() {
        // The three rides are 12345 m in 1 h, 150000 m in 3 h and 150000 m in 1 h; the filter set
        // below keeps 100 to 1000 km and at most 2 h, so only the third remains.
        listOf(Triple("Short", 12345L, 3600L), Triple("Long", 150000L, 10800L), Triple("Fast", 150000L, 3600L)).forEach { (name, metres, seconds) ->
            backend.ride.post(Ride().apply { this.name = name; totalDistance = metres; estimatedRideTime = seconds }).toBlocking().single()
        }
        val activity = Robolectric.buildActivity(RideListActivity::class.java).setup().get()
        val rides = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { rides.adapter!!.itemCount == 3 }
        shadowOf(activity).clickMenuItem(R.id.search)
        // The range bar has a width only after layout; dragging earlier would place every pin at x
        // = margin.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.total_distance)?.width ?: 0 > 0 }
        val dialog = ShadowDialog.getLatestDialog()
        val distanceTitle = dialog.findViewById<TextView>(R.id.total_distance_title)
        assertTrue(distanceTitle.isShown)
        assertEquals(context.getString(R.string.distance), distanceTitle.text.toString())
        // The distance bar spans 1000 ticks and its low pin goes from 0 to 100. The time bar spans
        // 96 ticks and its high pin goes from 96 to 8. The assertion below reads 8 ticks as 02h
        // 00m, so one tick is 15 minutes there.
        dragPin(dialog.findViewById(R.id.total_distance), 0f, 100f, 1000f)
        dragPin(dialog.findViewById(R.id.estimated_ride_time), 96f, 8f, 96f)
        assertEquals("${context.getString(R.string.distance)}: 100 ${context.getString(R.string.at)} 1000 km", distanceTitle.text.toString())
        assertEquals("${context.getString(R.string.estimated_time)}: 00h 00m ${context.getString(R.string.at)} 02h 00m",
                dialog.findViewById<TextView>(R.id.estimated_ride_time_title).text.toString())
        dialog.findViewById<View>(R.id.filter).performClick()
        waitFor { rides.adapter!!.itemCount == 1 }
        assertEquals(1, rides.adapter!!.itemCount)
        assertTrue(shows(activity, "Fast"))
        // The card's button, now "All roadbooks", drops the filter and lists every roadbook again.
        val button = activity.findViewById<TextView>(R.id.show_my_roadbooks_button)
        // While a filter is active the card's button reads all roadbooks; tapping it clears the
        // filter and turns the label back to my roadbooks.
        assertEquals(context.getString(R.string.all_roadbooks), button.text.toString())
        button.performClick()
        waitFor { rides.adapter!!.itemCount == 3 }
        assertEquals(3, rides.adapter!!.itemCount)
        assertEquals(context.getString(R.string.my_roadbooks), button.text.toString())
    }

    @Test
    fun aRoadbookShowsItsNameAndOwner() {
        val ride = postRide("Route des Crêtes")
        val activity = openRide(ride)
        assertEquals("Route des Crêtes", activity.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(shows(activity, "Ann"))
        // Formatting 12.345 with one decimal in the default locale gives the same text the screen
        // shows for 12345 metres.
        assertTrue(shows(activity, String.format("%.1f km", 12.345f)))
    }

    @Test
    fun exportOpensTheServersGpxLinkForTheRide() {
        val ride = postRide("Col de la Bonette")
        val activity = openRide(ride)
        activity.findViewById<View>(R.id.export_button).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        // The export choices are MenuItem rows in the dialog's list, and the row is found by its
        // item id rather than by a fixed position.
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView, AbsListView::class.java)!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MenuItem)?.itemId == R.id.gpx }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The started view intent must contain the ride id and the ride's name with spaces
        // replaced by underscores.
        assertTrue(started.dataString, started.dataString!!.contains("ride/${ride.id}/gpx/Col_de_la_Bonette"))
    }

    @Test
    fun anImportedGpxFileBecomesTheRoadbooksWaypoints() {
        val file = java.io.File(context.cacheDir, "ride.gpx")
        // A two-point GPX route; the import must turn it into a ride holding exactly these
        // coordinates in this order.
        file.writeText("""<gpx><rte><rtept lat="45.06" lon="6.41"/><rtept lat="45.12" lon="6.44"/></rte></gpx>""")
        val intent = Intent(context, EditRideActivity::class.java)
                .putExtra(EditRideActivity.MODE, EditRideActivity.IMPORT_NEW_RIDE)
                .putExtra(EditRideActivity.IMPORT_RIDE_URI_STRING, Uri.fromFile(file).toString())
        val activity = Robolectric.buildActivity(EditRideActivity::class.java, intent).setup().get()
        // The parsed ride is handed on by starting another editor; peeking leaves that intent
        // queued for the next line to take.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(EditRideActivity.IMPORT_NEW_RIDE, next.getStringExtra(EditRideActivity.MODE))
        val ride = next.getSerializableExtra(EditRideActivity.RIDE) as Ride
        assertEquals(listOf(45.06 to 6.41, 45.12 to 6.44), ride.locations!!.map { it.latitude to it.longitude })
    }

    /**
     * Only name, description and optional contributor ids are set; the call blocks until the saved
     * trip, with its id, comes back.
     */
    private fun postTrip(name: String, description: String, contributors: List<Long>? = null): Trip =
            backend.trip.post(Trip(name, description, null, null, null, null, contributors, null, null)).toBlocking().single()

    /** Taps the first trip row of the list in [root]; returns the screen it starts. */
    private fun tapFirstTrip(activity: Activity, root: View): Intent {
        val list = root.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until at least one row is bound; findViewById then returns the first body in
        // view-tree order.
        waitFor { list.findViewById<View>(R.id.body) != null }
        list.findViewById<View>(R.id.body).performClick()
        // nextStartedActivity removes the intent from the queue, so a later call sees only
        // activities started after this one.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun tripsAreListedAndMineOnTheProfile() {
        val trip = postTrip("Alps tour", "five passes")
        val intent = Intent(context, RideListActivity::class.java).putExtra(RideListActivity.PAGE, RideListActivity.ROADTRIP)
        val rides = Robolectric.buildActivity(RideListActivity::class.java, intent).setup().get()
        // The ROADTRIP page extra must open the pager on its second tab, index 1.
        assertEquals(1, rides.findViewById<android.support.v4.view.ViewPager>(R.id.pager).currentItem)
        // Two ListRoadtripFragment classes exist, one for the ride list and one for the user
        // profile, so each is named by its full package.
        val page = rides.supportFragmentManager.fragments.filterIsInstance<io.dravitra.u470584465854a929095.fragments.ride.ListRoadtripFragment>().first().view!!
        waitFor { texts(page).contains("Alps tour") }
        var opened = tapFirstTrip(rides, page)
        assertEquals(TripActivity::class.java.name, opened.component!!.className)
        assertEquals(trip.id, opened.getLongExtra(TripActivity.ID, 0))

        page.findViewById<View>(R.id.show_my_roadtrips_button).performClick()
        // The profile is built from the very intent the "my roadtrips" button started, so its
        // extras are those the app sends.
        val profile = Robolectric.buildActivity(HomeProfileActivity::class.java, shadowOf(rides).nextStartedActivity).setup().get()
        val mine = profile.supportFragmentManager.fragments.filterIsInstance<io.dravitra.u470584465854a929095.fragments.user.ListRoadtripFragment>().first().view!!
        waitFor { texts(mine).contains("Alps tour") }
        opened = tapFirstTrip(profile, mine)
        assertEquals(trip.id, opened.getLongExtra(TripActivity.ID, 0))
    }

    @Test
    fun aTripPostedAfterMyEmptyTripsPageLoadedShowsAfterAPullToRefresh() {
        val intent = Intent(context, HomeProfileActivity::class.java).putExtra(HomeProfileActivity.PAGE, HomeProfileActivity.PAGE_TRIP)
        val profile = Robolectric.buildActivity(HomeProfileActivity::class.java, intent).setup().get()
        val mine = profile.supportFragmentManager.fragments.filterIsInstance<io.dravitra.u470584465854a929095.fragments.user.ListRoadtripFragment>().first().view!!
        // Waiting for the empty state first keeps the trip posted next out of the first load; it
        // can then appear only through the refresh.
        waitFor { mine.findViewById<View>(R.id.empty_content).visibility == View.VISIBLE }
        postTrip("Alps tour", "five passes")
        val swipe = mine.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        pullToRefresh(swipe)
        waitFor { texts(mine).contains("Alps tour") }
        assertTrue("the page shows ${texts(mine)}", texts(mine).contains("Alps tour"))
        // Once the refreshed list shows the trip, the spinner must have stopped.
        assertEquals(false, swipe.isRefreshing)
    }

    @Test
    fun aTripShowsItsRidesContributorsStepsAndWall() {
        val bob = registerUser("bob@example.com", "Bob")
        val ride = postRide("Col du Galibier")
        // A second registered user is named as contributor, and the screen is expected to count
        // two contributors in all.
        val trip = postTrip("Alps tour", "five passes", listOf(bob.id!!))
        // The step's parent is the roadbook, linked by the ride's string id, so the step page
        // shows the ride's name and its header opens that ride.
        backend.tripStep.post(trip.id!!, TripStep(trip.id, "Climb at dawn", null, null, null, ride.idStr, TripStepParentType.ROADBOOK)).toBlocking().single()
        backend.tripWallMessage.post(trip.id, TextWallMessage().apply { message = "See you at the top" }).toBlocking().single()

        val intent = Intent(context, TripActivity::class.java).putExtra(TripActivity.ID, trip.id)
        val activity = Robolectric.buildActivity(TripActivity::class.java, intent).setup().get()
        val contributor = activity.findViewById<View>(R.id.photo_2)
        val rides = activity.findViewById<View>(R.id.show_roadbooks_cardview)
        // Also waits for the second contributor photo to have a click listener, since the test
        // clicks it next.
        waitFor { activity.trip != null && rides.visibility == View.VISIBLE && contributor.hasOnClickListeners() }
        assertEquals("Alps tour", activity.supportActionBar!!.title)
        assertTrue(shows(activity, "five passes") && shows(activity, "2 contributors") && shows(activity, "1 step"))
        assertEquals(View.VISIBLE, rides.visibility)
        assertEquals(context.getString(R.string.show_the_associated_roadbook), activity.findViewById<TextView>(R.id.show_roadbooks_button).text.toString())
        contributor.performClick()
        // The started profile screen receives the contributor's user id under the plain "id" key.
        assertEquals(bob.id, shadowOf(activity).nextStartedActivity.getLongExtra("id", 0))

        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(TripActivity.PAGE_STEP)!!.select()
        waitFor { shows(activity, "Climb at dawn") && shows(activity, "Col du Galibier") }
        // Taps the header of the first step fragment; it must start RideActivity for the linked
        // ride.
        val step = activity.supportFragmentManager.fragments.filterIsInstance<TripStepFragment>().first().view!!
        step.findViewById<View>(R.id.top_header).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(RideActivity::class.java.name, opened.component!!.className)
        assertEquals(ride.id, opened.getLongExtra(RideActivity.ID, 0))

        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(TripActivity.PAGE_WALL)!!.select()
        waitFor { shows(activity, "See you at the top") }
        assertTrue(shows(activity, "See you at the top"))
    }

    private fun editor(intent: Intent): Pair<EditRideActivity, GoogleMap> {
        val activity = Robolectric.buildActivity(EditRideActivity::class.java, intent).setup().get()
        // The editor exposes its map through its first observer; the helper waits until that
        // observer holds a map, since camera moves and projections need it.
        waitFor { activity.getObservers().firstOrNull()?.getGoogleMap() != null }
        return activity to activity.getObservers()[0].getGoogleMap()!!
    }

    private fun addWaypoint(activity: EditRideActivity, map: GoogleMap, point: LatLng) {
        // The add-marker button drops the waypoint where the camera is centred, so the camera
        // moves to the point first, at zoom 13.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13f))
        activity.findViewById<View>(R.id.fab_add_marker).performClick()
    }

    private fun tapMarker(activity: EditRideActivity, map: GoogleMap, point: LatLng) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13f))
        // Projects the point to screen pixels after centring on it; a down and up at that spot are
        // sent to the map view as a tap on the marker.
        val at = map.projection.toScreenLocation(point)
        val view = activity.findViewById<View>(R.id.map)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x.toFloat(), at.y.toFloat(), 0))
        }
    }

    /**
     * Sums the haversine distance between consecutive points with an earth radius of 6371000 m and
     * formats it to one decimal, so the text must match the editor's label exactly. A single point
     * gives "0.0 km".
     */
    private fun km(vararg points: LatLng): String = String.format("%.1f km", (1 until points.size).sumOf {
        val (a, b) = points[it - 1] to points[it]
        // For (45.06, 6.41) to (45.12, 6.44), the latitude step of 0.06° is about 6672 m and the
        // longitude step of 0.03° at 45° is about 2355 m, so the total is about 7075 m, shown as
        // "7.1 km".
        val h = Math.pow(Math.sin(Math.toRadians(b.latitude - a.latitude) / 2), 2.0) + Math.cos(Math.toRadians(a.latitude)) *
                Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(Math.toRadians(b.longitude - a.longitude) / 2), 2.0)
        2 * 6371000 * Math.asin(Math.sqrt(h))
    } / 1000)

    private fun distanceShown(activity: EditRideActivity) = activity.findViewById<TextView>(R.id.total_distance).text.toString()

    /** Goes to the last page, names the ride if asked and submits; returns the RideActivity intent. */
    private fun submit(activity: EditRideActivity, name: String? = null): Intent {
        // The next button leads to the naming page; idling the main looper lets that page appear
        // before the title is filled.
        activity.findViewById<View>(R.id.next_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        name?.let { activity.findViewById<EditText>(R.id.title).setText(it) }
        activity.findViewById<View>(R.id.submit_button).performClick()
        // Saving reaches the server before RideActivity is started, so the test waits for the
        // intent and then checks that it targets RideActivity.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RideActivity::class.java.name, next.component!!.className)
        return next
    }

    @Test
    fun aNewRoadbookIsRoutedThroughItsWaypointsAndSaved() {
        val (a, b, c) = listOf(LatLng(45.06, 6.41), LatLng(45.12, 6.44), LatLng(45.2, 6.5))
        val intent = Intent(context, EditRideActivity::class.java).putExtra(EditRideActivity.MODE, EditRideActivity.NEW_RIDE)
        val (activity, map) = editor(intent)
        // Adding the first waypoint opens a choice dialog, and its first entry is picked before
        // any further waypoint is added.
        addWaypoint(activity, map, a)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 0, 0)
        addWaypoint(activity, map, b)
        waitFor { distanceShown(activity) == km(a, b) }
        addWaypoint(activity, map, c)
        waitFor { distanceShown(activity) == km(a, b, c) }
        assertEquals(km(a, b, c), distanceShown(activity))

        // Selecting the last marker and deleting it leaves only a and b, so the distance falls
        // back to km(a, b).
        tapMarker(activity, map, c)
        activity.findViewById<View>(R.id.delete_marker_button).performClick()
        waitFor { distanceShown(activity) == km(a, b) }
        assertEquals(km(a, b), distanceShown(activity))

        tapMarker(activity, map, b)
        activity.findViewById<View>(R.id.edit_marker_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The marker editor is a dialog fragment tagged "dialog"; its note is stored on marker b.
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog")!!.view!!
        dialog.findViewById<EditText>(R.id.note).setText("Fuel here")
        dialog.findViewById<View>(R.id.submit).performClick()

        val id = submit(activity, "Col d'Izoard").getLongExtra(RideActivity.ID, 0)
        assertEquals("Col d'Izoard", backend.ride.get(id).toBlocking().single().name)
        val saved = backend.rideLocation.list(id).toBlocking().single()
        // After the delete, b is both the second and the last saved location, so it carries FINISH
        // and the note.
        assertEquals(listOf(a, b), saved.map { LatLng(it.latitude, it.longitude) })
        assertEquals(listOf(RideLocationType.START, RideLocationType.FINISH), saved.map { it.locationType })
        assertEquals("Fuel here", saved[1].note)
    }

    @Test
    fun anExistingRoadbookIsEditedAndCloned() {
        val ride = postRide("Col de Vars")
        val (a, b) = LatLng(44.54, 6.7) to LatLng(44.6, 6.78)
        // Two stored locations give the editor a route to load; the REQUEST_EDIT extra makes
        // RideActivity start the editor by itself.
        backend.rideLocation.post(ride.id, listOf(RideLocation(1, a.latitude, a.longitude, null, RideLocationType.START),
                RideLocation(2, b.latitude, b.longitude, null, RideLocationType.FINISH))).toBlocking().single()

        val rideIntent = Intent(context, RideActivity::class.java).putExtra(RideActivity.ID, ride.id).putExtra(RideActivity.REQUEST_EDIT, true)
        val rideActivity = Robolectric.buildActivity(RideActivity::class.java, rideIntent).setup().get()
        waitFor { shadowOf(rideActivity).peekNextStartedActivity() != null }
        val (editor, _) = editor(shadowOf(rideActivity).nextStartedActivity)
        waitFor { distanceShown(editor) == km(a, b) }
        // Editing saves under the same id, renaming the ride while keeping its two locations.
        assertEquals(ride.id, submit(editor, "Col de Vars at dawn").getLongExtra(RideActivity.ID, 0))
        assertEquals("Col de Vars at dawn", backend.ride.get(ride.id).toBlocking().single().name)
        assertEquals(2, backend.rideLocation.list(ride.id).toBlocking().single().size)

        val shown = Robolectric.buildActivity(RideActivity::class.java, Intent(context, RideActivity::class.java).putExtra(RideActivity.ID, ride.id)).setup().get()
        waitFor { shows(shown, "Col de Vars at dawn") && shows(shown, km(a, b)) }
        // Cloning opens the editor on the stored ride; submitting without a name must create a new
        // id that copies the name and the locations.
        shown.findViewById<View>(R.id.clone_button).performClick()
        val (clone, _) = editor(shadowOf(shown).nextStartedActivity)
        val cloneId = submit(clone).getLongExtra(RideActivity.ID, 0)
        assertTrue(cloneId != ride.id)
        assertEquals("Col de Vars at dawn", backend.ride.get(cloneId).toBlocking().single().name)
        assertEquals(listOf(a, b), backend.rideLocation.list(cloneId).toBlocking().single().map { LatLng(it.latitude, it.longitude) })
    }

    @Test
    fun theOwnerDeletesTheirRoadbook() {
        val ride = postRide("Col du Lautaret")
        val activity = openRide(ride)
        // The delete button sits in the owner section, which is shown only after the screen knows
        // the viewer owns the ride.
        waitFor { activity.findViewById<View>(R.id.owner_linear_layout).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.delete_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.findFragmentByTag("dialog")!!.view!!.findViewById<View>(R.id.accept).performClick()
        // Polls the server's ride list until it is empty; the screen must then be finishing.
        waitFor { backend.ride.list(0).toBlocking().single().isEmpty() }
        assertTrue(backend.ride.list(0).toBlocking().single().isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRoadbooksMapShowsItsWaypoints() {
        val ride = postRide("Col de la Croix de Fer")
        // Only the outer locations are given a type; the middle one keeps the constructor's
        // default.
        backend.rideLocation.post(ride.id, listOf(RideLocation(1, 45.2, 6.1, null, RideLocationType.START),
                RideLocation(2, 45.22, 6.15, null), RideLocation(3, 45.25, 6.2, null, RideLocationType.FINISH))).toBlocking().single()
        val intent = Intent(context, RideActivity::class.java).putExtra(RideActivity.ID, ride.id)
        val activity = Robolectric.buildActivity(RideActivity::class.java, intent).setup().get()
        waitFor { activity.ride != null && shows(activity, "Col de la Croix de Fer") }
        activity.findViewById<View>(R.id.time_average).performClick()
        val waypoints = activity.findViewById<android.support.v4.view.ViewPager>(R.id.view_pager)
        waitFor { waypoints.adapter?.count == 3 }
        // With three locations the pager has three pages, while the total-waypoints label reads 2.
        assertEquals("2", activity.findViewById<TextView>(R.id.total_waypoints).text.toString())
        assertEquals(3, waypoints.adapter!!.count)
    }
    /** Opens the editor's options sheet and picks the entry with this id. */
    private fun pickOption(activity: EditRideActivity, id: Int) {
        shadowOf(activity).clickMenuItem(R.id.show_menu)
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView, AbsListView::class.java)!!
        // Finds the option row by MenuItem id, as the export test does, then clicks it with a real
        // row view.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MenuItem)?.itemId == id }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    private fun newRideThrough(vararg points: LatLng): EditRideActivity {
        val (activity, map) = editor(Intent(context, EditRideActivity::class.java).putExtra(EditRideActivity.MODE, EditRideActivity.NEW_RIDE))
        // The choice dialog raised by the first waypoint gets its first entry before the others
        // are added; waiting for the total distance confirms all points were routed.
        addWaypoint(activity, map, points[0])
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 0, 0)
        points.drop(1).forEach { addWaypoint(activity, map, it) }
        waitFor { distanceShown(activity) == km(*points) }
        return activity
    }

    @Test
    fun theRoadTypeIsChangedAndTheRoadbookInverted() {
        val (a, b, c) = listOf(LatLng(45.06, 6.41), LatLng(45.12, 6.44), LatLng(45.2, 6.5))
        val activity = newRideThrough(a, b, c)
        // Entry 4 of the road-type dialog must set STRAIGHT in the editor's query parameters;
        // inverting then reverses the order of the points, while START and FINISH stay on the new
        // ends.
        pickOption(activity, R.id.change_road_type)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 4, 0)
        assertEquals(RideRoadType.STRAIGHT.toString(), activity.queryParameters[EditRideActivity.ROAD_TYPE])
        pickOption(activity, R.id.invert_ride)
        val id = submit(activity, "Back down").getLongExtra(RideActivity.ID, 0)
        val saved = backend.rideLocation.list(id).toBlocking().single()
        assertEquals(listOf(c, b, a), saved.map { LatLng(it.latitude, it.longitude) })
        assertEquals(listOf(RideLocationType.START, null, RideLocationType.FINISH), saved.map { it.locationType })
    }

    @Test
    fun aRoundTripRidesBackToItsStart() {
        val (a, b) = LatLng(45.06, 6.41) to LatLng(45.12, 6.44)
        val activity = newRideThrough(a, b)
        pickOption(activity, R.id.change_roadbook_type_to_round_trip)
        // Idling lets the round-trip dialog fragment appear; submitting it with its defaults must
        // turn the ride into a round trip.
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.findFragmentByTag("dialog")!!.view!!.findViewById<View>(R.id.submit).performClick()
        waitFor { activity.isRoundTripRide() }
        // The saved ride starts and ends at a, and the assertion below expects its total distance,
        // in whole kilometres, to be 100.
        val id = submit(activity, "Loop").getLongExtra(RideActivity.ID, 0)
        val saved = backend.rideLocation.list(id).toBlocking().single()
        assertEquals(listOf(a, a), listOf(saved.first(), saved.last()).map { LatLng(it.latitude, it.longitude) })
        assertEquals(listOf(RideLocationType.START, RideLocationType.FINISH), listOf(saved.first(), saved.last()).map { it.locationType })
        // The loop is the dialog's 100 km long.
        assertEquals(100L, backend.ride.get(id).toBlocking().single().totalDistance / 1000)
    }

    @Test
    @Config(shadows = [GazetteerGeocoder::class])
    fun aPlaceFoundBySearchBecomesAWaypoint() {
        // Only the first place contains "Brian", so the suggestion list must hold exactly one
        // entry, while the second place must be filtered out.
        GazetteerGeocoder.places = listOf(GazetteerGeocoder.place("Briançon", 44.8986, 6.6433), GazetteerGeocoder.place("Barcelonnette", 44.387, 6.652))
        val (activity, map) = editor(Intent(context, EditRideActivity::class.java).putExtra(EditRideActivity.MODE, EditRideActivity.NEW_RIDE))
        activity.findViewById<View>(R.id.fab_search).performClick()
        val place = activity.findViewById<AutoCompleteTextView>(R.id.place)
        place.requestFocus()
        place.setText("Brian")
        waitFor { place.adapter.count > 0 }
        assertEquals(1, place.adapter.count)
        // the drop-down's window stays hidden under Robolectric (window visibility GONE), so it is opened as the view does
        place.showDropDown()
        // the suggestion is tapped in the drop-down list
        val list = org.robolectric.util.ReflectionHelpers.getField<android.widget.ListPopupWindow>(place, "mPopup").listView!!
        val row = list.adapter.getView(0, null, list)
        assertEquals("Briançon", row.findViewById<TextView>(android.R.id.text1).text.toString())
        list.performItemClick(row, 0, 0)
        // Picking the suggestion must centre the map on the place and write the place's name and
        // country into the search field.
        waitFor { map.cameraPosition.target == LatLng(44.8986, 6.6433) }
        assertEquals(LatLng(44.8986, 6.6433), map.cameraPosition.target)
        assertEquals("Briançon, France", place.text.toString())
        activity.findViewById<View>(R.id.fab_add_marker).performClick()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // With the camera on the found place, the new marker, after the choice dialog's first
        // entry, becomes the ride's only location.
        assertEquals(listOf(44.8986 to 6.6433), activity.ride.locations!!.map { it.latitude to it.longitude })
    }
}
