/*
 * Shows group members in a RecyclerView list with sticky section headers that split the rows by
 * membership status. The member list is grouped by status once, on first use. The per-status
 * counts come from that grouping and appear in the header text, while getHeaderId maps each row's
 * status to a section id. Each row shows the member's photo, name, optional city, user status and
 * description. Fields that may be absent are hidden instead of left blank.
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
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.GroupMember
import io.dravitra.u470584465854a929095.rest.models.GroupStatus
import io.dravitra.u470584465854a929095.rest.models.UserStat
import io.dravitra.u470584465854a929095.utils.IconUtils

class GroupMemberAdapter @JvmOverloads constructor(private val ctx: Context,
                                                   private val groupMembers: List<GroupMember>,
                                                   private val showDescription:Boolean = true)
: RecyclerArrayAdapter<List<GroupMember>, GroupMemberAdapter.ViewHolder>(), StickyRecyclerHeadersAdapter<GroupMemberAdapter.ViewHolder> {

    /**
     * Built once per adapter and reused for every row, both as the Picasso placeholder and error
     * image and as the fallback when a user has no photo.
     */
    private val personIcon: IconicsDrawable = IconUtils.getDarkPersonIcon(ctx).sizeDp(42)

    /**
     * Computed on the first header bind and cached, so the header counts reflect groupMembers as
     * it was at that moment.
     */
    private val membersByStatus: Map<GroupStatus, List<GroupMember>> by lazy {
        groupMembers.groupBy { it.status }
    }

    private val totalMembers: Int by lazy {
        membersByStatus[GroupStatus.MEMBER]?.size ?: 0
    }

    private val totalWaitingApproval: Int by lazy {
        membersByStatus[GroupStatus.WAITING_FOR_APPROVAL]?.size
                ?: 0
    }

    override fun getItemCount(): Int {
        return groupMembers.size
    }

    override fun onCreateHeaderViewHolder(viewGroup: ViewGroup): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_sticky_header_item_2, viewGroup, false)
        return ViewHolder(v)
    }

    /**
     * The header takes its colour and label from the status of the first row it covers, so
     * position indexes groupMembers directly.
     */
    override fun onBindHeaderViewHolder(viewHolder: GroupMemberAdapter.ViewHolder, position: Int) {
        (viewHolder.itemView as TextView).run {
            val groupStatus = groupMembers[position].status
            setBackgroundColor(ctx.resources.getColor(when (groupStatus) {
                GroupStatus.MEMBER -> R.color.md_blue_grey_400
                GroupStatus.WAITING_FOR_APPROVAL -> R.color.md_deep_orange_400
                else -> R.color.colorPrimary
            }))

            text = when (groupStatus) {
                // For example, three MEMBER rows produce the members string followed by " (3)".
                GroupStatus.MEMBER -> ctx.getString(R.string._members) + " ($totalMembers)"
                GroupStatus.WAITING_FOR_APPROVAL -> ctx.getString(R.string.waiting_approval) + " ($totalWaitingApproval)"
                else -> ctx.getString(R.string._unknown)
            }
        }
    }

    // One sticky header per member status; unknown statuses get no header
    override fun getHeaderId(position: Int): Long {
        // An invalid position or an empty list yields NO_POSITION, which means no header for that
        // row.
        return if (position == RecyclerView.NO_POSITION || position >= groupMembers.size || groupMembers.isEmpty()) {
            RecyclerView.NO_POSITION.toLong()
        } else when (groupMembers[position].status) {
            GroupStatus.MEMBER -> 1
            GroupStatus.WAITING_FOR_APPROVAL -> 2
            else -> RecyclerView.NO_POSITION.toLong()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_group_member_item, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = groupMembers[position].user

        // Rows with a high-resolution photo URL load it cropped to the view.
        if (user?.displayedPhoto?.highURL != null) Picasso.with(ctx).load(user.displayedPhoto?.highURL)
                .fit().centerCrop().error(personIcon).placeholder(personIcon).into(holder.profilePhotoImageView)
        else {
            // Cancelling matters because a recycled holder may still have a load running for an
            // earlier user, which would otherwise overwrite the fallback icon.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.setImageDrawable(personIcon)
        }

        if (user?.livingLocation != null) {
            holder.livingLocationTextView?.text = user.livingLocation?.completeCityAddress
            holder.livingLocationTextView?.visibility = View.VISIBLE
        } else {
            holder.livingLocationTextView?.text = null
            holder.livingLocationTextView?.visibility = View.GONE
        }

        // The header area and the photo both open the user through the same handler, and nothing
        // happens when the row has no user.
        holder.topHeaderLayout?.setOnClickListener { user?.onClick(ctx) }
        holder.profilePhotoImageView?.setOnClickListener { user?.onClick(ctx) }

        holder.fullNameTextView?.text = user?.displayedName

        if (user?.userStat?.status != null) {
            // The status was checked for null just above, so the forced unwrap relies on userStat
            // not changing between the check and this read.
            val (textStatus, iconDrawable) = user.userStat?.status!!.getTextAndIcon(ctx, UserStat.Status.Size.MEDIUM)
            holder.statusTextView?.text = textStatus
            holder.statusTextView?.setCompoundDrawablesRelative(iconDrawable, null, null, null)
            holder.statusTextView?.visibility = View.VISIBLE
        } else holder.statusTextView?.visibility = View.GONE

        // When descriptions are turned off, the text is cleared as well as hidden, so a recycled
        // view keeps no stale content.
        if (showDescription) {
            holder.descriptionTextView?.text = user?.presentation
            holder.descriptionTextView?.visibility = View.VISIBLE
        } else {
            holder.descriptionTextView?.text = null
            holder.descriptionTextView?.visibility = View.GONE
        }
    }

    /**
     * Each lookup returns null when the inflated layout lacks that id. The header holder is built
     * from the header layout and uses only itemView, so its fields may be null.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var profilePhotoImageView: RoundedImageView? = v.findViewById(R.id.profile_photo) as RoundedImageView?
        var fullNameTextView: TextView? = v.findViewById(R.id.full_name) as TextView?
        var livingLocationTextView: TextView? = v.findViewById(R.id.living_location) as TextView?
        var statusTextView: TextView? = v.findViewById(R.id.status) as TextView?
        var descriptionTextView: TextView? = v.findViewById(R.id.description) as TextView?
        var topHeaderLayout: LinearLayout? = v.findViewById(R.id.top_header) as LinearLayout?

    }
}
