/*
 * Supplies GridView cells for photos. getView reuses a SquareImageView or creates one, then has
 * Picasso load the chosen URL into it, so each cell's height follows its width.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.Photo

/**
 * Grid of photos, each a square cell cropped from the medium size (the high one when there is no
 * medium).
 */
class PhotoAdapter(private val ctx: Context, private val photos: List<Photo>) : ArrayAdapter<Photo>(ctx, 0, photos) {

    override fun getCount(): Int = photos.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only a SquareImageView can be reused; any other view is replaced with a new one.
        val imageView = convertView as? SquareImageView ?: SquareImageView(ctx).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        val photo = photos[position]
        val url = photo.mediumURL ?: photo.highURL
        if (url != null) {
            Picasso.with(ctx).load(url).fit().centerCrop().placeholder(R.drawable.placeholder).into(imageView)
        } else {
            // Cancelling first stops a load started for the cell's earlier photo from arriving
            // after the placeholder.
            Picasso.with(ctx).cancelRequest(imageView)
            imageView.setImageResource(R.drawable.placeholder)
        }
        return imageView
    }
}

/**
 * An image as high as it is wide, for grid cells.
 */
internal class SquareImageView(context: Context) : ImageView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec stands in for the height, so a cell 120 pixels wide is also measured 120
        // pixels high.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
