/*
 * Scroll listener for lists that grow at the top, asking for the next page when the first visible
 * item nears index 0 and counting pages by how the item count grows.
 */
package io.dravitra.u470584465854a929095.listeners

import android.widget.AbsListView

/**
 * EndlessScrollListener for lists whose older items sit at the top (conversations): the next page
 * is asked for when the list is scrolled near its first item. Pages count as there, from 2.
 */
abstract class ReverseEndlessScrollListener @JvmOverloads constructor(private val visibleThreshold: Int = 5) :
        AbsListView.OnScrollListener {

    private var currentPage = 0
    private var previousTotalItemCount = 0
    private var loading = true

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // A list refilled with fewer items (the latest page again) counts its pages again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0
            previousTotalItemCount = 0
            loading = true
        }
        // Growth means the requested page arrived, so another may now be asked for.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
            currentPage++
        }
        // The list must outgrow the screen, so a short conversation asks for nothing; with 30
        // items, 10 visible and the first visible at 4, 4 <= 5 loads the next page.
        if (!loading && visibleItemCount > 0 && totalItemCount > visibleItemCount && firstVisibleItem <= visibleThreshold) {
            onLoadMore(currentPage + 1, totalItemCount)
            loading = true
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}
