/*
 * Shows an event's members in a RecyclerView, with sticky section headers that split them into
 * going, waiting list and not going. The member list is grouped by status once, lazily, and the
 * three counts taken from that grouping appear in the header labels. The sticky-header library
 * calls getHeaderId for each position and starts a new header whenever the id changes, so members
 * of one group need to sit next to each other in eventMembers. onBindHeaderViewHolder colours and
 * labels each header from the status at its position. Each row shows the photo, name, location,
 * user status and, optionally, the description.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.EventMember
import io.dravitra.u470584465854a929095.rest.models.EventStatus
import io.dravitra.u470584465854a929095.rest.models.UserStat
import io.dravitra.u470584465854a929095.utils.IconUtils

class EventMemberAdapter @JvmOverloads constructor(
    private val ctx: Context,
    private val eventMembers: List<EventMember>,
    private val showDescription: Boolean = true
) : RecyclerArrayAdapter<List<EventMember>, EventMemberAdapter.ViewHolder>(),
    StickyRecyclerHeadersAdapter<EventMemberAdapter.ViewHolder> {
    /**
     * One 42dp icon, built once per adapter, serves as the photo placeholder, the error image and
     * the image for users without a photo.
     */
    private val personIcon = IconUtils.getDarkPersonIcon(ctx).sizeDp(42)
    /**
     * The grouping is built when a count is first read, which is the first header bind, so later
     * changes to the backing list do not change the counts.
     */
    private val membersByStatus: Map<EventStatus, List<EventMember>> by lazy {

        eventMembers.groupBy { it.status }
    }
    /**
     * Sums the three statuses that share header id 1. For example, 2 CONFIRMED plus 1
     * WAITING_CONFIRMATION gives 3, and the header ends with "(3)".
     */
    private val totalGoing: Int by lazy {
        (membersByStatus[EventStatus.WANT_TO_PARTICIPATE]?.size ?: 0) +
            (membersByStatus[EventStatus.WAITING_CONFIRMATION]?.size ?: 0) +
            (membersByStatus[EventStatus.CONFIRMED]?.size ?: 0)
    }
    private val totalWaitingList: Int by lazy {
        membersByStatus[EventStatus.WAITING_FOR_FREE_SEAT]?.size ?: 0
    }
    /**
     * Sums the four statuses that share header id 3, so the not-going label counts members who
     * never answered as well as those who cancelled.
     */
    private val totalNotGoing: Int by lazy {
        (membersByStatus[EventStatus.NO_RESPONSE]?.size ?: 0) +
            (membersByStatus[EventStatus.NOT_AVAILABLE]?.size ?: 0) +
            (membersByStatus[EventStatus.HAS_CANCELLED]?.size ?: 0) +
            (membersByStatus[EventStatus.HAS_CANCELLED_AFTER_HAVING_CONFIRMED]?.size ?: 0)
    }

    override fun getItemCount(): Int {
        return eventMembers.size
    }

    override fun onCreateHeaderViewHolder(viewGroup: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_sticky_header_item_2, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: ViewHolder, position: Int) {
        val textView = viewHolder.itemView as TextView
        val status = eventMembers[position].status
        // These colour groups match the header ids from getHeaderId. The else branch is reached
        // for a null status.
        val colorId: Int = when (status) {
            EventStatus.CONFIRMED,
            EventStatus.WAITING_CONFIRMATION,
            EventStatus.WANT_TO_PARTICIPATE -> R.color.md_green_400
            EventStatus.WAITING_FOR_FREE_SEAT -> R.color.md_deep_orange_400
            EventStatus.NO_RESPONSE,
            EventStatus.NOT_AVAILABLE,
            EventStatus.HAS_CANCELLED,
            EventStatus.HAS_CANCELLED_AFTER_HAVING_CONFIRMED -> R.color.md_blue_grey_400
            else -> R.color.colorPrimary
        }
        textView.setBackgroundColor(ctx.resources.getColor(colorId))
        val capitalizedHeaderText = when (status) {
            EventStatus.CONFIRMED,
            EventStatus.WAITING_CONFIRMATION,
            EventStatus.WANT_TO_PARTICIPATE -> "${ctx.getString(R.string.going)} ($totalGoing)"
            EventStatus.WAITING_FOR_FREE_SEAT -> "${ctx.getString(R.string.waiting_list)} ($totalWaitingList)"
            EventStatus.NO_RESPONSE,
            EventStatus.NOT_AVAILABLE,
            EventStatus.HAS_CANCELLED,
            EventStatus.HAS_CANCELLED_AFTER_HAVING_CONFIRMED -> "${ctx.getString(R.string.not_going)} ($totalNotGoing)"
            else -> ctx.getString(R.string._unknown)
        }

        textView.text = capitalizedHeaderText
    }

    override fun getHeaderId(position: Int): Long {
        // Returns -1 when the library asks about a position outside the list.
        if (position == RecyclerView.NO_POSITION || position >= eventMembers.size || eventMembers.isEmpty()) {
            return -1
        }

        // A null status returns -1 through the elvis. The when has no else, so it must name every
        // EventStatus value, and a new enum constant needs a branch here before this compiles.
        return when (eventMembers[position].status
            ?: return -1) {
            EventStatus.WANT_TO_PARTICIPATE -> 1
            EventStatus.WAITING_CONFIRMATION -> 1
            EventStatus.CONFIRMED -> 1
            EventStatus.WAITING_FOR_FREE_SEAT -> 2
            EventStatus.NO_RESPONSE,
            EventStatus.NOT_AVAILABLE,
            EventStatus.HAS_CANCELLED,
            EventStatus.HAS_CANCELLED_AFTER_HAVING_CONFIRMED -> 3
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_event_member_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = eventMembers[position].user
        // Picasso shows the placeholder while loading and personIcon if the load fails.
        if (user?.displayedPhoto?.highURL != null) {
            Picasso.with(ctx)
                .load(user.displayedPhoto?.highURL)
                .fit()
                .centerCrop()
                .error(personIcon)
                .placeholder(personIcon)
                .into(holder.profilePhotoImageView)
        } else {
            // Cancels any pending load on this recycled view, so a photo requested for an earlier
            // row cannot arrive after the icon is set.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.setImageDrawable(personIcon)
        }
        // Both branches set text and visibility because holders are reused, and a row without a
        // location must not keep the previous row's value.
        if (user?.livingLocation != null) {
            holder.livingLocationTextView?.text = user.livingLocation?.completeCityAddress
            holder.livingLocationTextView?.visibility = View.VISIBLE
        } else {
            holder.livingLocationTextView?.text = null
            holder.livingLocationTextView?.visibility = View.GONE
        }
        // The header and the photo both call onClick on the user bound to this row, and they do
        // nothing when that user is null.
        holder.topHeaderLayout?.setOnClickListener { user?.onClick(ctx) }
        holder.profilePhotoImageView?.setOnClickListener { user?.onClick(ctx) }
        holder.fullNameTextView?.text = user?.displayedName
        // The result is null when the user, its userStat or its status is missing. In that case
        // the status view is hidden.
        val statusAndIcon = user?.userStat?.status?.getTextAndIcon(
            ctx,
            UserStat.Status.Size.MEDIUM
        )
        if (statusAndIcon != null) {
            val status = statusAndIcon.first
            val icon = statusAndIcon.second
            holder.statusTextView?.text = status
            holder.statusTextView?.setCompoundDrawablesRelative(icon, null, null, null)
            holder.statusTextView?.visibility = View.VISIBLE
        } else {
            holder.statusTextView?.visibility = View.GONE
        }
        // Description text is also cleared when hidden, so a recycled view does not keep old text.
        if (showDescription) {
            holder.descriptionTextView?.text = user?.presentation
            holder.descriptionTextView?.visibility = View.VISIBLE
        } else {
            holder.descriptionTextView?.text = null
            holder.descriptionTextView?.visibility = View.GONE
        }
    }

    /**
     * Looks up each view once per holder. The fields are nullable, and every use goes through ?.,
     * so a layout without one of these ids leaves that field null and its binding is skipped.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var profilePhotoImageView: RoundedImageView? = null
        var fullNameTextView: TextView? = null
        var statusTextView: TextView? = null
        var descriptionTextView: TextView? = null
        var livingLocationTextView: TextView? = null
        var topHeaderLayout: LinearLayout? = null

        init {
            topHeaderLayout = v.findViewById(R.id.top_header)
            profilePhotoImageView = v.findViewById(R.id.profile_photo)
            fullNameTextView = v.findViewById(R.id.full_name)
            statusTextView = v.findViewById(R.id.status)
            descriptionTextView = v.findViewById(R.id.description)
            livingLocationTextView = v.findViewById(R.id.living_location)
        }
    }
}
