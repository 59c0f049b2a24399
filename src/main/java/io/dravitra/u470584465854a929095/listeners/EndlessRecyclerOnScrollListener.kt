/*
 * Scroll listener for a RecyclerView with a LinearLayoutManager that loads pages on demand. Each
 * scroll compares the item count with the count seen before: growth means the awaited page
 * arrived, and nearing the end while idle asks for the next page.
 */
package io.dravitra.u470584465854a929095.listeners

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Calls onLoadMore with the next page number (1, 2, ...) when the list nears its end; page 0 is
 * loaded by the caller. A new page is asked for only once the previous one has grown the list.
 */
abstract class EndlessRecyclerOnScrollListener(private val layoutManager: LinearLayoutManager) :
        RecyclerView.OnScrollListener() {

    private var previousTotal = 0
    private var loading = true
    private var currentPage = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = recyclerView.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        // A list reloaded shorter starts again from its first page.
        if (totalItemCount < previousTotal) {
            resetPageCount()
        }
        // Growth is taken as the awaited page arriving, and the new count becomes the mark to
        // beat.
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }
        // Near the end means at most 5 items past the visible ones: with 20 items, 8 child views
        // and the first visible at 7, 20 - 8 = 12 <= 7 + 5, so the next page is asked for.
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            currentPage++
            onLoadMore(currentPage)
            loading = true
        }
    }

    /**
     * For a list reloaded from page 0: the next load asks for page 1 again.
     */
    fun resetPageCount() {
        previousTotal = 0
        loading = true
        currentPage = 0
    }

    abstract fun onLoadMore(currentPage: Int)

    companion object {
        private const val VISIBLE_THRESHOLD = 5
    }
}
