/*
 * Shows the signed-in account's points of interest in a grid. Pages are loaded from the backend as
 * the user scrolls, and pull-to-refresh replaces the list. Every load first reads the account from
 * cache, then requests that user's page, and hands the results to populatePointOfInterests. That
 * method appends them to the list shared with the adapter. Tapping an item opens a detail activity
 * with its id, title and note.
 */
package io.dravitra.u470584465854a929095.fragments.home.profile

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.activities.RideSharePointOfInterestActivity
import io.dravitra.u470584465854a929095.adapters.PointOfInterestAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.rest.models.User

class PointOfInterestFragment : Fragment() {

    /**
     * Casts the host on first use, so the fragment must be attached to a HomeProfileActivity; any
     * other host fails with ClassCastException. The host supplies both the backend and the
     * progress indicator used below.
     */
    private val homeProfileActivity: HomeProfileActivity by lazy {
        activity as HomeProfileActivity
    }
    private var adapter: PointOfInterestAdapter? = null
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val gridView: GridView? by bindOptionalView(R.id.grid_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    /**
     * Backing list handed to the adapter. As a fragment field it outlives any one view, which is
     * why onViewCreated clears it before loading.
     */
    private val pointOfInterests = ArrayList<RideSharePointOfInterest>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_profile_point_of_interest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turned on here and turned off again in populatePointOfInterests once a page arrives.
        homeProfileActivity.setProgressBarIndeterminateVisibility(true)
        adapter = PointOfInterestAdapter(homeProfileActivity, pointOfInterests)
        gridView?.adapter = adapter
        gridView?.emptyView = emptyLayout
        gridView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, itemView: View?, position: Int, id: Long) {
                // Relies on the adapter returning RideSharePointOfInterest items; any other item
                // type fails the cast.
                goToPointOfInterestActivity(parent.getItemAtPosition(position) as RideSharePointOfInterest)
            }
        }
        swipeRefreshLayout?.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimaryComplementaryOneWithoutOpacity,
                R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        swipeRefreshLayout?.setOnRefreshListener {
            refresh()
        }
        gridView?.setOnScrollListener(object : EndlessScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Backend pages start at 0 while this page value is shifted down by one, so a page
                // of 2 requests backend page 1.
                getPointOfInterests(page-1)
            }
        })

        // Clearing first keeps items kept from an earlier view of this fragment from being
        // followed by a second copy of page 0.
        pointOfInterests.clear()
        getPointOfInterests(0)
    }

    /**
     * Reloads page 0 only. Old items are replaced only when the response has items, so an empty
     * response leaves the grid unchanged. The refresh spinner is stopped in both cases.
     */
    private fun refresh() {
        homeProfileActivity.backend.accountGetFromCache
                .flatMap { user: User ->
                    homeProfileActivity.backend.userPointOfInterest.list(user.id, 0)
                }.subscribeAsync { feeds ->
                    if (feeds.isNotEmpty()) {
                        pointOfInterests.clear()
                        populatePointOfInterests(feeds)
                    }
                    swipeRefreshLayout?.isRefreshing = false
                }
    }

    /**
     * Appends rather than replaces, so a caller wanting a fresh list must clear it first, as
     * refresh does. Views are touched only while the fragment is added, but the host indicator is
     * turned off either way.
     */
    private fun populatePointOfInterests(feeds: List<RideSharePointOfInterest>) {
        pointOfInterests.addAll(feeds)
        if (isAdded) {
            adapter?.notifyDataSetChanged()
            // Checks the total size after appending. The empty message therefore appears only when
            // nothing has been loaded at all, for example when page 0 returns no items on a new
            // view.
            if (pointOfInterests.size == 0) {
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
            }
        }
        homeProfileActivity.setProgressBarIndeterminateVisibility(false)
    }

    /**
     * Takes a zero-based backend page. The list request waits on the cached account lookup,
     * because it needs the user id.
     */
    private fun getPointOfInterests(page: Int) {
        homeProfileActivity.setProgressBarIndeterminateVisibility(true)
        homeProfileActivity.backend.accountGetFromCache
                .flatMap { user: User ->
                    homeProfileActivity.backend.userPointOfInterest.list(user.id, page).prepareAsync()
                }.subscribeAsync { pois ->
                    populatePointOfInterests(pois)
                }
    }

    private fun goToPointOfInterestActivity(poi: RideSharePointOfInterest) {
        val intent = Intent(homeProfileActivity, RideSharePointOfInterestActivity::class.java)
        intent.putExtra(RideSharePointOfInterestActivity.ID, poi.id)
        intent.putExtra(RideSharePointOfInterestActivity.TITLE, poi.title)
        intent.putExtra(RideSharePointOfInterestActivity.NOTE, poi.note)
        startActivity(intent)
    }

}
