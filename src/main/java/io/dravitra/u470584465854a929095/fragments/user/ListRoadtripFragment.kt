/*
 * Shows one user's trips in a paged RecyclerView, newest first by created_date. On view creation
 * it sets up the list and loads page 0, and an endless-scroll listener fetches later pages and
 * appends them to mTrips, which the adapter also reads. Pull-to-refresh fetches page 0 again and
 * replaces the list only when its first trip id has changed. Which user is listed comes from the
 * activity intent, or from the cached account when the intent gives none.
 */
package io.dravitra.u470584465854a929095.fragments.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.TripAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Trip
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

import rx.Observable

class ListRoadtripFragment : Fragment() {

    private val swipeRefreshLayout by bindOptionalView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    private val recyclerView by bindOptionalView<RecyclerView>(R.id.recycler_view)
    private val emptyLayout by bindOptionalView<LinearLayout>(android.R.id.empty)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)
    private val emptyTextView by bindOptionalView<TextView>(R.id.empty_content)

    /**
     * Backing list shared with TripAdapter: populateRides appends to it and refresh clears it, so
     * the adapter must be notified after each change.
     */
    private val mTrips = ArrayList<Trip>()
    /**
     * Lazy so the activity is read on first use, which must happen while the fragment is attached.
     */
    private val adapter: RecyclerView.Adapter<*> by lazy { TripAdapter(activity!!, mTrips) }
    private lateinit var layoutManager: LinearLayoutManager
    private val queryParameters = mapOf<String, String>("sort_field" to "created_date", "sort_order" to "DESC")
    /**
     * Built on first use, from the stored app record, when getRideList first runs.
     */
    private val backend: Backend by lazy {
        val app = AppPersistence(context!!).find()
        Backend(activity!!, app)
    }
    /**
     * -1 is the default when the intent has no "userId" extra; getRideList treats it as "use the
     * cached account".
     */
    private val userId: Long by lazy { activity!!.intent.getLongExtra("userId", -1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_roadtrip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.setProgressBarIndeterminateVisibility(true)

        loadIcons()
        recyclerView?.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(SimpleDividerItemDecoration(activity, R.drawable.line_divider_2))
        recyclerView?.adapter = adapter

        // Each page the listener reports is fetched and appended; page 0 is requested directly at
        // the end of this method.
        recyclerView?.setOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore(currentPage: Int) {
                getRides(currentPage)
            }
        })
        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryComplementaryOneWithoutOpacity, R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        swipeRefreshLayout?.setOnRefreshListener { refresh() }


        //just once
        getRides(0)
    }

    private fun refresh() {
        // An empty response leaves the list as it is. A non-empty one fills an empty list, or
        // replaces the list when its first id differs (for example, a newly created trip now at
        // the top). The spinner stops in every case.
        subscribeAsync(getRideList(0), {
            if (!it.isEmpty() && mTrips.size == 0) {
                populateRides(it)
            } else if (!it.isEmpty() && it[0].id != mTrips[0].id) {
                mTrips.clear()
                populateRides(it)
            }
            swipeRefreshLayout?.isRefreshing = false
        })
    }

    private fun populateRides(it: List<Trip>) {
        mTrips.addAll(it)
        /**
         * Only notify the adapter while the fragment is attached to its activity.
         */
        if (this@ListRoadtripFragment.isAdded) {
            adapter.notifyDataSetChanged()
        }
        activity?.setProgressBarIndeterminateVisibility(false)

        // The empty text shows only when nothing has loaded at all; an empty later page leaves
        // earlier trips visible.
        if (mTrips.size == 0) {
            loadEmptyContent()
        } else {
            hideEmptyLayout()
        }
    }

    private fun getRideList(page: Int): Observable<List<Trip>> {

        // With no user given, the account is read from cache and its id is used for the trip list
        // request.
        if (userId == -1L) {
            return backend.accountGetFromCache.flatMap { prepareAsync(backend.userTrip.list(it.id, page, queryParameters)) }

        } else {
            return backend.userTrip.list(userId, page, queryParameters)
        }

    }

    private fun getRides(page: Int) {
        activity?.setProgressBarIndeterminateVisibility(true)

        val rideList = getRideList(page)

        // Each result, including an empty one, goes through populateRides.
        subscribeAsync(rideList, { populateRides(it) })

    }

    private fun loadEmptyContent() {
        progressBar?.visibility = View.GONE
        emptyTextView?.visibility = View.VISIBLE
    }

    private fun hideEmptyLayout() {
        emptyLayout?.visibility = View.GONE
    }


    private fun loadIcons() {
    }

}
