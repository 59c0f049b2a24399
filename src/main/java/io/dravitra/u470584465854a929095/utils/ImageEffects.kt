/*
 * Provides a colour filter that darkens images evenly.
 */
package io.dravitra.u470584465854a929095.utils

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

object ImageEffects {

    /**
     * Scales the colours down so white text stays readable over a backdrop photo.
     */
    @JvmStatic
    fun darkerColorfilter(): ColorMatrixColorFilter {
        // Keeps 60% of red, green and blue, so white 255 becomes 153; alpha keeps a scale of 1.
        val factor = 0.6f
        return ColorMatrixColorFilter(ColorMatrix().apply { setScale(factor, factor, factor, 1f) })
    }
}
