/*
 * Makes a ListView grow to fit every row, either by measuring itself that way or through a static
 * helper that sets a fixed height from its rows.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

/**
 * ListView placed inside a scrolling row: it takes the height of all its rows and does not scroll
 * itself.
 */
class MyNestedListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.listViewStyle) :
        ListView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // MeasureSpec keeps the size in 30 bits, so Int.MAX_VALUE shr 2 is a size that fits. With
        // AT_MOST, ListView measures all its rows instead of just one.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST))
    }

    companion object {
        /**
         * Sets the list's height to the sum of its rows and dividers, measured at its width.
         */
        @JvmStatic
        fun setListViewHeightBasedOnChildren(listView: ListView) {
            val adapter = listView.adapter ?: return
            val widthSpec = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.AT_MOST)
            var totalHeight = listView.paddingTop + listView.paddingBottom
            for (i in 0 until adapter.count) {
                val item = adapter.getView(i, null, listView)
                item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED)
                totalHeight += item.measuredHeight
            }
            val params = listView.layoutParams ?: return
            // Adds the rows, the padding and one divider between each pair of rows. For example,
            // three 48 px rows with 1 px dividers and 8 px padding on each side give 16 + 144 + 2
            // = 162; no rows gives the padding only.
            params.height = totalHeight + listView.dividerHeight * Math.max(adapter.count - 1, 0)
            listView.layoutParams = params
            listView.requestLayout()
        }
    }
}
