/*
 * Builds the "posted by" text for a wall entry in which only the author name is clickable. The
 * name falls back to the unknown string resource when the displayed name is null or blank, and any
 * prefix is joined with one space. A click on the span calls onClick with the same context.
 */
package io.dravitra.u470584465854a929095.extensions

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.view.View

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.BaseWall
import io.dravitra.u470584465854a929095.views.MyClickableSpan

fun BaseWall.getClickableSpannableString(context: Context, preText: String?): SpannableString {
    val userName: String? = (if (displayedName.isNullOrBlank()) context.getString(R.string.unknown) else displayedName)
    var postedBy: String? = userName
    if (preText != null) {
        postedBy = "$preText $userName"
    }

    val myClickableSpan = object : MyClickableSpan(context) {
        override fun onClick(widget: View?) {
            onClick(context)
        }
    }
    val spannableString = SpannableString(postedBy)

    // The span starts after the prefix, so for "By" and "Ann" the text "By Ann" is six long and
    // the span covers indices 3 to 6.
    spannableString.setSpan(
        myClickableSpan,
        postedBy!!.length - userName!!.length,
        postedBy.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return spannableString
}
