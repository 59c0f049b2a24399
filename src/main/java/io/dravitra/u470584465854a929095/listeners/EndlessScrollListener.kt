/*
 * Scroll listener for list and grid views that asks for more items as the user nears the bottom,
 * keeping the page count and the last item count to tell when a page has arrived.
 */
package io.dravitra.u470584465854a929095.listeners

import android.widget.AbsListView

/**
 * For list and grid views: pages count from 1 for the first page the caller loads itself, so the
 * first onLoadMore asks for page 2. A page is asked for once the previous one has arrived.
 */
abstract class EndlessScrollListener @JvmOverloads constructor(private val visibleThreshold: Int = 5) :
        AbsListView.OnScrollListener {

    private var currentPage = 0
    private var previousTotalItemCount = 0
    private var loading = true

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // A list reloaded shorter starts the count again: what it holds is its first page.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0
            previousTotalItemCount = 0
            loading = true
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
            // The count moves only when the item count grows; until then no further page is asked
            // for.
            currentPage++
        }
        // With threshold 5 and 20 items: items 0 to 9 on screen give 0 + 10 + 5 = 15 < 20, so
        // nothing loads; with the first visible at 5, 5 + 10 + 5 = 20 >= 20, so the next page
        // loads.
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            onLoadMore(currentPage + 1, totalItemCount)
            loading = true
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}
