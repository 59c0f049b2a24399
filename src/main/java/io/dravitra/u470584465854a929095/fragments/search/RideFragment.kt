/*
 * Shows ride search results for one search suggestion in a list that grows as the user scrolls.
 * Pages are requested from the hosting SearchActivity with page numbers starting at 0, and each
 * page is appended to mRides. That list is shared with the adapter, so appending and notifying is
 * enough to refresh the display. After each page, the optional callback reports whether that page
 * returned anything, and the empty or loading views are updated.
 */
package io.dravitra.u470584465854a929095.fragments.search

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

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.mikepenz.fontawesome_typeface_library.FontAwesome

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity.QuerySuggestion
import io.dravitra.u470584465854a929095.adapters.RideAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

/**
 * Arguments are taken through the constructor, so a fragment the system recreates is built with an
 * empty query.
 */
class RideFragment(private val searchSuggestion: SearchSuggestion = QuerySuggestion(""), private val onResultCallback: ((hasResult: Boolean) -> Unit)? = null) : Fragment() {

    /**
     * The cast runs on first access, so it fails if the fragment is hosted by any other activity
     * and must not be touched before the fragment is attached.
     */
    private val searchActivity: SearchActivity by lazy {
        activity as SearchActivity
    }

    /**
     * These bindings are nullable because the layout may lack an id, which is why every use goes
     * through a safe call.
     */
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

    /**
     * The adapter gets the same mRides instance rather than a copy, plus the suggestion body,
     * which it uses for highlighting.
     */
    private val adapter: RideAdapter by lazy {
        RideAdapter(searchActivity, mRides, searchSuggestion.getBody())
    }
    private val layoutManager: LinearLayoutManager by lazy { LinearLayoutManager(context) }

    /**
     * This list holds every loaded page in order and is never cleared.
     */
    private val mRides: ArrayList<Ride> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_search_ride, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadIcons()

        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(SimpleDividerItemDecoration(searchActivity, R.drawable.line_divider_2))
        recyclerView?.adapter = adapter

        // Later pages come only from this listener; the first request is made by hand below.
        recyclerView?.setOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore(currentPage: Int) {
                getRides(currentPage)
            }
        })

        // Loads page 0 straight away, with no need to scroll first.
        getRides(0)

    }

    private fun getRides(page: Int) {
        // The callback receives only this page's emptiness, so an empty page 2 reports false even
        // when earlier pages had rides.
        subscribeAsync(searchActivity.getRideSearchObservable(searchSuggestion, page, 10), onNext = { rides: List<Ride> ->
            this.onResultCallback?.invoke(rides.isNotEmpty())
            mRides.addAll(rides)
            adapter.notifyDataSetChanged()

            if (mRides.size == 0) {
                // Reached only while nothing has loaded at all: the progress bar gives way to the
                // empty message.
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
            } else {
                // Once any ride exists, the whole empty layout is hidden instead.
                emptyLayout?.visibility = View.GONE
            }
        })
    }

    private fun loadIcons() {
        // Puts a 42dp frown icon above the empty-results text.
        emptyTextView?.setCompoundDrawablesWithIntrinsicBounds(null, IconUtils.getIcon(context, FontAwesome.Icon.faw_frown, R.color.colorFifth).sizeDp(42), null, null)
    }


}
