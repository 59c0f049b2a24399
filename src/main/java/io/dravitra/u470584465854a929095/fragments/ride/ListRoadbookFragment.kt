/*
 * Shows a paged list of rides in a RecyclerView, loaded through the backend of the hosting
 * RideListActivity, and lets the user switch between all rides, their own rides, and rides
 * narrowed by a filter dialog. Every load goes through getRidesObservable, which picks the backend
 * call from currentListMode. getRides appends a page, while refresh reloads page 0 and replaces
 * the list. mRides is shared with the adapter, so each mode change clears it, notifies the
 * adapter, shows the progress state and then refreshes. A floating button opens a sheet whose two
 * actions start EditRideActivity with different "mode" extras.
 */
package io.dravitra.u470584465854a929095.fragments.ride

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
import com.gordonwong.materialsheetfab.DimOverlayFrameLayout
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.activities.RideListActivity
import io.dravitra.u470584465854a929095.adapters.RideAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.FragmentDialogCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.RideFilter
import io.dravitra.u470584465854a929095.dialogs.fragments.RideFilterDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getFABScrollListener
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.extensions.toLocation
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.models.Box
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LocationUtils
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton
import io.dravitra.u470584465854a929095.views.MyMaterialSheetFab
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

import rx.Observable

class ListRoadbookFragment : Fragment() {
    private var filterDialogFragment: DialogFragment? = null
    /**
     * The cast runs on first access, so the fragment must be attached to a RideListActivity or
     * this throws ClassCastException.
     */
    private val rideListActivity: RideListActivity by lazy {
        context as RideListActivity
    }

    /**
     * Views are bound lazily and nullable, so most access uses safe calls, but onViewCreated
     * force-unwraps recyclerView, fab, fabSheet and fabOverlay, so the layout must contain those.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val fab: MyFloatingActionButton? by bindOptionalView(R.id.fab)
    private val fabOverlay: DimOverlayFrameLayout? by bindOptionalView(R.id.fab_overlay)
    private val fabSheet: CardView? by bindOptionalView(R.id.fab_sheet)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val importRoadbookActionTextView: TextView? by bindOptionalView(R.id.import_roadbook)
    private val createRoadbookActionTextView: TextView? by bindOptionalView(R.id.create_roadbook)
    private val recyclerViewHeader: RecyclerViewHeader? by bindOptionalView(R.id.recycler_view_header)
    private val showMyRoadbooksCardView: CardView? by bindOptionalView(R.id.show_my_roadbooks_card_view)
    private val showMyRoadbooksButton: Button? by bindOptionalView(R.id.show_my_roadbooks_button)

    /**
     * Resolved once on the first ALL or FILTERED load and then kept. When it is null, the ride
     * list is requested without coordinates.
     */
    private val myLocation: Location? by lazy {
        LocationUtils.getLastKnownLocationOrMyLivingLocation(activity!!).toLocation()
    }

    /**
     * The same list instance is handed to RideAdapter, and every change here is followed by
     * notifyDataSetChanged.
     */
    private val mRides = ArrayList<Ride>()
    private val adapter: RecyclerView.Adapter<*> by lazy {
        RideAdapter(context, mRides)
    }

    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(context)
    }

    /**
     * Its value is replaced when the filter dialog is submitted, and its active flag and queryMap
     * are read when the ALL or FILTERED query is built.
     */
    private val rideFilter = Box(RideFilter())
    /**
     * Base parameters for every ALL or FILTERED request. An active filter's queryMap is merged in
     * with plus, so a filter key equal to one of these three overrides it.
     */
    private val queryParameters = mapOf(Pair("excludeFields", "locations"), Pair("minimum_total_distance", "10000"), Pair("maximum_total_distance", "200000"))

    private var currentListMode = ListMode.ALL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_roadbook, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadIcons()
        recyclerView?.setHasFixedSize(true)

        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(SimpleDividerItemDecoration(
                context,
                R.drawable.line_divider_2
        ))
        recyclerViewHeader?.attachTo(recyclerView!!)
        recyclerView?.adapter = adapter
        recyclerView?.let { it.addOnScrollListener(it.getFABScrollListener(fab)) }

        // The sheet uses colorSeventh, and the FAB uses the shared app's primary color, falling
        // back to colorPrimary when the app or its color is null.
        val msf = MyMaterialSheetFab(
                fab!!,
                fabSheet!!,
                fabOverlay!!,
                resources.getColor(R.color.colorSeventh),
                rideListActivity.sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary)
        )
        importRoadbookActionTextView?.setOnClickListener {
            msf?.hideSheet();
            val editRide = Intent(activity, EditRideActivity::class.java);
            // Both sheet actions open the same activity and differ only in the "mode" extra value.
            editRide.putExtra("mode", "importNewRide");
            this.startActivity(editRide);
        }
        createRoadbookActionTextView?.setOnClickListener {
            msf?.hideSheet();
            val editRide = Intent(activity, EditRideActivity::class.java);
            editRide.putExtra("mode", "newRide");
            this.startActivity(editRide);
        }
        // setOnScrollListener fills a single separate slot, so the FAB listener added with
        // addOnScrollListener stays active next to this paging listener.
        recyclerView?.setOnScrollListener(scrollListener)

        swipeRefreshLayout?.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryComplementaryOneWithoutOpacity,
                R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        swipeRefreshLayout?.setOnRefreshListener { refresh() }

        showMyRoadbooksButton?.setOnClickListener { switchButton() }

        // Loads the first page right away; later pages come from scrollListener.
        getRides(0)
    }

    /**
     * Toggles between ALL and MINE. From FILTERED the toggle goes back to ALL, and the active flag
     * on rideFilter is cleared, so the filter no longer applies to the ALL query.
     */
    private fun switchButton() {
        when (currentListMode) {
            ListMode.ALL -> initListMode(ListMode.MINE)
            else -> {
                rideFilter.value.active = false
                initListMode(ListMode.ALL)
            }
        }
        // The old rows are dropped at once, so the progress state shows while refresh fetches the
        // new mode's first page.
        mRides.clear()
        adapter.notifyDataSetChanged()
        showProgress()
        refresh()
    }

    /**
     * Requests the next page through getRides as the user scrolls. refresh resets its page count
     * so paging restarts together with the list.
     */
    private val scrollListener = object : EndlessRecyclerOnScrollListener(layoutManager) {
        override fun onLoadMore(currentPage: Int) {
            getRides(currentPage)
        }
    }

    private fun refresh() {
        scrollListener.resetPageCount();
        getRidesObservable(0)?.subscribeAsync {
            // Clearing happens inside the callback rather than before the request, so the old rows
            // stay visible until page 0 of the new data arrives.
            if (mRides.isNotEmpty()) {
                mRides.clear()
            }
            populateRides(it)
            // Stops the swipe spinner. When refresh came from a mode change, nothing is spinning
            // and this has no effect.
            swipeRefreshLayout?.isRefreshing = false
        }
    }

    private fun populateRides(rides: List<Ride>) {
        mRides.addAll(rides)
        // Data is still added when the fragment is detached; only the adapter notification is
        // skipped.
        if (isAdded) {
            adapter.notifyDataSetChanged()
        }
        // Empty after appending shows the empty text in place of the spinner. Otherwise the whole
        // empty layout, spinner included, is hidden.
        if (mRides.isEmpty()) {
            loadEmptyContent()
        } else {
            hideEmptyLayout()
        }
    }

    private fun getRidesObservable(page: Int): Observable<List<Ride>>? {
        return when (currentListMode) {
            ListMode.MINE -> {
                // MINE reads the cached account first, then lists that user's rides for the page.
                rideListActivity.backend.accountGetFromCache.flatMap { user ->
                    rideListActivity.backend.userRide.list(user.id, page).prepareAsync()
                }
            }
            else -> {
                // For example, with an active filter, qp holds the three base entries plus the
                // filter's entries. After switchButton clears active, only the three base entries
                // remain.
                val qp = if (rideFilter.value.active) {
                    queryParameters.plus(rideFilter.value.queryMap)
                } else {
                    queryParameters
                }
                if (myLocation != null) {
                    rideListActivity.backend.ride.list(myLocation!!.location.latitude, myLocation!!.location.longitude, page, qp)
                } else rideListActivity.backend.ride.list(page, qp)
            }
        }
    }

    private fun getRides(page: Int) {
        // Appends without clearing; used both for the first page and for each further page.
        getRidesObservable(page)?.subscribeAsync {
            populateRides(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.list_roadbook, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.search -> showSearch()
        }
        // The superclass result is returned even when the search item was handled here.
        return super.onOptionsItemSelected(item)
    }

    private fun showSearch() {
        val fragment = RideFilterDialogFragment.newInstance(
                getString(R.string.filter_rides),
                object : FragmentDialogCallback<RideFilter> {
                    override fun onSubmit(fragment: DialogFragment, rl: RideFilter) {
                        fragment.dismiss()
                        rideFilter.value = rl
                        // active is set on the same object now stored in rideFilter, so the
                        // following refresh merges its queryMap.
                        rl.active = true
                        mRides.clear()
                        adapter.notifyDataSetChanged()
                        // FILTERED goes through the same query branch as ALL; it differs only in
                        // the active flag and the toggle's look.
                        initListMode(ListMode.FILTERED)
                        showProgress()
                        refresh()
                    }

                    override fun onDismiss(fragment: DialogFragment) {
                        fragment.dismiss()
                    }
                },
                rideFilter.value
        )
        fragment.show(activity!!.supportFragmentManager, "dialog");
        filterDialogFragment = fragment
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // dismissAllowingStateLoss lets the dialog close even though state is being saved; the
        // dialog's callback refers to this fragment.
        filterDialogFragment?.dismissAllowingStateLoss()
        super.onSaveInstanceState(outState)
    }

    /**
     * Loading is shown by making the empty layout visible with the spinner and hiding the empty
     * text. loadEmptyContent swaps the two, and hideEmptyLayout hides both together.
     */
    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
        emptyTextView?.visibility = View.GONE
        emptyLayout?.visibility = View.VISIBLE
    }

    private fun loadEmptyContent() {
        progressBar?.visibility = View.GONE
        emptyTextView?.visibility = View.VISIBLE
    }

    private fun hideEmptyLayout() {
        emptyLayout?.visibility = View.GONE
    }

    private fun loadIcons() {
        importRoadbookActionTextView?.setCompoundDrawables(
                IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_insert_drive_file, R.color.colorFifth).sizeDp(24), null, null, null)
        createRoadbookActionTextView?.setCompoundDrawables(
                IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_add_location, R.color.colorFifth).sizeDp(24), null, null, null)
        showMyRoadbooksButton?.setCompoundDrawables(
                IconUtils.getIcon(context, FontAwesome.Icon.faw_road, R.color.colorSeventh).sizeDp(24), null, null, null)
    }

    /**
     * The mode is stored only after the button is restyled. MINE and FILTERED look the same and
     * label the button for returning to all roadbooks.
     */
    private fun initListMode(listMode: ListMode) {
        when (listMode) {
            ListMode.MINE -> initMineMode()
            ListMode.ALL -> initAllMode()
            ListMode.FILTERED -> initFilteredMode()
        }
        currentListMode = listMode
    }

    private fun initFilteredMode() {
        showMyRoadbooksCardView?.setCardBackgroundColor(resources.getColor(R.color.md_blue_grey_700))
        showMyRoadbooksButton?.text = getString(R.string.all_roadbooks)
    }

    private fun initAllMode() {
        // ALL uses the app's primary color with the same colorPrimary fallback as the FAB sheet.
        showMyRoadbooksCardView?.setCardBackgroundColor(
                rideListActivity.sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
        showMyRoadbooksButton?.text = getString(R.string.my_roadbooks)
    }

    private fun initMineMode() {
        showMyRoadbooksCardView?.setCardBackgroundColor(resources.getColor(R.color.md_blue_grey_700))
        showMyRoadbooksButton?.text = getString(R.string.all_roadbooks)
    }

    /**
     * FILTERED builds the same request as ALL; the difference comes only from rideFilter's active
     * flag.
     */
    enum class ListMode {
        ALL, MINE, FILTERED
    }
}
