/*
 * Styles clickable text spans the same way across the app.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan

import io.dravitra.u470584465854a929095.R

/**
 * A clickable span drawn in the primary colour, bold and without underline; subclasses give
 * onClick.
 */
abstract class MyClickableSpan(private val context: Context) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        // Replaces the default link colour and underline that ClickableSpan would draw.
        ds.color = context.resources.getColor(R.color.colorPrimary)
        ds.isUnderlineText = false
        // Fake bold thickens the current typeface without switching to a bold one.
        ds.isFakeBoldText = true
    }
}
