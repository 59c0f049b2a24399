/*
 * Shows the group search results for one search suggestion, loading them page by page from an
 * observable that the hosting SearchActivity supplies. onViewCreated sets up the list and
 * pull-to-refresh, then loads page 0. Scrolling near the end makes scrollListener load later
 * pages. refresh() clears the list and loads page 0 again. Every load appends into mGroups, which
 * backs the adapter, and populateGroups then redraws the list and switches between the spinner,
 * the empty text and the list.
 */
package io.dravitra.u470584465854a929095.fragments.search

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

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity.QuerySuggestion
import io.dravitra.u470584465854a929095.adapters.GroupAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

/**
 * onResultCallback hears, for each page loaded through getGroups, whether that page held any
 * groups. Results from refresh never reach it.
 */
class GroupFragment(private val searchSuggestion: SearchSuggestion = QuerySuggestion(""), private val onResultCallback: ((Boolean) -> Unit)? = null) : Fragment() {

    /**
     * This cast is lazy, so it runs on first use. It throws if the fragment sits in any activity
     * other than SearchActivity.
     */
    private val searchActivity : SearchActivity by lazy { activity as SearchActivity }

    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

    /**
     * Only ever changed in place: appended by populateGroups and cleared by refresh. Each change
     * is followed by notifyDataSetChanged on the adapter built from it.
     */
    private val mGroups: MutableList<Group> = ArrayList()

    private val layoutManager by lazy {
        LinearLayoutManager(context)
    }

    private val adapter by lazy {
        // The suggestion body goes to the adapter along with the groups.
        GroupAdapter(searchActivity, mGroups, searchSuggestion.body)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView?.let {
            it.setLayoutManager(layoutManager)
            it.addItemDecoration(SimpleDividerItemDecoration(searchActivity, R.drawable.line_divider_4))
            it.adapter = adapter
        }

        swipeRefreshLayout?.let {
            it.setColorSchemeResources(R.color.colorPrimary,
                    R.color.colorPrimaryComplementaryOneWithoutOpacity,
                    R.color.colorPrimaryComplementaryTwoWithoutOpacity)
            it.setOnRefreshListener { refresh() }
        }

        // Registered before the first load, so its page count starts with page 0 already shown.
        recyclerView?.setOnScrollListener(scrollListener)
        getGroups(0)
    }

    private fun refresh() {
        mGroups.clear()
        adapter.notifyDataSetChanged()

        showProgress()

        // Restarts at page 0 and resets scrollListener, so the next load-more request asks for
        // page 1 again.
        scrollListener.resetPageCount()
        subscribeAsync(searchActivity.getGroupSearchObservable(searchSuggestion, 0, 10), { pagedGroups ->
            populateGroups(pagedGroups)

            swipeRefreshLayout?.let { it.isRefreshing = false }
        })
    }

    private fun showProgress() {
        progressBar?.let { it.visibility = View.VISIBLE }
        emptyLayout?.let { it.visibility = View.VISIBLE }
        emptyTextView?.let { it.visibility = View.GONE }
    }

    private fun populateGroups(pagedGroups: List<Group>) {
        mGroups.addAll(pagedGroups)

        // Groups that arrive after the fragment is detached are still stored, but no view is
        // touched.
        if (!isAdded) {
            return
        }

        adapter.notifyDataSetChanged()

        // With no groups at all the spinner gives way to the empty text; otherwise emptyLayout,
        // which holds the spinner, is hidden.
        if (mGroups.isEmpty()) {
            progressBar?.let { it.visibility = View.GONE }
            emptyTextView?.let { it.visibility = View.VISIBLE }
        } else {
            emptyLayout?.visibility = View.GONE
        }
    }

    private fun getGroups(page: Int) {
        // Asks for pages of 10. The first page is 0 and later numbers come from scrollListener.
        subscribeAsync(searchActivity.getGroupSearchObservable(searchSuggestion, page, 10), { pagedGroups ->

            onResultCallback?.invoke(pagedGroups.isNotEmpty())

            populateGroups(pagedGroups)
        })
    }

    /**
     * Each time the list nears its end, fetches the page number that the listener has counted up
     * to and appends it.
     */
    private val scrollListener = object : EndlessRecyclerOnScrollListener(layoutManager) {
        override fun onLoadMore(currentPage: Int) {
            getGroups(currentPage)
        }
    }
}
