/*
 * Binds preview notifications into RecyclerView rows, each showing the latest notification's owner
 * photo, its title with a count suffix, a description, a relative date and an optional body image.
 * onBindViewHolder fills a recycled ViewHolder and attaches one click handler, built per row, to
 * most of its views. That handler runs the optional preClickHandler, acknowledges the notification
 * to the backend when it asks for that, and then routes it. When the notification's root URL is a
 * prefix of the shared app's website, goToActivity opens an in-app screen chosen from a URL path
 * segment; otherwise the URL opens externally.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.FeedActivity
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.openAsExternalURL
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.Notification
import io.dravitra.u470584465854a929095.rest.models.PreviewNotification
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TimeAgo

/**
 * context supplies strings, colors, image loading and startActivity; the list is only read by
 * position. With sharedApp left null the website check in the click handler is never true, so
 * every URL opens externally.
 */
class PreviewNotificationAdapter(
    private val context: Context,
    private val previewNotifications: List<PreviewNotification>,
        private val backend: Backend,
    private val sharedApp: App? = null,
    private val preClickHandler:((PreviewNotification) -> Unit)? = null
) : RecyclerView.Adapter<PreviewNotificationAdapter.ViewHolder>() {

    /**
     * Both icons are built once per adapter and reused on every bind; personIcon also serves as
     * Picasso's placeholder and error image.
     */
    private val personIcon = IconUtils.getDarkPersonIcon(context).sizeDp(32)
    private val eventIcon = IconUtils
            .getIcon(context, GoogleMaterial.Icon.gmd_event_available, R.color.md_red_300)
            .sizeDp(96)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_notification_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // position comes from the RecyclerView and lies between 0 and getItemCount() minus one.
        val notification = previewNotifications[position]

        // owner is null when there is no last notification or it has no owner.
        val owner = notification.lastNotification?.owner

        val photoHighURL = owner?.displayedPhoto?.highURL
        // With a high-resolution URL, Picasso fits and center-crops the photo into the view,
        // showing personIcon while it loads and if the load fails.
        if (photoHighURL != null) {
            holder.photoImageView.setCornerRadiusDimen(R.dimen.corner_radius_medium)
            holder.photoImageView.visibility = View.VISIBLE
            Picasso.with(context)
                    .load(owner?.displayedPhoto?.highURL)
                    .fit()
                    .centerCrop()
                    .error(personIcon)
                    .placeholder(personIcon)
                    .into(holder.photoImageView)

        } else if (owner?.displayedPhoto?.highURL == null) {

            holder.photoImageView.setCornerRadiusDimen(R.dimen.corner_radius_medium)
            holder.photoImageView.visibility = View.VISIBLE
            holder.photoImageView.setImageDrawable(personIcon)

        } else if(notification.lastNotification?.url != null && notification.lastNotification?.url?.contains("/event/") == true){

            holder.photoImageView.setCornerRadiusDimen(R.dimen.corner_radius_none)
            holder.photoImageView.visibility = View.VISIBLE
            holder.photoImageView.setImageDrawable(eventIcon)

        } else {
            holder.photoImageView.visibility = View.GONE
        }

        // The border uses the owner's status color resource when the owner, its userStat and its
        // status are all present, and colorSeventh otherwise.
        holder.photoImageView.borderColor = context.resources.getColor(
                if (owner != null && owner.userStat != null && owner.userStat?.status != null) {
                    owner.userStat?.status!!.color
                } else {
                    R.color.colorSeventh
                }
        )

        // The text is cleared before appending because holders are recycled, and append would
        // otherwise add to the previous row's text.
        holder.textView.text = null
        notification.lastNotification?.title?.let {
            holder.textView.append(it)
        }

        // A blank description hides the view just as a null one does.
        if (notification.lastNotification?.description != null &&
            (notification.lastNotification?.description?.isNotBlank() == true)
        ) {
            holder.descriptionTextView.visibility = View.VISIBLE
            holder.descriptionTextView.text = notification.lastNotification?.description
        } else {
            holder.descriptionTextView.visibility = View.GONE
        }

        // A missing total counts as 1, so the suffix appears only for totals of 2 or more. For
        // example, total 5 appends ", ", as_well_as, a bold "5" and others_people, while total 2
        // ends with other_person instead.
        if ((notification.total ?: 1) > 1) {

            holder.textView.append(", ")

            holder.textView.append(context.getString(R.string.as_well_as))
            holder.textView.append(" ")
            val numberAsString = SpannableString(notification.total.toString())
            numberAsString.setSpan(StyleSpan(Typeface.BOLD), 0, numberAsString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.textView.append(numberAsString)
            holder.textView.append(" ")

            if (notification.total != null && notification.total == 2) {
                holder.textView.append(context.getString(R.string.other_person))
            } else {
                holder.textView.append(context.getString(R.string.others_people))
            }
        }

        // The photo is the only listed view that skips the shared handler; a null owner makes this
        // tap do nothing.
        holder.photoImageView.setOnClickListener {
            owner?.onClick(context)
        }

        holder.dateTextView.text = TimeAgo.getTimeAgo(notification.lastNotification?.createdDate, context)

        // The handler is created inside each bind so that it captures this row's notification and
        // holder. It runs in a fixed order: preClickHandler, then an "OPENED" ack through backend
        // when requestAck is true, then routing.
        val onClickHandler: (View) -> Unit = {
            preClickHandler?.invoke(notification)

            if (notification.lastNotification?.requestAck == true) {
                Notification.doAck(
                    notification.lastNotification!!.notificationKey,
                    "OPENED",
                    backend
                )
            }

            // URLs belonging to the shared app's website open in-app, anything else externally
            if (notification.lastNotification?.url != null
                && sharedApp?.webSiteURL?.startsWith(notification.lastNotification!!.rootUrl!!) == true) {
                goToActivity(notification.lastNotification!!, holder)
            } else {
                notification.lastNotification?.url?.openAsExternalURL(context)
            }
        }

        // The body image is shown only for a non-blank URL, and only then does it share the row's
        // click handler.
        if (notification.lastNotification != null &&
            notification.lastNotification?.imageURL != null &&
            notification.lastNotification!!.imageURL!!.isNotBlank()
        ) {
            holder.bodyImageView.visibility = View.VISIBLE
            notification.lastNotification!!.imageURL!!.loadImageFromURL(
                context,
                holder.bodyImageView, R.drawable.placeholder
            )
            holder.bodyImageView.setOnClickListener(onClickHandler)
        } else {
            holder.bodyImageView.visibility = View.GONE
        }

        // Every listed area of the row except the photo opens the notification.
        holder.relativeLayout.setOnClickListener(onClickHandler)
        holder.topHeaderLayout.setOnClickListener(onClickHandler)
        holder.contentLayout.setOnClickListener(onClickHandler)
        holder.textView.setOnClickListener(onClickHandler)
        holder.dateTextView.setOnClickListener(onClickHandler)
        holder.iconButton.setOnClickListener(onClickHandler)
    }

    /**
     * The URL is checked for /feed/, /user/, /event/ and /group/ in that order, and the first
     * match wins. The id is the path segment right after the match: a URL ending in /feed/42/post
     * gives "42/post", then "42", then 42L. When nothing matches, the intent is null and no
     * activity starts.
     */
    private fun goToActivity(n: Notification, holder: ViewHolder) {
        val i: Intent? = when {
            n.url?.contains("/feed/") == true -> {
                val i = Intent(context, FeedActivity::class.java)
                i.putExtra(
                    FeedActivity.ID, n.url?.split("/feed/")?.getOrNull(1)
                        ?.split("/")?.firstOrNull()?.toLong()
                )
                // The feed title is the row's whole displayed text, so it includes any count
                // suffix added during binding.
                i.putExtra(FeedActivity.FEED_TITLE, holder.textView.text.toString())
                i
            }
            n.url?.contains("/user/") == true -> {
                val i = Intent(context, UserActivity::class.java)
                i.putExtra(
                    UserActivity.ID, n.url?.split("/user/")?.getOrNull(1)?.split(
                        "/"
                    )?.firstOrNull()?.toLong()
                )
                i
            }
            n.url?.contains("/event/") == true -> {
                val i = Intent(context, EventActivity::class.java)
                // The event and group screens receive the id under the literal key "id", while the
                // feed and user screens use their activities' ID constants.
                i.putExtra(
                    "id", n.url?.split("/event/")?.getOrNull(1)?.split(
                        "/"
                    )?.firstOrNull()?.toLong()
                )
                i
            }
            n.url?.contains("/group/") == true -> {
                val i = Intent(context, GroupActivity::class.java)
                i.putExtra(
                    "id", n.url?.split("/group/")?.getOrNull(1)?.split(
                        "/"
                    )?.firstOrNull()?.toLong()
                )
                i
            }
            else -> null
        }

        if (i != null) {
            context.startActivity(i)
        }
    }

    override fun getItemCount(): Int {
        return previewNotifications.size
    }

    /**
     * Each view is looked up once when the holder is created, so later binds reuse these
     * references rather than searching the layout again.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var relativeLayout: RelativeLayout = v.findViewById(R.id.relative_layout) as RelativeLayout
        var photoImageView: RoundedImageView = v.findViewById(R.id.photo) as RoundedImageView
        var photoFlagImageView: ImageView = v.findViewById(R.id.photo_flag_image) as ImageView
        var dateTextView: TextView = v.findViewById(R.id.date) as TextView
        var textView: TextView = v.findViewById(R.id.text) as TextView
        var descriptionTextView: TextView = v.findViewById(R.id.description) as TextView
        var bodyImageView: ImageView = v.findViewById(R.id.body_image) as ImageView
        var contentLayout: RelativeLayout = v.findViewById(R.id.content_layout) as RelativeLayout
        var topHeaderLayout: LinearLayout = v.findViewById(R.id.top_header) as LinearLayout
        var iconButton: ImageButton = v.findViewById(R.id.icon) as ImageButton
    }

}
