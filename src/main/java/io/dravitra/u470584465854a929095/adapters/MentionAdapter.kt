/*
 * Shows each mention as a RecyclerView row with a photo, an optional flag image and a display
 * name. The rows take their order from the set's iteration order, and a click reports the row's
 * position to the optional handler. A row shows a photo when the mention has one. If the mention
 * has no photo but is a User, the row shows a shared person icon; otherwise the photo view is
 * hidden. Users also get a flag image and a border colour taken from their status.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.models.Mention
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils

class MentionAdapter(
        private val context: Context,
        private val mentions: Set<Mention>,
        private val onItemClickHandler: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<MentionAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        var photoImageView: RoundedImageView = v.findViewById(R.id.displayed_photo) as RoundedImageView
        var topFlagImageImageView: ImageView = v.findViewById(R.id.top_flag_image) as ImageView
        var nameImageView: TextView = v.findViewById(R.id.displayed_name) as TextView
    }

    /**
     * The icon is built on first use and then shared by every row, both as the Picasso placeholder
     * and error image and as the fallback for users with no photo.
     */
    private val personIcon: IconicsDrawable by lazy {
        IconUtils.getDarkPersonIcon(context).sizeDp(32)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The set is copied to a list on each bind, so the position indexes into the set's current
        // iteration order.
        val mention = mentions.toList()[position]

        holder.photoImageView?.visibility = View.VISIBLE
        // Views are recycled, so the old drawable is cleared before the new image is chosen.
        holder.photoImageView?.setImageDrawable(null)
        when {
            mention.base.displayedPhoto != null -> Picasso.with(context)
                    .load(mention.base.displayedPhoto?.smallURL)
                    .fit().centerCrop()
                    .error(personIcon)
                    .placeholder(personIcon)
                    .into(holder.photoImageView)
            mention.base is User -> holder.photoImageView?.setImageDrawable(personIcon)
            else -> holder.photoImageView?.visibility = View.GONE
        }

        // A mention that is not a User, or a user with no status colour, falls back to the
        // colorSeventh border.
        holder.photoImageView?.setBorderColor(
                context.resources.getColor((
                        (mention.base as? User)?.userStat?.status?.color ?: R.color.colorSeventh)
                )
        )

        if (mention.base is User && (mention.base as User).flag?.imageUrl != null) {
            (mention.base as User).flag?.imageUrl!!.loadImageFromURL(
                    context,
                    holder.topFlagImageImageView,
                    R.drawable.placeholder
            )
            holder.topFlagImageImageView?.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the flag's layout space, so names stay aligned. Clearing the
            // drawable stops a recycled row from showing the previous user's flag.
            holder.topFlagImageImageView?.visibility = View.INVISIBLE
            holder.topFlagImageImageView?.setImageDrawable(null)
        }

        holder.nameImageView?.text = mention.base.displayedName

        // The listener captures the position at bind time, and it is set only when a handler was
        // supplied.
        onItemClickHandler?.let {
            holder.itemView?.setOnClickListener { onItemClickHandler?.invoke(position) }
        }
    }

    override fun getItemCount() = mentions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_mention_item, parent, false)
        return ViewHolder(view)
    }
}
