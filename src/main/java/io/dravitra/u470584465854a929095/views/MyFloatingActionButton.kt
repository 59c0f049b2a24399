/*
 * Joins the design library's floating action button to the sheet library's AnimatedFab contract,
 * adding only the offset form of show.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet

import com.gordonwong.materialsheetfab.AnimatedFab

/**
 * Floating action button that a MaterialSheetFab can morph into its sheet; show and hide without
 * arguments are the design library's animated ones.
 */
class MyFloatingActionButton : FloatingActionButton, AnimatedFab {

    /**
     * The three standard view constructors, for creation from code and for inflation from layouts.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The sheet passes the offset at which the button must come back.
     */
    override fun show(translationX: Float, translationY: Float) {
        // The offset is set before show() so the button appears already moved, not first at its
        // old place.
        this.translationX = translationX
        this.translationY = translationY
        show()
    }
}
