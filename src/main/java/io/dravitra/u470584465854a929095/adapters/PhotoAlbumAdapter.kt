/*
 * Provides album cells for a grid, built in code. createCell stacks a square cover and a title bar
 * in a FrameLayout and tags the cell with a ViewHolder. getView refills reused cells, using
 * Picasso for the cover and setting the title text.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum

/**
 * Grid of photo albums: a square cover (the album's first photo) with the name and the number of
 * photos written over its bottom.
 */
class PhotoAlbumAdapter(private val ctx: Context, private val photoAlbums: List<PhotoAlbum>) :
        ArrayAdapter<PhotoAlbum>(ctx, 0, photoAlbums) {

    private class ViewHolder(val coverImageView: ImageView, val titleTextView: TextView)

    override fun getCount(): Int = photoAlbums.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: createCell()
        // The tag is always set by createCell, so reused cells carry their holder.
        val holder = view.tag as ViewHolder
        val photoAlbum = photoAlbums[position]

        val coverURL = photoAlbum.bodyImageURL
        if (coverURL != null) {
            Picasso.with(ctx).load(coverURL).fit().centerCrop().placeholder(R.drawable.placeholder).into(holder.coverImageView)
        } else {
            // Cancelling stops a cover still loading for the cell's earlier album from replacing
            // the placeholder.
            Picasso.with(ctx).cancelRequest(holder.coverImageView)
            holder.coverImageView.setImageResource(R.drawable.placeholder)
        }
        // An album with no name and 12 photos shows the text of R.string.unnamed followed by (12).
        holder.titleTextView.text = "${photoAlbum.name ?: ctx.getString(R.string.unnamed)} (${photoAlbum.totalPhotos})"
        return view
    }

    private fun createCell(): View {
        val cell = FrameLayout(ctx)
        cell.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val coverImageView = SquareImageView(ctx)
        coverImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        cell.addView(coverImageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val titleTextView = TextView(ctx)
        // This is 8 dp in pixels, truncated; at density 3.0 it gives 24 pixels on each side.
        val padding = (8 * ctx.resources.displayMetrics.density).toInt()
        titleTextView.setPadding(padding, padding, padding, padding)
        titleTextView.setTextColor(Color.WHITE)
        // Alpha 128 out of 255 makes a roughly half-transparent black band, so the white text
        // stays readable over any cover.
        titleTextView.setBackgroundColor(Color.argb(128, 0, 0, 0))
        // Limiting the title to one line keeps the band's height fixed for long names.
        titleTextView.maxLines = 1
        cell.addView(titleTextView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        cell.tag = ViewHolder(coverImageView, titleTextView)
        return cell
    }
}
