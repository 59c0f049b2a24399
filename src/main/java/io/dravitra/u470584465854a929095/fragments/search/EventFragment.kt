/*
 * Shows events that match a search suggestion in a paged list with sticky headers, pull-to-refresh
 * and a toggle between the default query and a past-events date window. onViewCreated wires the
 * RecyclerView, adapter, decoration and listeners, then loads page 0. After that, the scroll
 * listener asks for more pages through getEvents, and refresh clears everything and reloads page
 * 0. Both paths fetch through the hosting SearchActivity's observable and end in populateEvents,
 * which appends to mEvents, the list the adapter renders, and switches the empty layout on or off.
 */
package io.dravitra.u470584465854a929095.fragments.search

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
import android.widget.RelativeLayout
import android.widget.TextView

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity.QuerySuggestion
import io.dravitra.u470584465854a929095.adapters.EventAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.utils.IconUtils

import java.util.Calendar
import java.util.Date

/**
 * [EventFragment] displays the search events.
 *
 * @constructor
 * @property searchSuggestion is [SearchSuggestion] which was passed through an argument; empty in a
 * fragment the system recreates.
 * @property onResultCallback is a callback to handle the results.
 */
class EventFragment(
        private val searchSuggestion: SearchSuggestion = QuerySuggestion(""),
        private val onResultCallback: ((isEmpty: Boolean) -> Unit)? = null
) : Fragment() {
    /**
     * The host activity must be a SearchActivity, or this cast fails; being lazy, it first runs on
     * the first fetch, after the fragment is attached.
     */
    private val searchActivity by lazy { activity as SearchActivity }
    /**
     * Each view is looked up optionally, so it may be null, and every use goes through ?. and is
     * skipped when the view is absent.
     */
    private val rootRelativeLayout: RelativeLayout? by bindOptionalView(R.id.root_relative_layout)
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val recyclerViewHeader: RecyclerViewHeader? by bindOptionalView(R.id.recycler_view_header)
    private val showPreviousEventsButton: Button? by bindOptionalView(R.id.show_previous_events_button)
    private val showPreviousEventsCardView: CardView? by bindOptionalView(R.id.show_previous_events_card_view)
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    /**
     * The date window is either null in both fields or set in both, because
     * switchShowPreviousEventsButton always changes them together; getEvents and refresh take them
     * as default arguments.
     */
    private var mStartEventDate: Date? = null
    private var mEndEventDate: Date? = null
    /**
     * The adapter is given this same list, so clearing or appending here followed by
     * notifyDataSetChanged is what changes the screen.
     */
    private val mEvents = ArrayList<Event>()
    private val layoutManager by lazy { LinearLayoutManager(context) }
    /**
     * Lazy, so context!! is first read in onViewCreated, when the fragment has a context.
     */
    private val adapter by lazy {
        EventAdapter(context!!, mEvents, searchSuggestion.body)
    }
    /**
     * Pages requested here go through getEvents with the current date window; refresh calls
     * resetPageCount so page counting starts again after a reload.
     */
    private val scrollListener = object : EndlessRecyclerOnScrollListener(layoutManager) {
        /**
         * Get events when it's necessary.
         */
        override fun onLoadMore(currentPage: Int) {
            getEvents(currentPage)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadIcons()

        // The decoration keeps its own header state, so the observer below calls invalidateHeaders
        // on every onChanged; otherwise sticky headers would lag behind notifyDataSetChanged.
        val decoration = StickyRecyclerHeadersDecoration(adapter)
        recyclerView?.setLayoutManager(layoutManager)
        recyclerView?.addItemDecoration(decoration)
        recyclerViewHeader?.attachTo(recyclerView!!)
        recyclerView?.setAdapter(adapter)
        recyclerView?.setOnScrollListener(scrollListener)
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                decoration.invalidateHeaders()
            }
        })
        // Returning false consumes no touch, so scrolling and item clicks still reach the
        // RecyclerView.
        recyclerView?.setOnTouchListener { view, motionEvent -> false }

        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryComplementaryOneWithoutOpacity,
                R.color.colorPrimaryComplementaryTwoWithoutOpacity)

        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                /**
                 * Refresh events.
                 */
                refresh()
            }
        })

        showPreviousEventsButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                switchShowPreviousEventsButton()
            }
        })

        // First load, with both dates still null.
        getEvents(0)
    }

    /**
     * This method changes the button for show previous events.
     */
    private fun switchShowPreviousEventsButton() {
        // Acts as a toggle: a set window is cleared and the list reloads without dates, otherwise
        // a window is set and the list reloads with it.
        if (mStartEventDate != null && mEndEventDate != null) {
            mStartEventDate = null
            mEndEventDate = null
            showPreviousEventsCardView?.setCardBackgroundColor(resources.getColor(R.color.colorFourth))
            showPreviousEventsButton?.text = getString(R.string.show_previous_events)
            showPreviousEventsButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_event_busy, R.color.colorSeventh).sizeDp(24), null, null, null)

            /**
             * Refresh events.
             */
            refresh()
        } else {
            // The window runs from exactly three years before the current moment up to now, both
            // taken from the clock at click time.
            val time = Calendar.getInstance()
            time.add(Calendar.YEAR, -3)
            mStartEventDate = time.time
            mEndEventDate = Date()
            showPreviousEventsCardView?.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
            showPreviousEventsButton?.text = getString(R.string.show_next_events)
            showPreviousEventsButton?.setCompoundDrawables(IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_event, R.color.colorSeventh).sizeDp(24), null, null, null)

            /**
             * Refresh events.
             */
            refresh(mStartEventDate, mEndEventDate)
        }
    }

    private fun loadIcons() {
        emptyTextView?.setCompoundDrawablesWithIntrinsicBounds(null, IconUtils.getIcon(context, FontAwesome.Icon.faw_frown, R.color.colorFifth).sizeDp(42), null, null)
    }

    /**
     * This method refreshes events.
     *
     * @param startEventDate is the start date.
     * @param endEventDate is the end date.
     * @return [Unit].
     */
    private fun refresh(startEventDate: Date? = this.mStartEventDate, endEventDate: Date? = this.mEndEventDate) {
        // Clearing and notifying first empties the screen before the fetch, so stale rows from the
        // other date window never mix with new ones.
        mEvents.clear()
        adapter.notifyDataSetChanged()
        scrollListener.resetPageCount()
        showProgress()

        // Fetches page 0 with a page size of 10, the same size getEvents uses; unlike getEvents,
        // this path does not call onResultCallback.
        searchActivity.getEventSearchObservable(searchSuggestion, 0, 10, startEventDate, endEventDate)
                .subscribeAsync({
                    populateEvents(it)
                    // The refresh spinner stops only in the success handler, after the new events
                    // are in place.
                    swipeRefreshLayout?.isRefreshing = false
                })
    }

    /**
     * This method add events to mEvents and updates an empty layout.
     *
     * @param events is the list which we should add on the [mEvents].
     * @return [Unit].
     */
    private fun populateEvents(events: List<Event>) {
        // Appends instead of replacing, which is why refresh clears the list before it fetches.
        mEvents.addAll(events)

        // A result can arrive after the fragment has left its activity; while detached, the notify
        // and loadEmptyContent (which reads resources) are skipped, but the events are still
        // stored.
        if (isAdded) {
            adapter.notifyDataSetChanged()
        }

        // Checks the whole list, not just this page: an empty later page leaves earlier results
        // shown, and only an empty total brings up the empty content.
        if (mEvents.isEmpty()) {
            if (isAdded) loadEmptyContent()
        } else {
            hideEmptyLayout()
        }
    }

    /**
     * This method gets the list of events and [populateEvents].
     *
     * @param page is the page we want to get.
     * @param startEventDate is the start date.
     * @param endEventDate is the end date.
     * @return [Unit].
     */
    private fun getEvents(page: Int, startEventDate: Date? = this.mStartEventDate, endEventDate: Date? = this.mEndEventDate) {
        searchActivity.getEventSearchObservable(searchSuggestion, page, 10, startEventDate, endEventDate)
                .subscribeAsync(
                        {
                            // The callback receives true when the returned page holds at least one
                            // event.
                            onResultCallback?.invoke(!it.isEmpty())
                            populateEvents(it)
                        }
                )
    }

    /**
     * This method shows progress bar and hides an empty content.
     */
    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
        // The empty layout stays visible while loading but shows only the spinner; hideEmptyLayout
        // later hides the whole layout once events exist.
        emptyLayout?.visibility = View.VISIBLE
        emptyTextView?.visibility = View.GONE
    }

    /**
     * This method hides progress bar and shows an empty content.
     */
    private fun loadEmptyContent() {
        // Shown once the total result is empty: the spinner gives way to the empty message.
        rootRelativeLayout?.setBackgroundColor(resources.getColor(R.color.colorEight))
        progressBar?.visibility = View.GONE
        emptyTextView?.visibility = View.VISIBLE
    }

    /**
     * This method hides an empty layout.
     */
    private fun hideEmptyLayout() {
        emptyLayout?.visibility = View.GONE
    }
}
