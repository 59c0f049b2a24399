package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.activities.RideListActivity
import io.dravitra.u470584465854a929095.activities.TripActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.Trip
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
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
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class Issue12JobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server: StubServer = TestServer.start()
    private lateinit var backend: Backend

    @Before
    fun signIn() {
        Backend(context).register.post(User().apply {
            email = "ann@example.com"
            password = "secret"
            firstName = "Ann"
        }).toBlocking().single()
        MySharedPrefs(context).token = Backend(context).login.post(Login("ann@example.com", "secret")).toBlocking().single().accessToken
        backend = Backend(context)
    }

    @After
    fun stop() = server.stop()


    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shows(activity: Activity, text: String) = texts(activity.window.decorView).any { it.contains(text) }

    private fun postRide(name: String): Ride = backend.ride.post(Ride().apply {
        this.name = name
        totalDistance = 12345
    }).toBlocking().single()

    private fun openRide(ride: Ride): RideActivity {
        val intent = Intent(context, RideActivity::class.java).putExtra(RideActivity.ID, ride.id)
        val activity = Robolectric.buildActivity(RideActivity::class.java, intent).setup().get()
        waitFor { activity.ride != null && shows(activity, "Ann") && shows(activity, "12.3 km") }
        return activity
    }

    @Test
    fun roadbooksAreListedNearbyAndMine() {
        postRide("Col du Galibier")
        val activity = Robolectric.buildActivity(RideListActivity::class.java).setup().get()
        waitFor { shows(activity, "Col du Galibier") }
        assertTrue(shows(activity, "Col du Galibier"))
        activity.findViewById<View>(R.id.show_my_roadbooks_button).performClick()
        waitFor { shows(activity, context.getString(R.string.all_roadbooks)) && shows(activity, "Col du Galibier") }
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun aRoadbookShowsItsNameAndOwner() {
        val ride = postRide("Route des Crêtes")
        val activity = openRide(ride)
        assertEquals("Route des Crêtes", activity.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(shows(activity, "Ann"))
        assertTrue(shows(activity, String.format("%.1f km", 12.345f)))
    }

    @Test
    fun exportOpensTheServersGpxLinkForTheRide() {
        val ride = postRide("Col de la Bonette")
        val activity = openRide(ride)
        activity.findViewById<View>(R.id.export_button).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView, AbsListView::class.java)!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MenuItem)?.itemId == R.id.gpx }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString, started.dataString!!.contains("ride/${ride.id}/gpx/Col_de_la_Bonette"))
    }

    @Test
    fun anImportedGpxFileBecomesTheRoadbooksWaypoints() {
        val file = java.io.File(context.cacheDir, "ride.gpx")
        file.writeText("""<gpx><rte><rtept lat="45.06" lon="6.41"/><rtept lat="45.12" lon="6.44"/></rte></gpx>""")
        val intent = Intent(context, EditRideActivity::class.java)
                .putExtra(EditRideActivity.MODE, EditRideActivity.IMPORT_NEW_RIDE)
                .putExtra(EditRideActivity.IMPORT_RIDE_URI_STRING, Uri.fromFile(file).toString())
        val activity = Robolectric.buildActivity(EditRideActivity::class.java, intent).setup().get()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(EditRideActivity.IMPORT_NEW_RIDE, next.getStringExtra(EditRideActivity.MODE))
        val ride = next.getSerializableExtra(EditRideActivity.RIDE) as Ride
        assertEquals(listOf(45.06 to 6.41, 45.12 to 6.44), ride.locations!!.map { it.latitude to it.longitude })
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    @Test
    fun aTripShowsItsName() {
        val trip = backend.trip.post(Trip("Alps tour", "five passes", null, null, null, null, null, null, null)).toBlocking().single()
        val intent = Intent(context, TripActivity::class.java).putExtra(TripActivity.ID, trip.id)
        val activity = Robolectric.buildActivity(TripActivity::class.java, intent).setup().get()
        waitFor { activity.trip != null && shows(activity, "five passes") }
        assertEquals("Alps tour", activity.supportActionBar!!.title)
        assertTrue(shows(activity, "five passes"))
    }
}
