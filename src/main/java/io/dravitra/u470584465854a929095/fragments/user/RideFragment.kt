/*
 * Shows a user's rides as a list that loads further pages on scroll, asking the backend to sort
 * them by created_date, descending. The host UserActivity supplies the user stream, the backend
 * and a subject. Each fetched page is merged into mRides, which the adapter displays, and the
 * whole list is then pushed to ridesPublishSubject. onViewCreated wires up the RecyclerView and
 * requests page 0; later pages come from the scroll listener.
 */
package io.dravitra.u470584465854a929095.fragments.user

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
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.adapters.RideAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

import rx.Observable

@Suppress("HasPlatformType")
class RideFragment : Fragment() {

    /**
     * Cast lazily on first use, so this holds only while the fragment is attached to a
     * UserActivity; any other host throws ClassCastException.
     */
    private val userActivity by lazy { activity as UserActivity }
    /**
     * The view bindings are nullable when the layout lacks the id, so every access below goes
     * through ?.
     */
    private val recyclerView: RecyclerView?  by bindOptionalView(R.id.recycler_view)
    private val emptyLayout: LinearLayout?  by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar?  by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView?  by bindOptionalView(R.id.empty_content)
    /**
     * The adapter holds the same mRides instance, so changing mRides and then notifying the
     * adapter is how the list updates.
     */
    private val adapter by lazy{RideAdapter(userActivity, mRides)}

    private val mRides = ArrayList<Ride>()
    private val queryParameters = mapOf(Pair("sort_order", "desc"),
            Pair("sort_field", "created_date"))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_user_ride, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewLayoutManager = LinearLayoutManager(context)
        recyclerView?.run {
            setHasFixedSize(true)
            setLayoutManager(viewLayoutManager)
            addItemDecoration(SimpleDividerItemDecoration(userActivity, R.drawable.line_divider_2))
            setAdapter(this@RideFragment.adapter)
            setOnScrollListener(object : EndlessRecyclerOnScrollListener(viewLayoutManager) {
                override fun onLoadMore(currentPage: Int) {
                    getRides(currentPage);
                }
            })
        }
        // Starts the first load; later page numbers come from onLoadMore.
        getRides(0)
    }

    private fun getRides(page: Int){
        // Each user emitted by obsUser triggers a request for this page.
        val observable = userActivity.obsUser.flatMap{ user: User ->
            userActivity.backend.userRide.list(user.id, page, queryParameters).prepareAsync()
        }
        // Pages are appended, and a page 0 result replaces what was held, so a recreated view does
        // not list its rides twice.
        observable.subscribeAsync {rides ->
            if (page == 0) mRides.clear()
            mRides.addAll(rides)
            // The adapter is notified only while the fragment is added.
            if (isAdded) adapter.notifyDataSetChanged()
            // An empty result hides the progress bar and shows the empty text. Otherwise the whole
            // empty layout is hidden.
            if (mRides.size == 0) {
                progressBar?.visibility = View.GONE;
                emptyTextView?.visibility = View.VISIBLE;
            } else {
                emptyLayout?.visibility = View.GONE;
            }
            // Emits the full accumulated list, not just the new page. For example, after pages 0
            // and 1 of 10 rides each, it emits 20.
            userActivity.ridesPublishSubject.onNext(mRides);
        };
    }

}
