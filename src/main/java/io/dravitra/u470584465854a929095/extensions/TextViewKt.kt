/*
 * Null-tolerant TextView extensions: one sets the typeface from a bundled asset font, the other
 * paints a yellow background behind search words found in the current text.
 */
package io.dravitra.u470584465854a929095.extensions

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.widget.TextView

fun TextView?.setFont(context: Context, font: Font) {
    if (this == null) {
        return
    }
    // Each call loads the font asset anew; as an expression, the when has to cover every Font
    // value to compile.
    val fontFamily: Typeface = when (font) {
        Font.ROBOTO_CONDENSED -> {
            Typeface.createFromAsset(context.assets, "fonts/RobotoCondensed.ttf")
        }
    }
    this.typeface = fontFamily
}

fun TextView?.highlightText(mText: String) {
    if (this == null || this.text == null || this.text.length == 0) {
        return
    }
    var spannable = SpannableString(this.text)
    // Commas count as word separators, so "cat,dog" searches for "cat" and "dog"; each word marks
    // only its first case-insensitive match.
    for (word in mText.replace(",", " ").split(" ")) {
        var start = this.text.indexOf(word, 0, true)
        if (start >= 0) {
            spannable.setSpan(BackgroundColorSpan(Color.YELLOW), start, start + word.length, 0)
        }
    }
    // Only assigning the spannable back to the view makes the highlights show.
    this.text = spannable
}
