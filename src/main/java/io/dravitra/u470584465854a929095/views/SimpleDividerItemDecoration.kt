/*
 * Decorates a RecyclerView with divider lines drawn over its attached rows, positioned from each
 * row's bottom edge.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView

/**
 * Draws the given drawable as a line under each row but the last. Without a context nothing is
 * drawn.
 */
class SimpleDividerItemDecoration(context: Context?, @DrawableRes dividerRes: Int) : RecyclerView.ItemDecoration() {

    /**
     * Loaded once; a null context leaves it null, and every draw then returns early.
     */
    private val divider: Drawable? = context?.let { ContextCompat.getDrawable(it, dividerRes) }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        // With one row or none, the range is empty and nothing is drawn.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + params.bottomMargin
            // The line is as tall as the drawable's intrinsic height and starts below the row's
            // bottom margin.
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
