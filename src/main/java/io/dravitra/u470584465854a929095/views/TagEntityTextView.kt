/*
 * Builds clickable spans over a text from tag entities; getRange finds each span's range, and each
 * click is passed back to its tag.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import io.dravitra.u470584465854a929095.rest.models.TagEntity

/**
 * Shows a text whose tag entities (mentions, links) are clickable. A tag is placed by its indices,
 * or by its text when the indices are missing or out of range; a tag found in neither way is left
 * as plain text.
 */
class TagEntityTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
        TextView(context, attrs, defStyleAttr) {

    fun setText(text: CharSequence?, tagEntities: List<TagEntity>?) {
        if (text == null || tagEntities.isNullOrEmpty()) {
            // Calls TextView's one-argument setText; no movement method is set on this path.
            setText(text)
            return
        }
        val spannable = SpannableString(text)
        tagEntities.forEach { tag ->
            val range = getRange(text.toString(), tag) ?: return@forEach
            spannable.setSpan(object : MyClickableSpan(context) {
                override fun onClick(widget: View) {
                    tag.onTagEntityClick(context)
                }
            }, range.first, range.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(spannable)
        // LinkMovementMethod is what routes taps to the clickable spans.
        movementMethod = LinkMovementMethod.getInstance()
    }

    private fun getRange(text: String, tag: TagEntity): Pair<Int, Int>? {
        val indices = tag.indices
        // For "hi @bob" (length 7), indices [3, 7] are used as they stand, while [3, 9] exceed the
        // length and fall back to the text search.
        if (indices != null && indices.size >= 2 && indices[0] >= 0 && indices[0] < indices[1] && indices[1] <= text.length) {
            return Pair(indices[0], indices[1])
        }
        val tagText = tag.text ?: return null
        // Only the first occurrence is found, so two tags with the same text mark the same place.
        val start = text.indexOf(tagText)
        // An empty tag text is rejected, since indexOf would find it at 0.
        return if (tagText.isEmpty() || start < 0) null else Pair(start, start + tagText.length)
    }
}
