/*
 * Shows the cached account's rides in a paged list and passes the accumulated list to the hosting
 * activity. onViewCreated sets up the RecyclerView with an adapter, a divider and an
 * endless-scroll listener, then loads page 0. The scroll listener asks for later pages. Each
 * result updates the shared mRides list, switches the empty and progress views, and publishes the
 * list to the activity.
 */
package io.dravitra.u470584465854a929095.fragments.home.profile

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.adapters.RideAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

class RideFragment : Fragment() {

    /**
     * The cast throws if the host is not a HomeProfileActivity; being lazy, it runs only on first
     * use, after the fragment is attached.
     */
    private val homeProfileActivity: HomeProfileActivity by lazy {
        activity as HomeProfileActivity
    }

    /**
     * Each view may be null, so every use below goes through a safe call.
     */
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

    /**
     * The adapter holds the same mRides instance, so changing mRides and notifying is enough to
     * refresh the rows.
     */
    private val adapter: RideAdapter by lazy {
        RideAdapter(homeProfileActivity, mRides)
    }

    private val mRides = ArrayList<Ride>()
    /**
     * The same descending created_date sort goes with every page request.
     */
    private val queryParameters = mapOf("sort_order" to "desc", "sort_field" to "created_date")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_profile_ride, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView?.setHasFixedSize(true)
        val viewLayoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = viewLayoutManager
        recyclerView?.addItemDecoration(SimpleDividerItemDecoration(homeProfileActivity, R.drawable.line_divider_2))
        recyclerView?.adapter = adapter
        // The page number the listener passes goes straight to getRides.
        recyclerView?.setOnScrollListener(object : EndlessRecyclerOnScrollListener(viewLayoutManager) {
            override fun onLoadMore(currentPage: Int) {
                getRides(currentPage)
            }
        })

        getRides(0)
    }


    private fun getRides(page: Int) {
        // The ride request starts only after the cached account emits, and uses that account's id.
        val observable = homeProfileActivity.backend.accountGetFromCache.prepareAsync()
                .flatMap({ user -> homeProfileActivity.backend.userRide.list(user.id, page, queryParameters).prepareAsync() })

        // Pages accumulate in mRides, and a page 0 result replaces what was held, so calling
        // getRides(0) again does not append duplicates. The first call uses page 0, and later
        // pages come from the scroll listener.
        observable.subscribeAsync { rides ->
            if (page == 0) mRides.clear()
            mRides.addAll(rides)
            adapter.notifyDataSetChanged()
            // This checks the whole accumulated list, so the empty state shows only when nothing
            // has loaded at all, such as page 0 returning no rides.
            if (mRides.size == 0) {
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
            } else {
                emptyLayout?.visibility = View.GONE
            }
            // send the rides to the parent activity
            homeProfileActivity.ridesPublishSubject.onNext(mRides)
        }
    }
}
