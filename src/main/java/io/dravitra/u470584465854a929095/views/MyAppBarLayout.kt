/*
 * Gives the app bar named collapse and expand calls over setExpanded.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.util.AttributeSet

/**
 * App bar that pages collapse or expand when the selected tab changes.
 */
class MyAppBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppBarLayout(context, attrs) {

    /**
     * With animate false, the bar jumps straight to its collapsed height.
     */
    fun collapseToolbar(animate: Boolean) = setExpanded(false, animate)

    fun expandToolbar(animate: Boolean) = setExpanded(true, animate)
}
