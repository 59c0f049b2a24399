package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.rest.models.Comment
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TimeAgo
import io.dravitra.u470584465854a929095.views.TagEntityTextView

import java.io.File

class CommentAdapter(val ctx: Context, val comments: List<Comment>,
                     val unreadComments: Set<Long>? = null) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

    private val personIcon: IconicsDrawable

    init {
        personIcon = IconUtils.getDarkPersonIcon(ctx).sizeDp(32)
    }


    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_comment_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val comment = comments[position]

        if (comment.owner?.displayedPhoto?.highURL != null) {
            comment.owner!!.displayedPhoto?.highURL?.loadImageFromURL(ctx, holder.profilePhotoImageView, personIcon)
        } else {
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView.setImageDrawable(personIcon)
        }
        holder.profilePhotoImageView.setBorderColor(ctx.resources.getColor(comment.owner?.userStat?.status?.color ?: R.color.colorSeventh))



        val photo = comment.photo
        val fakeImageUri = comment.fakeImageUri

        if (photo != null) {
            holder.bodyImageRelativeLayout.visibility = View.VISIBLE
            holder.previewRelativeLayout.visibility = View.GONE

            if (photo.highURL != null) {
                photo.highURL?.loadImageFromURL(ctx, holder.bodyImageView, R.drawable.placeholder)
            }
            holder.bodyImageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    photo.onClick(ctx)
                }
            })
        } else if (fakeImageUri != null) {
            holder.bodyImageRelativeLayout.visibility = View.VISIBLE
            holder.previewRelativeLayout.visibility = View.GONE

            Picasso.with(ctx).load(File(fakeImageUri.path))
                    .fit()
                    .centerCrop()
                    .error(ctx.resources.getDrawable(R.drawable.placeholder))
                    .placeholder(ctx.resources.getDrawable(R.drawable.placeholder))
                    .into(holder.bodyImageView)
            holder.bodyImageView.setOnClickListener(null)

        } else if (comment
                        .tagEntities?.urlTags?.isNotEmpty() ?: false) {
            holder.bodyImageRelativeLayout.visibility = View.GONE
            holder.previewRelativeLayout.visibility = View.VISIBLE

            val urlTag = comment
                    .tagEntities?.urlTags?.firstOrNull()
            if (urlTag?.previewURL != null) {
                urlTag.previewURL?.loadImageFromURL(ctx, holder.previewURLImageView, R.drawable.placeholder)
            } else {
                holder.previewURLImageView.setImageDrawable(null)
            }
            val urlTitle = urlTag?.title
            if (urlTitle != null) {
                val word = SpannableStringBuilder(urlTitle)
                word.setSpan(StyleSpan(Typeface.BOLD), 0, urlTitle.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                word.append(" - " + urlTag?.originalHostURL)
                holder.previewTitleTextView.text = word
            } else {
                holder.previewTitleTextView.text = null
            }
            val onClickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    urlTag?.onTagEntityClick(ctx)
                }
            }
            holder.previewURLImageView.setOnClickListener(onClickListener)
            holder.previewTitleTextView.setOnClickListener(onClickListener)

        } else {
            holder.bodyImageRelativeLayout.visibility = View.GONE
            holder.previewRelativeLayout.visibility = View.GONE
        }

        holder.profilePhotoImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                comment.owner?.onClick(ctx)
            }
        })

        val displayedNameWithLivingPlace = comment.owner?.displayedNameWithLivingPlace!!
        val fullNameStr = if (displayedNameWithLivingPlace.size > 1)
            displayedNameWithLivingPlace[0] + " (" + displayedNameWithLivingPlace[1] + ")" else
            displayedNameWithLivingPlace[0]
        val fullNameWithBold = SpannableString(fullNameStr)
        fullNameWithBold.setSpan(StyleSpan(Typeface.BOLD), 0, displayedNameWithLivingPlace[0].length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.fullNameTextView.text = fullNameWithBold

        val flagImageUrl = comment.owner?.flag?.imageUrl
        if (flagImageUrl != null) {
            flagImageUrl.loadImageFromURL(ctx, holder.flagImageImageView, R.drawable.placeholder)
        } else {
            holder.flagImageImageView.setImageDrawable(null)
        }

        holder.commentTextView.setText(comment.message, comment.tagEntities?.allTagEntities)
        holder.dateTextView.text = TimeAgo.getTimeAgo(comment.createdDate, ctx)

        if (unreadComments?.contains(comment.id) ?: false) {
            holder.unreadMarkerImageView.visibility = View.VISIBLE
        } else {
            holder.unreadMarkerImageView.visibility = View.GONE
        }
    }

    class ViewHolder
    (v: View) : RecyclerView.ViewHolder(v) {
        var profilePhotoImageView: RoundedImageView = v.findViewById(R.id.profile_photo) as RoundedImageView


        var flagImageImageView: ImageView = v.findViewById(R.id.flag_image) as ImageView

        var fullNameTextView: TextView = v.findViewById(R.id.full_name) as TextView
        var commentTextView: TagEntityTextView = v.findViewById(R.id.comment) as TagEntityTextView
        var dateTextView: TextView = v.findViewById(R.id.date) as TextView

        var previewRelativeLayout: RelativeLayout = v.findViewById(R.id.preview_relative_layout) as RelativeLayout
        var previewURLImageView: RoundedImageView = v.findViewById(R.id.preview_url_image) as RoundedImageView
        var previewTitleTextView: TextView = v.findViewById(R.id.preview_title) as TextView

        var bodyImageRelativeLayout: RelativeLayout = v.findViewById(R.id.body_image_relative_layout) as RelativeLayout
        var bodyImageView: ImageView = v.findViewById(R.id.body_image) as ImageView

        var unreadMarkerImageView: ImageView = v.findViewById(R.id.unread_marker) as ImageView
    }
}
