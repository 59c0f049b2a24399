/*
 * Reports the bar as fully expanded when its bottom equals its height.
 */
package io.dravitra.u470584465854a929095.extensions

import android.support.design.widget.AppBarLayout

fun AppBarLayout.isFullyExpanded(): Boolean{
    return (height - bottom == 0)
}
