/*
 * Lists the current user's rides, newest first, and lets the user link or unlink one of them to an
 * event passed in the launching intent. onCreate loads page 0, the endless scroll listener asks
 * for later pages, and pull-to-refresh resets paging and reloads page 0. Every request first runs
 * through rideFilter, which builds the query from the cached account. Each result is then appended
 * to the shared mRides list the adapter shows. Tapping a row opens a bottom sheet whose three
 * choices post the ride-event link, open the ride, or delete the link.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.DialogInterface
import com.cocosw.bottomsheet.BottomSheet
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.RideAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.RideFilter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.RecyclerItemClickListener
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration
import rx.Observable

class SelectRideListActivity : BaseActivity() {
    private val swipeRefreshLayout by bindOptionalView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    private val recyclerView by bindOptionalView<RecyclerView>(R.id.recycler_view)
    private val emptyLayout by bindOptionalView<LinearLayout>(android.R.id.empty)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)
    private val emptyTextView by bindOptionalView<TextView>(R.id.empty_content)

    /**
     * Read once from the LINKED_EVENT extra; it is null when the caller sent no event, and the `as
     * Event?` cast throws if the extra holds some other serializable type.
     */
    private val linkedEvent: Event? by lazy {
        intent.getSerializableExtra(LINKED_EVENT) as Event?
    }
    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(this)
    }
    /**
     * The list behind the adapter; the click listener indexes it directly by row position, so rows
     * and entries must stay in the same order.
     */
    private val mRides = ArrayList<Ride>()
    private val adapter: RideAdapter by lazy {
        RideAdapter(
                this,
                mRides)
    }

    /**
     * Each subscription maps the cached account to the owner filter's query map plus sort keys;
     * `+` lets the right-hand map win, so a "sort_order" of "asc" from queryMap would become
     * "desc".
     */
    private val rideFilter: Observable<Map<String, String>> by lazy {
        backend.accountGetFromCache.map { user ->
            RideFilter(owner = user).queryMap + mapOf(
                    "sort_order" to "desc",
                    "sort_field" to "created_date"
            )
        }
    }
    /**
     * Built when the activity is constructed, so it forces the lazy layoutManager at that point;
     * the page number it reports goes straight to getEvents.
     */
    private val scrollListener = object : EndlessRecyclerOnScrollListener(layoutManager) {
        override fun onLoadMore(currentPage: Int) {
            getEvents(currentPage)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_select_ride_list)


        // Without an event, link and unlink would send a null event id, so the screen is closed.
        if (linkedEvent == null) {
            finish()
        }


        mActionBar?.setDisplayShowTitleEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.link_a_roadbook_to_an_event)
        mToolbar?.setTitleTextColor(resources.getColor(R.color.colorSeventh))

        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(
                SimpleDividerItemDecoration(
                        this,
                        R.drawable.line_divider_2
                )
        )
        recyclerView?.adapter = adapter
        recyclerView?.addOnScrollListener(scrollListener)
        recyclerView?.addOnItemTouchListener(
                RecyclerItemClickListener(
                        this,
                        object : RecyclerItemClickListener.OnItemClickListener {
                            override fun onItemClick(view: View, position: Int) {
                                // The tapped position is used directly as an index into mRides.
                                showOptions(mRides[position])
                            }

                        }
                )
        )

        swipeRefreshLayout?.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryComplementaryOneWithoutOpacity,
                R.color.colorPrimaryComplementaryTwoWithoutOpacity
        )

        // The spinner is cleared right away here and again when the reload answers.
        swipeRefreshLayout?.setOnRefreshListener {
            refresh()
            swipeRefreshLayout?.isRefreshing = false
        }
        // First page; later pages come only from scrolling.
        getEvents(0)

    }

    /**
     * Each sheet entry is tagged with a view id, and that id comes back as `i` in the listener,
     * which picks the action.
     */
    private fun showOptions(ride: Ride) {
        BottomSheet.Builder(
                this, R.style.BottomSheet_StyleDialog
        )
                .title(R.string.what_action_would_you_do)
                .sheet(
                        R.id.select,
                        IconUtils.getDarkButtonBottomMenuIcon(
                                this,
                                GoogleMaterial.Icon.gmd_check_circle
                        ).colorRes(R.color.md_green_500),
                        getString(R.string.link_to_this_roadbook)
                )
                .sheet(
                        R.id.show,
                        IconUtils.getDarkButtonBottomMenuIcon(this, FontAwesome.Icon.faw_road),
                        getString(R.string.show_roadbook)
                )
                .sheet(
                        R.id.delete,
                        IconUtils.getDarkButtonBottomMenuIcon(
                                this,
                                GoogleMaterial.Icon.gmd_remove_circle
                        ).colorRes(R.color.colorPrimary),
                        getString(R.string.do_not_link_to_this_roadbook)
                )
                .listener(DialogInterface.OnClickListener { dialogInterface, i ->
                    when (i) {
                        R.id.select -> link(ride)
                        R.id.show -> {
                            // The ride screen gets the ride id under the "id" key.
                            val intent = Intent(this, RideActivity::class.java)
                            intent.putExtra("id", ride.id)
                            startActivity(intent)
                        }
                        R.id.delete -> unlink(ride)
                    }
                })

                .show()
    }

    /**
     * Posts the ride id with the linked event id; the toast only appears in the success callback,
     * so a failed request shows nothing here.
     */
    private fun link(ride: Ride){
        backend.rideEvent
                .post(ride.id, linkedEvent?.id)
                .subscribeAsync ( {
                    Toast.makeText(this, "${getString(R.string.event_linked_to_roadbook)} ${ride.name}", Toast.LENGTH_LONG).show()

                })
    }

    /**
     * Mirror of link, using a delete of the same ride and event pair.
     */
    private fun unlink(ride: Ride){
        backend.rideEvent
                .delete(ride.id, linkedEvent?.id)
                .subscribeAsync ( {
                    Toast.makeText(this, "${getString(R.string.event_unlinked_to_roadbook)} ${ride.name}", Toast.LENGTH_LONG).show()

                })

    }

    /**
     * Pull-to-refresh: resets paging and reloads from page 0. The old list is cleared only when
     * the reload returns rides, so an empty answer keeps the previous rows on screen.
     */
    private fun refresh() {
        // Reset first so the next scroll-driven load counts pages from the start again.
        scrollListener.resetPageCount()
        rideFilter.flatMap { backend.ride.list(0, it).prepareAsync() }
                .subscribeAsync { events ->
                    if (events.isNotEmpty()) {
                        mRides.clear()
                        populateEvents(events)
                    }
                    swipeRefreshLayout?.isRefreshing = false

                }
    }

    /**
     * The page number from the scroll listener is passed straight as the page to list.
     */
    private fun getEvents(page: Int) {
        // Results are appended, never replacing earlier pages, so rows accumulate in page order.
        rideFilter.flatMap { backend.ride.list(page, it).prepareAsync() }
                .subscribeAsync { events ->
                    populateEvents(events)
                }
    }

    /**
     * Appends, redraws, then picks the empty state from the whole list: an empty first page shows
     * the empty text, while an empty page after ten rows keeps the list visible.
     */
    private fun populateEvents(events: List<Ride>) {
        mRides.addAll(events)
        adapter.notifyDataSetChanged()
        if (mRides.isEmpty()) {
            loadEmptyContent()
        } else {
            hideEmptyLayout()
        }
    }

    /**
     * Swaps the spinner for the empty message inside the empty layout.
     */
    private fun loadEmptyContent() {
        progressBar?.visibility = View.GONE
        emptyTextView?.visibility = View.VISIBLE
    }

    /**
     * Hides the whole empty layout, spinner and message together.
     */
    private fun hideEmptyLayout() {
        emptyLayout?.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Intent extra key under which callers must put the Event to link.
         */
        val LINKED_EVENT = "linkedEvent"
    }
}
