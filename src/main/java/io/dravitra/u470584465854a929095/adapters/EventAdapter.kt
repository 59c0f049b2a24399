/*
 * Turns a list of events into RecyclerView rows and groups them under sticky headers, one per
 * calendar day of each event's start date. The init block builds the row icons once, and every
 * bound row shares them. onBindViewHolder fills a row from the event at its position: owner photo,
 * cancelled styling, type label and colour, member count, start time, location, distance, and
 * click handlers that open a map dialog or the event screen. getHeaderId and
 * onBindHeaderViewHolder both read the start date of the event at a position. getHeaderId also
 * reuses one shared Calendar field for every call.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.utils.DateParser
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TextViewUtils

import java.io.Serializable
import java.util.Calendar

/**
 * Rows and headers are read from events by index. When highlightText is null or empty,
 * setHighlightText does nothing, so no row text is highlighted.
 */
class EventAdapter @JvmOverloads constructor(private val context: Context, private val events: List<Event>, private val highlightText: String? = null) : RecyclerArrayAdapter<List<Event>, EventAdapter.ViewHolder>(), StickyRecyclerHeadersAdapter<EventAdapter.ViewHolder> {


    /**
     * getHeaderId overwrites this Calendar on every call instead of allocating a new one, so its
     * state only holds the last queried start date.
     */
    private val cal: Calendar


    /**
     * These drawables are created once and attached to every bound row rather than built per bind.
     */
    private val personIcon: IconicsDrawable
    private val startTimeIcon: IconicsDrawable
    private val totalMembersIcon: IconicsDrawable

    private val startLocationIcon: IconicsDrawable

    init {
        this.cal = Calendar.getInstance()

        // personIcon serves as the Picasso placeholder and error image, and as the fallback when
        // the owner has no photo URL.
        personIcon = IconUtils.getDarkPersonIcon(context).sizeDp(32)
        startTimeIcon = IconUtils.getDarkButtonIcon(context, GoogleMaterial.Icon.gmd_access_time).sizeDp(18)
        totalMembersIcon = IconUtils.getDarkButtonIcon(context, GoogleMaterial.Icon.gmd_people).sizeDp(18)

        startLocationIcon = IconUtils.getDarkButtonIcon(context, GoogleMaterial.Icon.gmd_place).sizeDp(18)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_event_item, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: EventAdapter.ViewHolder, position: Int) {

        // The icons are reattached on every bind, so a recycled holder always shows the same three
        // button icons.
        loadIcons(holder)

        val event = events[position]

        // Without a URL, any pending Picasso load for this recycled view is cancelled first, so a
        // late photo from the row it showed before cannot overwrite the fallback icon.
        if (event.owner?.displayedPhoto?.highURL != null) {
            Picasso.with(context).load(event.owner?.displayedPhoto?.highURL).fit().centerCrop().error(personIcon).placeholder(personIcon).into(holder.topPhotoImageView)
        } else {
            Picasso.with(context).cancelRequest(holder.topPhotoImageView)
            holder.topPhotoImageView?.setImageDrawable(personIcon)
        }

        // The indicator is fully opaque for events the user is a member of and uses the 65%
        // opacity drawable otherwise.
        if (event.isMember) {
            holder.memberIndicatorImageView?.setBackgroundDrawable(context.resources.getDrawable(R.drawable.primary_right_corners))
        } else {
            holder.memberIndicatorImageView?.setBackgroundDrawable(context.resources.getDrawable(R.drawable.primary_opacity_65_right_corners))
        }
        holder.topPhotoImageView?.setOnClickListener { event.owner?.onClick(context) }
        // A cancelled event is shown as the cancelled word, a space, then the name. For a 9-letter
        // word and a 3-letter name, bold covers 0 to 9 and strikethrough covers 10 to 13. The +1
        // skips the space.
        if (event.isCancelled) {

            val cancelledStr = context.getString(R.string.cancelled)
            val name = String.format("%s %s", cancelledStr, event.getName())
            val s = SpannableString(name)


            s.setSpan(StyleSpan(Typeface.BOLD), 0, cancelledStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.setSpan(StrikethroughSpan(), cancelledStr.length + 1, cancelledStr.length + 1 + (event.getName()?.length ?: 0), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.topNameTextView?.text = s

        } else
            holder.topNameTextView?.text = event.getName()

        // Highlighting runs after the text is set, so it works on the final text of the view.
        setHighlightText(holder.topNameTextView)


        // Index 0 holds the type label string and index 1 holds a colour resource id. Both are
        // cast, so the returned array must keep that order and those types.
        val resValues = event.getEventTypeStrWithColor(context)
        holder.topEventTypeTextView?.text = resValues[0] as String

        holder.topEventTypeTextView?.setBackgroundColor(context.resources.getColor(resValues[1] as Int))

        holder.topDescriptionTextView?.text = event.getDescription()

        setHighlightText(holder.topDescriptionTextView)

        // This shows joined members over seats, for example "3/10".
        holder.totalMembersButton?.text = String.format("%d/%d", event.getTotalMembers(), event.getMaxSeats())
        holder.startTimeButton?.text = DateParser.humanDateHourMinute(DateParser.getLocalDate(event.getStartDate()))
        // The check uses getCompleteAddress, but the button shows getCompleteCityAddress. When the
        // address is missing the text is cleared, so a recycled row keeps no stale location.
        if (event.getLocation()?.getCompleteAddress() != null) {
            holder.startLocationButton?.text = event.location?.getCompleteCityAddress()
            setHighlightText(holder.startLocationButton)
        } else {
            holder.startLocationButton?.setText(null)
        }
        // 1000 m or more shows kilometres with one decimal, so 2500 becomes "2.5 km". 1 to 999
        // shows whole metres, so 350 becomes "350 m". Null, zero or negative hides the button and
        // clears its text.
        val distanceMeters = event.getDistanceInMeters()
        if (distanceMeters != null && distanceMeters >= 1000) {
            holder.distanceButton?.text = context.getString(R.string.at) + " " + String.format("%.1f km", distanceMeters / 1000.0)
            holder.distanceButton?.setVisibility(View.VISIBLE)
        } else if ((1..999).contains(event.getDistanceInMeters())) {
            holder.distanceButton?.text = context.getString(R.string.at) + " " + String.format("%d m", event.getDistanceInMeters())
            holder.distanceButton?.setVisibility(View.VISIBLE)
        } else {
            holder.distanceButton?.setText(null)
            holder.distanceButton?.setVisibility(View.GONE)
        }

        // Both the location and distance buttons open the same map dialog. The cast requires the
        // adapter's context to be a FragmentActivity.
        holder.startLocationButton?.setOnClickListener {
            val dialogFragment = MapDialogFragment.newInstance(event.location as BaseLocation?)
            dialogFragment.show((context as FragmentActivity).supportFragmentManager, "dialog")
        }

        holder.totalMembersButton?.setOnClickListener {
            val i = Intent(context, EventActivity::class.java)
            // idStr is parsed with toLong, which throws NumberFormatException for non-numeric
            // text. The page extra makes EventActivity open its members page.
            i.putExtra("id", event.idStr?.toLong() as Serializable?)
            i.putExtra("page", EventActivity.PAGE_MEMBERS)
            context.startActivity(i)
        }


        holder.distanceButton?.setOnClickListener {
            val dialogFragment = MapDialogFragment.newInstance(event.location as BaseLocation?)
            dialogFragment.show((context as FragmentActivity).supportFragmentManager, "dialog")
        }

        // The row background, start time, name and description all run the event's own click
        // handling.
        holder.relativeLayout?.setOnClickListener { event.onClick(context) }

        holder.startTimeButton?.setOnClickListener { event.onClick(context) }
        holder.topNameTextView?.setOnClickListener { event.onClick(context) }
        holder.topDescriptionTextView?.setOnClickListener { event.onClick(context) }

    }

    private fun loadIcons(holder: EventAdapter.ViewHolder) {
        holder.startTimeButton?.setCompoundDrawables(startTimeIcon, null, null, null)
        holder.startLocationButton?.setCompoundDrawables(startLocationIcon, null, null, null)
        holder.totalMembersButton?.setCompoundDrawables(totalMembersIcon, null, null, null)
    }

    /**
     * -1, or any position past the end, returns -1L.
     */
    override fun getHeaderId(position: Int): Long {
        if (position == -1 || position >= events.size) {
            return -1L

        } else {
            // Calendar.MONTH is zero-based. Day 5 of month index 2 in year Y gives the digits 0502
            // followed by Y, parsed as a Long. Leading zeros vanish in the Long, but the
            // fixed-width day and month keep each day distinct.
            cal.time = events[position].getStartDate()

            // one header per calendar day: fixed-width day and month keep the id unique
            return String.format("%02d%02d%d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR)).toLong()
        }

    }

    /**
     * The header reuses ViewHolder through an anonymous subclass, which is why ViewHolder is open.
     */
    override fun onCreateHeaderViewHolder(viewGroup: ViewGroup): EventAdapter.ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_sticky_header_item, viewGroup, false)

        return object : EventAdapter.ViewHolder(v) {}
    }

    /**
     * The header layout's root view must be a TextView, because itemView is cast directly to set
     * the day label.
     */
    override fun onBindHeaderViewHolder(viewHolder: EventAdapter.ViewHolder, position: Int) {
        (viewHolder.itemView as TextView).text = DateParser.humanDayOfWeekDayMonthYear(events[position].getStartDate())
    }


    override fun getItemCount(): Int {
        return events.size
    }

    /**
     * Highlighting is skipped when the text is null or empty, or when the view is missing from the
     * layout.
     */
    private fun setHighlightText(textView: TextView?) {
        if (highlightText != null && highlightText.length > 0 && textView != null) {
            TextViewUtils.highlightText(textView, highlightText)

        }
    }

    /**
     * Every field is nullable, and each use in the adapter goes through ?., so a layout without
     * one of these ids binds without crashing.
     */
    open class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var relativeLayout: RelativeLayout?
        var topPhotoImageView: RoundedImageView?
        var topNameTextView: TextView?
        var topEventTypeTextView: TextView?
        var topDescriptionTextView: TextView?
        var totalMembersButton: Button?
        var distanceButton: Button?
        var startTimeButton: Button?
        var startLocationButton: Button?
        var memberIndicatorImageView: ImageView?

        init {
            // The views are looked up once per holder, so each later bind only sets values on the
            // cached references.
            relativeLayout = v.findViewById(R.id.relative_layout) as RelativeLayout?
            topPhotoImageView = v.findViewById(R.id.top_photo) as RoundedImageView?
            topEventTypeTextView = v.findViewById(R.id.top_event_type) as TextView?
            topNameTextView = v.findViewById(R.id.top_name) as TextView?
            topDescriptionTextView = v.findViewById(R.id.top_description) as TextView?
            totalMembersButton = v.findViewById(R.id.total_members) as Button?
            distanceButton = v.findViewById(R.id.distance) as Button?
            startTimeButton = v.findViewById(R.id.start_time) as Button?
            startLocationButton = v.findViewById(R.id.start_location) as Button?
            memberIndicatorImageView = v.findViewById(R.id.member_indicator) as ImageView?
        }
    }
}
