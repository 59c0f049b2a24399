/*
 * Shows a paged list of trips, newest first, loaded from the backend, with pull-to-refresh, a
 * floating button whose sheet starts creating a new ride, and a button that opens the profile's
 * trip page. onViewCreated wires the recycler view, header, listeners and click handlers, then
 * requests page 0. The endless scroll listener requests later pages through getRides. Both paths
 * append into mTrips, the list the adapter is built over, via populateRides. refresh re-fetches
 * page 0 and clears mTrips and the listener's page count only when the newest trip id has changed.
 */
package io.dravitra.u470584465854a929095.fragments.ride

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
import com.gordonwong.materialsheetfab.DimOverlayFrameLayout
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.adapters.TripAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getFABScrollListener
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Trip
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton
import io.dravitra.u470584465854a929095.views.MyMaterialSheetFab
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

import rx.Observable

class ListRoadtripFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Each view comes from bindOptionalView and may be null, so most uses below go through safe
     * calls.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val fab: MyFloatingActionButton? by bindOptionalView(R.id.fab)
    private val fabOverlay: DimOverlayFrameLayout? by bindOptionalView(R.id.fab_overlay)
    private val fabSheet: CardView? by bindOptionalView(R.id.fab_sheet)

    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val createRoadtripActionTextView: TextView? by bindOptionalView(R.id.create_roadtrip)
    private val recyclerViewHeader: RecyclerViewHeader? by bindOptionalView(R.id.recycler_view_header)

    private val showMyRoadtripsButton: Button? by bindOptionalView(R.id.show_my_roadtrips_button)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list_roadtrip, container, false)
    }

    /**
     * Needs context!!, so the first access must happen while the fragment is attached; getRides(0)
     * in onViewCreated triggers it.
     */
    private val backend: Backend by lazy {
        val app = AppPersistence(context!!).find()
        Backend(context!!, app)
    }

    /**
     * Built over mTrips; populateRides calls notifyDataSetChanged on it after each change to that
     * list.
     */
    private val adapter: RecyclerView.Adapter<*> by lazy { TripAdapter(context!!, mTrips) }
    private val layoutManager: LinearLayoutManager by lazy { LinearLayoutManager(context) }
    /**
     * onLoadMore receives the listener's page counter, which refresh resets when it replaces the
     * list.
     */
    private val scrollListener by lazy {
        object : EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore(currentPage: Int) {
                getRides(currentPage)
            }
        }
    }
    /**
     * Holds every loaded page in the order the responses arrive.
     */
    private val mTrips = ArrayList<Trip>()
    /**
     * Sorting by created_date descending puts the newest trip at index 0, which refresh compares
     * against.
     */
    private val queryParameters = mapOf("sort_field" to "created_date", "sort_order" to "DESC")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadIcons()

        with(recyclerView) {
            this?.setHasFixedSize(true)
            this?.layoutManager = this@ListRoadtripFragment.layoutManager
            this?.addItemDecoration(SimpleDividerItemDecoration(this@ListRoadtripFragment.context, R.drawable.line_divider_2))
        }
        // The !! throws if the layout has no recycler view, even though the property is optional.
        recyclerViewHeader?.attachTo(recyclerView!!)

        recyclerView?.adapter = adapter

        recyclerView?.let { it.addOnScrollListener(it.getFABScrollListener(fab)) }

        // The sheet requires the fab, sheet and overlay views; a layout missing any of them throws
        // here.
        val materialSheetFab = MyMaterialSheetFab(
                fab!!, fabSheet!!, fabOverlay!!,
                resources.getColor(R.color.colorSeventh),
                resources.getColor(R.color.colorPrimary)
        )

        createRoadtripActionTextView?.setOnClickListener {
            materialSheetFab.hideSheet()
            startActivity(Intent(context, EditRideActivity::class.java).apply {
                putExtra("mode", "newRide")
            })
        }

        // This listener drives paging by calling getRides with the next page number.
        recyclerView?.setOnScrollListener(scrollListener)

        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryComplementaryOneWithoutOpacity, R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        swipeRefreshLayout?.setOnRefreshListener {
            refresh()
        }

        showMyRoadtripsButton?.setOnClickListener {
            startActivity(Intent(context, HomeProfileActivity::class.java).apply {
                putExtra("page", HomeProfileActivity.PAGE_TRIP)
            })
        }

        // Paging starts at 0, the same page that refresh reloads.
        getRides(0)
    }

    // Reloads the first page and replaces the list only when the newest trip differs
    private fun refresh() {
        backend.trip.list(0, queryParameters).subscribeAsync { trips ->
            if (trips.isNotEmpty() && mTrips.size == 0) {
                populateRides(trips)
            } else if (trips.isNotEmpty() && trips[0].id != mTrips[0].id) {
                mTrips.clear()
                scrollListener.resetPageCount()
                populateRides(trips)
            }
            // Runs for both outcomes above and for the no-change case, so the spinner stops after
            // any delivered result.
            swipeRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * Appends first, then decides the empty state from the whole accumulated list, not just this
     * page.
     */
    private fun populateRides(trips: List<Trip>) {
        mTrips.addAll(trips)
        // Notifies only while attached, since a response can arrive after the fragment is removed.
        if (isAdded) {
            adapter.notifyDataSetChanged()
        }

        // An empty first page leaves size 0, which hides the progress bar and shows the empty
        // text.
        if (mTrips.size == 0) {
            loadEmptyContent()
        } else {
            hideEmptyLayout()
        }
    }

    /**
     * Returns the request unsubscribed; getRides subscribes to it.
     */
    private fun getRideList(page: Int): Observable<List<Trip>> {
        return backend.trip.list(page, queryParameters)
    }

    private fun getRides(page: Int) {
        // Each delivered page is appended after the trips already loaded.
        getRideList(page)?.subscribeAsync { populateRides(it) }
    }

    private fun loadEmptyContent() {
        progressBar?.visibility = View.GONE
        emptyTextView?.visibility = View.VISIBLE
    }

    private fun hideEmptyLayout() {
        emptyLayout?.visibility = View.GONE
    }

    private fun loadIcons() {
        // Both buttons get the same explore icon at 24dp, tinted with different colors.
        createRoadtripActionTextView?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_explore, R.color.colorFifth).sizeDp(24), null, null, null)
        showMyRoadtripsButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_explore, R.color.colorSeventh).sizeDp(24), null, null, null)
    }
}
