/*
 * Builds the rows of a list that shows a sample of comments, each with the commenter's photo, flag
 * image, name and message text. getView reuses recycled rows through a ViewHolder kept in the view
 * tag, then rebinds every field from the comment at that position. A tap on the photo goes to the
 * owner's own click handling, while taps on the name, text or body go to the callback passed to
 * the constructor.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.toEmoji
import io.dravitra.u470584465854a929095.rest.models.Comment
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.TagEntityTextView

class CommentSampleAdapter(private val ctx: Context, private val comments: List<Comment>, private val commentSampleCallback: (comment: Any?) -> Unit) : ArrayAdapter<Comment>(ctx, 0, comments) {

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * Built once and shared by every row, as the placeholder, the error image and the fallback
     * when there is no photo URL.
     */
    private val personIcon = IconUtils.getDarkPersonIcon(ctx).sizeDp(32)

    override fun getCount(): Int {
        return comments.size
    }

    override fun getView(position: Int, convertView1: View?, parent: ViewGroup): View {

        var view: View
        val holder: ViewHolder
        var convertView = convertView1

        // A null convertView means there is no recycled row to reuse. Otherwise the holder is read
        // from the tag, which every inflated row gets at the tag assignment below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_comment_sample_item, parent, false)
            holder = ViewHolder()
            holder.bodyContentLayout = view!!.findViewById(R.id.body_content_layout) as RelativeLayout

            holder.profilePhotoImageView = view.findViewById(R.id.profile_photo) as RoundedImageView
            holder.flagImageImageView = view.findViewById(R.id.flag_image) as ImageView
            holder.fullNameTextView = view.findViewById(R.id.full_name) as TextView
            holder.commentTextView = view.findViewById(R.id.comment) as TagEntityTextView

            view.tag = holder

        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val comment = comments[position]
        // Cleared first so that a recycled row does not briefly show the previous commenter's
        // photo.
        holder.profilePhotoImageView?.setImageDrawable(null)
        if (comment.owner?.displayedPhoto?.highURL != null) {
            Picasso.with(ctx).load(comment.owner?.displayedPhoto?.highURL).fit().centerCrop().error(personIcon).placeholder(personIcon).into(holder.profilePhotoImageView)
        } else {
            // Cancels any load still pending for this recycled view, so an older photo cannot
            // replace the default icon later.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.setImageDrawable(personIcon)
        }
        if (holder.profilePhotoImageView != null) {
            holder.profilePhotoImageView?.setOnClickListener {
                comment.owner?.onClick(ctx)
            }
        }

        // With no flag URL, the image is cleared so that a recycled row drops its old flag.
        comment.owner?.flag?.imageUrl?.let { it.loadImageFromURL(ctx, holder.flagImageImageView, R.drawable.placeholder) } ?: holder.flagImageImageView?.setImageDrawable(null)

        // The border colour falls back to colorSeventh when the owner, stat or status is missing.
        holder.profilePhotoImageView?.setBorderColor(context.resources.getColor(comment.owner?.userStat?.status?.color ?: R.color.colorSeventh))

        holder.fullNameTextView?.text = comment.owner?.displayedName

        // A null or blank message still shows a symbol instead of an empty line.
        val messageStr = if (comment.message.isNullOrBlank()) 128247.toEmoji() /*camera emoji*/ else comment.message
        holder.commentTextView?.setText(messageStr, comment.tagEntities?.allTagEntities)

        // The listeners are set again on every bind, so each one captures this position's comment
        // rather than the one the recycled row held before.
        holder.fullNameTextView?.setOnClickListener { commentSampleCallback(comment) }
        holder.commentTextView?.setOnClickListener { commentSampleCallback(comment) }
        holder.bodyContentLayout?.setOnClickListener { commentSampleCallback(comment) }

        return view
    }


    class ViewHolder {
        var bodyContentLayout: RelativeLayout? = null

        var profilePhotoImageView: RoundedImageView? = null
        var flagImageImageView: ImageView? = null
        var fullNameTextView: TextView? = null
        var commentTextView: TagEntityTextView? = null

    }

}
