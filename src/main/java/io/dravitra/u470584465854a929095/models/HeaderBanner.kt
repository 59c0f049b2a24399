/*
 * Defines a banner with an optional title, six images handed over through callbacks, and a
 * positive and negative action, each with its label.
 */
package io.dravitra.u470584465854a929095.models

import android.content.Context
import android.graphics.Bitmap

abstract class HeaderBanner(val context: Context, var title: String? = null) {
    /**
     * Images come back through a callback, possibly as null, so an implementation may load them
     * asynchronously.
     */
    abstract fun getImage1(cls: (Bitmap?) -> Unit)
    abstract fun getImage2(cls: (Bitmap?) -> Unit)
    abstract fun getImage3(cls: (Bitmap?) -> Unit)
    abstract fun getImage4(cls: (Bitmap?) -> Unit)
    abstract fun getImage5(cls: (Bitmap?) -> Unit)
    abstract fun getImageMore(cls: (Bitmap?) -> Unit)
    abstract fun getPositiveText(): String
    abstract fun getNegativeText(): String
    abstract fun onPositiveClick()
    abstract fun onNegativeClick()

}
