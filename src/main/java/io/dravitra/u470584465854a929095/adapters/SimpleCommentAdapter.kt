/*
 * Binds a list of comments to list rows showing the owner's photo, name, message, relative date
 * and an optional rating. Rows are recycled through a ViewHolder kept in the view's tag, so layout
 * inflation and child lookups happen only when no convertView is supplied. Every bind resets each
 * child view, because a recycled row still shows the previous comment.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.rest.models.SimpleComment
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TimeAgo

import android.support.v7.widget.AppCompatRatingBar

class SimpleCommentAdapter(private val ctx: Context, private val comments: List<SimpleComment<*>>) : ArrayAdapter<SimpleComment<*>>(ctx, 0, comments) {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Built once per adapter and shared by all rows, as the loading placeholder and as the
     * fallback when no photo URL exists.
     */
    private val personIcon = IconUtils.getDarkPersonIcon(context).sizeDp(32)

    override fun getCount(): Int {
        return comments.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_simple_comment_item, parent, false)
            holder = ViewHolder()
            holder.profilePhotoImageView = view.findViewById(R.id.profile_photo) as RoundedImageView
            holder.fullNameTextView = view.findViewById(R.id.full_name) as TextView
            holder.commentTextView = view.findViewById(R.id.comment) as TextView
            holder.dateTextView = view.findViewById(R.id.date) as TextView
            holder.rateBar = view.findViewById(R.id.rate_bar) as AppCompatRatingBar
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val comment = comments[position]
        val owner = comment.owner
        val ownerPhoto = owner?.displayedPhoto
        val ownerPhotoURL = ownerPhoto?.highURL

        // The owner, its displayed photo and that photo's high URL must all be present before a
        // remote load is started.
        if (owner != null && ownerPhoto != null && ownerPhotoURL != null)
            ownerPhotoURL.loadImageFromURL(ctx, holder.profilePhotoImageView, personIcon)
        else {
            // Cancels any pending load for this recycled view, so a late image from its earlier
            // comment cannot replace the fallback icon.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.setImageDrawable(personIcon)
        }

        // The listener is replaced on every bind and reads the owner when clicked.
        holder.profilePhotoImageView?.setOnClickListener { comment.owner?.onClick(context) }
        holder.fullNameTextView?.text = comment.owner?.displayedName

        // Null or blank messages show a localized placeholder, italicized over its whole length.
        holder.commentTextView?.text =
                if (comment.message.isNullOrBlank()) {
                    val noComment = SpannableString(context.getString(R.string._no_comment))
                    noComment.setSpan(StyleSpan(Typeface.ITALIC), 0, noComment.length, 0)
                    noComment
                } else comment.message

        holder.dateTextView?.text = TimeAgo.getTimeAgo(comment.createdDate, context)

        // A missing rate counts as -1, which hides the bar.
        if ((comment.rate ?: -1) >= 0) {
            // The rate is halved, so a rate of 7 shows 3.5 on the bar.
            holder.rateBar?.rating = comment.rate!!.toFloat() / 2
            holder.rateBar?.visibility = View.VISIBLE
        } else
            holder.rateBar?.visibility = View.GONE

        return view
    }

    /**
     * Fields are set once when the row is inflated and reused on later binds.
     */
    class ViewHolder {
        var profilePhotoImageView: RoundedImageView? = null
        var fullNameTextView: TextView? = null
        var commentTextView: TextView? = null
        var dateTextView: TextView? = null
        var rateBar: AppCompatRatingBar? = null
    }
}
