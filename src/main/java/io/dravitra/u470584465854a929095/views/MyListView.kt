/*
 * Turns nested scrolling on for a ListView at construction, so no caller has to.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.widget.ListView

/**
 * ListView that scrolls together with a collapsing app bar (nested scrolling on).
 */
class MyListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.listViewStyle) :
        ListView(context, attrs, defStyleAttr) {
    /**
     * Runs for every constructor; the default style keeps the theme's ListView look when the view
     * is built from code.
     */
    init {
        ViewCompat.setNestedScrollingEnabled(this, true)
    }
}
