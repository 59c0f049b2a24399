/*
 * Converts dp values to pixels using the display metrics of the given context.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import android.util.TypedValue

object DimensionUtils {

    /**
     * Scales dp by the display density, e.g. 16 dp at density 2 gives 32 px. dpToHeight rounds
     * this result, so 0.3 dp at density 1.5 gives 0.45 px, which rounds to 0 and is raised to 1.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * A height in whole pixels for a layout; never below one pixel, so thin separators still show.
     */
    @JvmStatic
    fun dpToHeight(context: Context, dp: Float): Int = Math.max(1, Math.round(dpToPx(context, dp)))
}
