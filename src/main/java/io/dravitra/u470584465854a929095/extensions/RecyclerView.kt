/*
 * Exposes FloatingActionButtonUtils' scroll-listener factory as a RecyclerView extension and
 * passes the given button through.
 */
package io.dravitra.u470584465854a929095.extensions

import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView

import io.dravitra.u470584465854a929095.utils.FloatingActionButtonUtils

fun RecyclerView?.getFABScrollListener(fab:FloatingActionButton?) =
    FloatingActionButtonUtils.getFABScrollListener(fab)
