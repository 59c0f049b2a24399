/*
 * Shows the signed-in user's ride-share points of interest in a grid, filled page by page from the
 * backend, with pull-to-refresh and endless scrolling, and opens a detail screen when an item is
 * tapped. onViewCreated hands one list, pointOfInterests, to the adapter and then asks for page 0.
 * Later pages are appended to that same list as the user scrolls. refresh reloads page 0 in place
 * of the list, and both paths end in populatePointOfInterests, which redraws the grid and clears
 * the activity's progress indicator.
 */
package io.dravitra.u470584465854a929095.fragments.user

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
import io.dravitra.u470584465854a929095.activities.RideSharePointOfInterestActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.adapters.PointOfInterestAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest

class PointOfInterestFragment : Fragment() {

    /**
     * Cast on first use, which happens in onViewCreated, so hosting this fragment in any other
     * activity throws ClassCastException there.
     */
    private val userActivity: UserActivity by lazy { activity as UserActivity }

    /**
     * These views are nullable, so each use goes through ?. and a view absent from the layout just
     * skips that step.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val gridView: GridView? by bindOptionalView(R.id.grid_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    private var adapter: PointOfInterestAdapter? = null
    /**
     * The adapter is given this exact list, and the fragment only changes it in place and then
     * calls notifyDataSetChanged.
     */
    private val pointOfInterests = ArrayList<RideSharePointOfInterest>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_point_of_interest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userActivity.setProgressBarIndeterminateVisibility(true)

        adapter = PointOfInterestAdapter(userActivity, pointOfInterests)
        gridView?.adapter = adapter
        gridView?.setEmptyView(emptyLayout)

        gridView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val poi = parent.getItemAtPosition(position) as RideSharePointOfInterest
                goToPointOfInterestActivity(poi)
            }
        }

        swipeRefreshLayout?.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryComplementaryOneWithoutOpacity,
            R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refresh()
            }
        })

        gridView?.setOnScrollListener(object : EndlessScrollListener() {
            public override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // The listener's page number is lowered by one before the request, while the first
                // load asks for page 0 directly.
                getPointOfInterests(page - 1)
            }
        })

        // The list is a fragment field and outlives the view, so it is emptied first; otherwise
        // re-creating the view would append page 0 after the old items.
        pointOfInterests.clear()
        getPointOfInterests(0)
    }

    private fun refresh() {
        userActivity.obsUser
            .flatMap { userActivity.backend.userPointOfInterest.list(it.id, 0) }
            .subscribeAsync { pois ->
                // the current list is only replaced when the first page has content
                if (!pois.isEmpty()) {
                    pointOfInterests.clear()
                    populatePointOfInterests(pois)
                }
                swipeRefreshLayout?.isRefreshing = false
            }
    }

    /**
     * Appends rather than replaces, so callers that want a fresh list must clear it first, as
     * refresh does.
     */
    private fun populatePointOfInterests(pois: List<RideSharePointOfInterest>) {
        pointOfInterests.addAll(pois)
        // Views and adapter are touched only while the fragment is attached, but the activity's
        // indicator below is switched off in either case.
        if (isAdded) {
            adapter?.notifyDataSetChanged()
            // The list size is checked after appending, so an empty page 3 leaves the grid as it
            // is; only a list that is still empty shows the empty text.
            if (pointOfInterests.size == 0) {
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
            }
        }
        userActivity.setProgressBarIndeterminateVisibility(false)
    }

    private fun getPointOfInterests(page: Int) {
        // This indicator stays on until populatePointOfInterests runs for the result.
        userActivity.setProgressBarIndeterminateVisibility(true)

        userActivity.obsUser
            .flatMap {
                userActivity.backend.userPointOfInterest
                    .list(it.id, page)
                    .prepareAsync()
            }
            .subscribeAsync { populatePointOfInterests(it) }
    }

    /**
     * Id, title and note travel as extras under the detail activity's own keys.
     */
    private fun goToPointOfInterestActivity(poi: RideSharePointOfInterest) {
        val intent = Intent(userActivity, RideSharePointOfInterestActivity::class.java)
        intent.putExtra(RideSharePointOfInterestActivity.ID, poi.id)
        intent.putExtra(RideSharePointOfInterestActivity.TITLE, poi.title)
        intent.putExtra(RideSharePointOfInterestActivity.NOTE, poi.note)
        startActivity(intent)
    }
}
