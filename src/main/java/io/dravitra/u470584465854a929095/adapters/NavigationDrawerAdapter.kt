/*
 * Turns NavigationDrawer entries into list rows without an XML layout. createRow builds a
 * horizontal row of image, text and counter and tags it with a ViewHolder; getView reuses rows and
 * fills them from the entry at that position. Pixel sizes come from dp, which scales by the screen
 * density read once at construction.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.models.NavigationDrawer

/**
 * Rows of the navigation drawer: image, text and, when above 0, a counter. Rows are built in code
 * and the active one is shown bold in the primary colour.
 */
class NavigationDrawerAdapter(private val ctx: Context, private val elements: List<NavigationDrawer>) :
        ArrayAdapter<NavigationDrawer>(ctx, 0, elements) {

    private val density = ctx.resources.displayMetrics.density

    private class ViewHolder(val imageView: RoundedImageView, val textView: TextView, val counterTextView: TextView)

    override fun getCount(): Int = elements.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: createRow()
        // Every row comes from createRow, which always sets the tag, so this cast holds for
        // recycled rows too.
        val holder = view.tag as ViewHolder
        val element = elements[position]

        val image = element.image
        // A Drawable is set directly, a String is loaded by Picasso as a photo URL, and anything
        // else, null included, clears the image so a recycled row keeps no old icon.
        when (image) {
            is Drawable -> holder.imageView.setImageDrawable(image)
            is String -> Picasso.with(ctx).load(image).fit().centerCrop().into(holder.imageView)
            else -> holder.imageView.setImageDrawable(null)
        }
        holder.imageView.isOval = image is String

        holder.textView.text = element.text
        holder.textView.setTypeface(null, if (element.active) Typeface.BOLD else Typeface.NORMAL)
        holder.textView.setTextColor(ctx.resources.getColor(if (element.active) R.color.colorPrimary else R.color.colorFourth))

        // Both branches set the visibility, so a reused row that showed a counter hides it when
        // the new entry's counter is 0 or below.
        if (element.counter > 0) {
            holder.counterTextView.text = element.counter.toString()
            holder.counterTextView.visibility = View.VISIBLE
        } else {
            holder.counterTextView.visibility = View.GONE
        }
        return view
    }

    /**
     * At density 2.0, dp(56) gives 112 pixels; the result is truncated, not rounded.
     */
    private fun dp(value: Int) = (value * density).toInt()

    private fun createRow(): View {
        val row = LinearLayout(ctx)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56))
        row.setPadding(dp(16), 0, dp(16), 0)

        val imageView = RoundedImageView(ctx)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        row.addView(imageView, LinearLayout.LayoutParams(dp(32), dp(32)))

        val textView = TextView(ctx)
        textView.textSize = 16f
        textView.setPadding(dp(24), 0, dp(8), 0)
        // Width 0 with weight 1 lets the text take all the free space, which pushes the counter to
        // the end of the row.
        row.addView(textView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val counterTextView = TextView(ctx)
        counterTextView.setTextColor(ctx.resources.getColor(android.R.color.white))
        counterTextView.setBackgroundColor(ctx.resources.getColor(R.color.colorPrimary))
        counterTextView.setPadding(dp(8), dp(2), dp(8), dp(2))
        row.addView(counterTextView)

        row.tag = ViewHolder(imageView, textView, counterTextView)
        return row
    }
}
