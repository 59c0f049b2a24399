/*
 * Binds a list of chat messages to list rows, showing messages from other users on the left and
 * the signed-in user's own messages on the right. getView reuses a cached ViewHolder and, for each
 * row, decides whether to show the full header (photo, flag, date, and a name on the left) or a
 * compact continuation row, by asking isPreviousSameOwner about the message above. It then fills
 * the image attachment, the message text and, when the message carries URL tags, a link preview.
 * Because rows are recycled, every branch sets visibility and images explicitly rather than
 * relying on the layout defaults.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.support.v7.widget.CardView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.iconics.IconicsDrawable

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.rest.models.ConversationMessage
import io.dravitra.u470584465854a929095.rest.models.URLTag
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TimeAgo
import io.dravitra.u470584465854a929095.views.TagEntityTextView

/**
 * The same mutable list is handed to ArrayAdapter and kept here, so getCount and getView read
 * whatever the list holds at call time.
 */
class ConversationMessageAdapter(private val ctx: Context, private val messages: MutableList<ConversationMessage>, private val myUser: User) : ArrayAdapter<ConversationMessage>(ctx, 0, messages) {

    /**
     * Created once per adapter and reused for every row inflation.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * Built once at 32dp and shared by all rows, both as the fallback avatar and as the
     * placeholder while an avatar loads.
     */
    private val personIcon: IconicsDrawable = IconUtils.getDarkPersonIcon(ctx).sizeDp(32)

    override fun getCount(): Int {
        return messages.size
    }

    /**
     * A row is built in one fixed order: the side is chosen, then the header or continuation
     * layout, then the message text, and finally the link preview below the bubble.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        // Inflate and look up the child views only for a fresh row, storing them in the view's
        // tag; a recycled convertView already carries its ViewHolder, so the lookups are skipped.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_conversation_message_item, parent, false)
            holder = ViewHolder()
            holder.leftRelativeLayout = view.findViewById(R.id.relative_layout_left) as RelativeLayout
            holder.photoLeftImageView = view.findViewById(R.id.photo_left) as RoundedImageView
            holder.topFlagImageLeftImageView = view.findViewById(R.id.top_flag_image_left) as ImageView
            holder.fullNameLeftTextView = view.findViewById(R.id.full_name_left) as TextView
            holder.dateLeftTextView = view.findViewById(R.id.date_left) as TextView
            holder.imageLeftImageView = view.findViewById(R.id.image_left) as RoundedImageView
            holder.messageLeftTextView = view.findViewById(R.id.message_left) as TagEntityTextView
            holder.messageLeftLinearLayout = view.findViewById(R.id.message_container_left) as LinearLayout
            holder.rightRelativeLayout = view.findViewById(R.id.relative_layout_right) as RelativeLayout
            holder.photoRightImageView = view.findViewById(R.id.photo_right) as RoundedImageView
            holder.topFlagImageRightImageView = view.findViewById(R.id.top_flag_image_right) as ImageView
            holder.dateRightTextView = view.findViewById(R.id.date_right) as TextView
            holder.imageRightImageView = view.findViewById(R.id.image_right) as RoundedImageView
            holder.messageRightTextView = view.findViewById(R.id.message_right) as TagEntityTextView
            holder.messageRightLinearLayout = view.findViewById(R.id.message_container_right) as LinearLayout
            holder.previewRelativeLayout = view.findViewById(R.id.preview_relative_layout) as RelativeLayout
            holder.previewURLImageView = view.findViewById(R.id.preview_url_image) as RoundedImageView
            holder.previewTitleTextView = view.findViewById(R.id.preview_title) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val message = messages[position]
        val displayedPhoto = message.owner?.displayedPhoto

        // A message whose owner is null also lands on the left, because a null id never equals
        // myUser.id.
        if (message.owner?.id != myUser.id) {
            holder.rightRelativeLayout?.visibility = View.GONE
            holder.leftRelativeLayout?.visibility = View.VISIBLE
            holder.leftCardView?.setCardBackgroundColor(ColorStateList.valueOf(ctx.resources.getColor(R.color.colorNineth)))
            // Compact row: a message without a photo that follows one from the same owner within
            // three minutes hides the photo, name, date and image, leaving only the text bubble.
            if(message.photo==null && isPreviousSameOwner(position, message)) {
                holder.photoLeftImageView?.visibility = View.GONE
                holder.fullNameLeftTextView?.visibility = View.GONE
                holder.dateLeftTextView?.visibility = View.GONE
                holder.imageLeftImageView?.visibility = View.GONE
                holder.messageLeftTextView?.visibility = View.VISIBLE
            } else {
                holder.photoLeftImageView?.visibility = View.VISIBLE
                holder.fullNameLeftTextView?.visibility = View.VISIBLE
                holder.dateLeftTextView?.visibility = View.VISIBLE

                // Without a photo URL the icon is set directly, so a recycled row never keeps the
                // previous sender's avatar.
                displayedPhoto?.highURL?.let {
                    it.loadImageFromURL(ctx, holder.photoLeftImageView, personIcon)
                } ?: run {
                    holder.photoLeftImageView?.setImageDrawable(personIcon)
                }

                // A missing flag URL clears the image for the same recycling reason.
                message.owner?.flag?.imageUrl?.let {
                    it.loadImageFromURL(context, holder.topFlagImageLeftImageView, R.drawable.placeholder)
                } ?: run {
                    holder.topFlagImageLeftImageView?.setImageDrawable(null)
                }

                setUserPhotoBorderColor(message.owner, holder.photoLeftImageView)
                // For a photo message, the attachment is loaded and made clickable, and the text
                // view is hidden when the caption is null or empty.
                if (message.photo != null) {
                    holder.imageLeftImageView?.visibility = View.VISIBLE
                    message.photo?.highURL?.let {
                        it.loadImageFromURL(ctx, holder.imageLeftImageView, R.drawable.placeholder)
                    }
                    holder.imageLeftImageView?.setOnClickListener {
                        message.photo?.onClick(context)
                    }
                    if (message.message == null || message.message!!.isEmpty()) {
                        holder.messageLeftTextView?.visibility = View.GONE
                    } else {
                        holder.messageLeftTextView?.visibility = View.VISIBLE
                    }
                } else {
                    holder.imageLeftImageView?.visibility = View.GONE
                    holder.messageLeftTextView?.visibility = View.VISIBLE
                }
                // Date and name are filled only in the full-header branch, since the compact
                // branch hides those views.
                holder.dateLeftTextView?.text = TimeAgo.getTimeAgo(message.createdDate, ctx)
                holder.fullNameLeftTextView?.text = message.owner?.displayedName
                holder.photoLeftImageView?.setOnClickListener { message.owner?.onClick(ctx) }
            }
            // The text is set in both branches, so compact and full rows show the message body
            // alike.
            holder.messageLeftTextView?.setText(message.message, message.tagEntities?.allTagEntities)
        } else {
            holder.rightRelativeLayout?.visibility = View.VISIBLE
            holder.leftRelativeLayout?.visibility = View.GONE
            holder.rightCardView?.setCardBackgroundColor(ColorStateList.valueOf(ctx.resources.getColor(R.color.colorNineth)))
            // Same grouping rule as on the left; the right side has no name view, so only photo,
            // date and image collapse.
            if(message.photo==null && isPreviousSameOwner(position, message)) {
                holder.photoRightImageView?.visibility = View.GONE
                holder.dateRightTextView?.visibility = View.GONE
                holder.imageRightImageView?.visibility = View.GONE
                holder.messageRightTextView?.visibility = View.VISIBLE
            } else {
                holder.photoRightImageView?.visibility = View.VISIBLE
                holder.dateRightTextView?.visibility = View.VISIBLE

                // Avatar and flag are handled as on the left, with the shared person icon and a
                // cleared flag as fallbacks.
                displayedPhoto?.highURL?.let {
                    it.loadImageFromURL(ctx, holder.photoRightImageView, personIcon)
                } ?: run {
                    holder.photoRightImageView?.setImageDrawable(personIcon)
                }

                message.owner?.flag?.imageUrl?.let {
                    it.loadImageFromURL(context, holder.topFlagImageRightImageView, R.drawable.placeholder)
                } ?: run {
                    holder.topFlagImageRightImageView?.setImageDrawable(null)
                }

                setUserPhotoBorderColor(message.owner, holder.photoRightImageView)
                // Attachment handling mirrors the left side: the image is shown and clickable, and
                // an empty caption hides the text view.
                if (message.photo != null) {
                    holder.imageRightImageView?.visibility = View.VISIBLE
                    message.photo?.highURL?.let {
                        it.loadImageFromURL(ctx, holder.imageRightImageView, R.drawable.placeholder)
                    }
                    holder.imageRightImageView?.setOnClickListener {
                        message.photo!!.onClick(context)
                    }
                    if (message.message == null || message.message!!.isEmpty()) {
                        holder.messageRightTextView?.visibility = View.GONE
                    } else {
                        holder.messageRightTextView?.visibility = View.VISIBLE
                    }
                } else {
                    holder.imageRightImageView?.visibility = View.GONE
                    holder.messageRightTextView?.visibility = View.VISIBLE
                }
                holder.dateRightTextView?.text = TimeAgo.getTimeAgo(message.createdDate, ctx)
                holder.photoRightImageView?.setOnClickListener { message.owner?.onClick(ctx) }
            }
            holder.messageRightTextView?.setText(message.message, message.tagEntities?.allTagEntities)
        }

        // The preview appears only when the tag list holds at least one URL tag, and only the
        // first tag is used. With no URL tags, the whole preview block is hidden so a recycled row
        // does not show an older link.
        if (message.tagEntities != null && message.tagEntities!!.urlTags != null && !message.tagEntities!!.urlTags!!.isEmpty()) {
            holder.previewRelativeLayout?.visibility = View.VISIBLE
            val urlTag: URLTag? = message.tagEntities?.urlTags?.firstOrNull()
            // Without a preview URL the image is cleared rather than left over from an earlier
            // row.
            urlTag?.previewURL?.let {
                it.loadImageFromURL(ctx, holder.previewURLImageView, R.drawable.placeholder)
            } ?: run {
                holder.previewURLImageView?.setImageDrawable(null)
            }
            urlTag?.title?.let {
                // The title gets a bold span over its full length, then " - " and the original
                // host are appended after it.
                val spannableStringBuilder = SpannableStringBuilder(urlTag.title)
                spannableStringBuilder.setSpan(
                    StyleSpan(android.graphics.Typeface.BOLD),
                    0, urlTag.title!!.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannableStringBuilder.append(" - " + urlTag.originalHostURL)
                holder.previewTitleTextView?.text = spannableStringBuilder
            } ?: run {
                holder.previewTitleTextView?.text = null
            }
            // One listener is shared by the image and the title, so tapping either opens the first
            // URL tag.
            val onClickListener = View.OnClickListener {
                urlTag?.onTagEntityClick(ctx)
            }

            holder.previewURLImageView?.setOnClickListener(onClickListener)
            holder.previewTitleTextView?.setOnClickListener(onClickListener)
        } else {
            holder.previewRelativeLayout?.visibility = View.GONE
        }
        return view
    }

    /**
     * Looks up the owner's status color resource and applies it to the avatar border. When the
     * user, stat, status or color is null, the border is left as it was.
     */
    private fun setUserPhotoBorderColor(user: User?,
                                        userPhotoImageView: RoundedImageView?
    ) {
        user?.userStat?.status?.color?.let { color ->
            userPhotoImageView?.setBorderColor(context.resources.getColor(color))
        }
    }


    // True when the previous message has the same owner and was sent at most three minutes earlier
    private fun isPreviousSameOwner(position: Int, message: ConversationMessage) : Boolean {
        if(position==0) return false
        // Null dates count as 0. For example, a previous message at 1,000,000 ms plus 180,000
        // gives 1,180,000, which is less than a current 1,200,000, so the result is false. A
        // current message at 1,150,000 passes this check and falls through to the owner test. If
        // the previous date is null and the current one is set, the result is false.
        if((messages[position-1].createdDate?.time?.plus(60000*3) ?: 0L) < (message.createdDate?.time ?: 0L)) return false
        // Two null owner ids compare equal, so consecutive ownerless messages inside the time
        // window also group.
        if(messages[position-1].owner?.id!=message.owner?.id) return false
        return true
    }

    /**
     * Holds the child views of one row, filled once when the row is inflated and stored in the
     * view's tag; every field is nullable, so binding code uses safe calls.
     */
    class ViewHolder {
        var leftCardView: CardView? = null
        var leftRelativeLayout: RelativeLayout? = null
        var photoLeftImageView: RoundedImageView? = null
        var topFlagImageLeftImageView: ImageView? = null
        var fullNameLeftTextView: TextView? = null
        var dateLeftTextView: TextView? = null
        var imageLeftImageView: RoundedImageView? = null
        var messageLeftTextView: TagEntityTextView? = null
        var messageLeftLinearLayout: LinearLayout? = null

        var rightCardView: CardView? = null
        var rightRelativeLayout: RelativeLayout? = null
        var photoRightImageView: RoundedImageView? = null
        var topFlagImageRightImageView: ImageView? = null
        var dateRightTextView: TextView? = null
        var imageRightImageView: RoundedImageView? = null
        var messageRightTextView: TagEntityTextView? = null
        var messageRightLinearLayout: LinearLayout? = null

        /**
         * Link preview views sit outside both sides and are shown for left and right messages
         * alike.
         */
        var previewRelativeLayout: RelativeLayout? = null
        var previewURLImageView: RoundedImageView? = null
        var previewTitleTextView: TextView? = null
    }
}
