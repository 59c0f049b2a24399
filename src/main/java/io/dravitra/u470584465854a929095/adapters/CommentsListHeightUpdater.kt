/*
 * Rx Action1 that ignores its Int value and, on each call, has MyNestedListView recompute the
 * height of the holder's comments list.
 */
package io.dravitra.u470584465854a929095.adapters

import android.widget.ListView

import io.dravitra.u470584465854a929095.views.MyNestedListView

import rx.functions.Action1

internal class CommentsListHeightUpdater(private val holder: WallAdapter.WallViewHolder) : Action1<Int> {
    override fun call(t: Int?) {
        MyNestedListView.setListViewHeightBasedOnChildren(holder.commentsListView as ListView)
    }
}
