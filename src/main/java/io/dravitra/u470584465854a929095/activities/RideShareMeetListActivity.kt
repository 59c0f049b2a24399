/*
 * Shows the users matched ("meets") for one ride-share ride, which comes as a serializable ride in
 * the launching intent. onCreate binds the views and puts an adapter over the shared mUsers list.
 * It then sets up pull-to-refresh, loads the meets and posts a consume call for the ride. init
 * fetches the meets asynchronously, copies each distance onto its owner and appends the owners.
 * refresh empties the list first. A ride without an id closes the screen before any backend call.
 */
package io.dravitra.u470584465854a929095.activities

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.UserSearchAddAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.RideShareRide
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils

class RideShareMeetListActivity : BaseActivity() {


    private val swipeRefreshLayout:SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val listView:ListView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout:LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar:ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView:TextView? by bindOptionalView(R.id.empty_content)
    private val bottomLinearLayout: LinearLayout? by bindOptionalView(R.id.bottom_linear_layout)
    private val showRideButton: Button? by bindOptionalView(R.id.show_ride_button)

    private val mUsers:MutableList<User> = mutableListOf()

    private var adapter: UserSearchAddAdapter? = null

    companion object {
        /**
         * Intent extra key under which the RideShareRide is passed.
         */
        val RIDE = "ride"
        /**
         * Boolean intent extra key; when true, the bottom bar with the show-ride button is made
         * visible.
         */
        val SHOW_BOTTOM_BUTTONS = "showBottomButtons"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_rideshare_meet_list)

        loadIcons()

        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setTitle("${getString(R.string.meet_users)}")

        // The extras must exist and hold a RideShareRide, otherwise the non-null assertion or the
        // cast throws.
        val ride = intent.extras!!.getSerializable(RIDE) as RideShareRide
        val rideId = ride.rideId
        if (rideId == null) {
            finish()
            return
        }

        if(intent.extras!!.getBoolean(SHOW_BOTTOM_BUTTONS,false)){
            bottomLinearLayout?.visibility = View.VISIBLE
        }

        // The adapter works on mUsers itself, so later changes to that list appear after
        // notifyDataSetChanged.
        adapter = UserSearchAddAdapter(this, mUsers, backend)
        listView?.adapter = adapter
        listView?.emptyView = emptyLayout

        swipeRefreshLayout?.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryComplementaryOneWithoutOpacity,
                R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        swipeRefreshLayout?.setOnRefreshListener {
            refresh(rideId!!)
            // The spinner is turned off at once, not when the asynchronous reload finishes.
            swipeRefreshLayout?.isRefreshing = false
        }
        showRideButton?.setOnClickListener { ride.onClick(this) }

        init(rideId!!)
        // Posts the consume call for this ride and ignores its result.
        backend.rideShareRideMeetConsume.post(rideId!!).subscribeAsync()

    }

    private fun refresh(rideId:String) {
        // init only appends with addAll, so without this clear a refresh would list every owner
        // twice.
        mUsers.clear()
        adapter?.notifyDataSetChanged()
        init(rideId)
    }


    private fun init(rideId: String) {
        backend.rideShareRideMeet.list(rideId).subscribeAsync {
            // The title counts all meets, including those without an owner, so it can exceed the
            // row count: 5 meets with 1 ownerless gives a title of 5 and 4 rows.
            mActionBar?.setTitle("${it.size} ${getString(R.string._meet_users)}")
            // Each meet's distance is copied onto its owner before listing the owners
            mUsers.addAll(it.filter { it.owner != null }.map { it ->
                if (it.owner != null) {
                    // A missing distance becomes 0.
                    it.owner!!.distance = it.distance?.toInt() ?:0
                }
                it.owner!!
            })
            adapter?.notifyDataSetChanged()
            // The progress bar and empty message are switched here only when the response is
            // empty.
            if (it.size == 0) {
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadIcons() {
        // Puts a 24dp near-me icon on the left side of the button.
        showRideButton?.run {
            var icon = IconUtils.getIcon(this@RideShareMeetListActivity,
                    GoogleMaterial.Icon.gmd_near_me,
                    R.color.colorSeventh).sizeDp(24)
            setCompoundDrawables(icon,null,null,null)
        }
    }


}
