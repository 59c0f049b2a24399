/*
 * Shows a list of trip steps in a RecyclerView, with a sticky date header above each row. Each row
 * shows the owner's photo, the step's action text and description, and a body for the step's
 * parent base. The body branches on whether that parent is a Ride or an Event and loads a map
 * image with Picasso. For a Ride, city and country names arrive asynchronously and are filtered by
 * a tag on the holder. Header and item rows share one ViewHolder type and are built from separate
 * layouts.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.humanDateHourMinute
import io.dravitra.u470584465854a929095.extensions.humanDayOfWeekDayMonthYear
import io.dravitra.u470584465854a929095.extensions.getCityAndCountryObservable
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.TripStep
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TimeConverter

class TripStepAdapter(private val context: Context, private val tripSteps: List<TripStep>) :
        RecyclerArrayAdapter<List<TripStep>, TripStepAdapter.ViewHolder>(), StickyRecyclerHeadersAdapter<TripStepAdapter.ViewHolder> {
    /**
     * Used for both the item layout and the sticky header layout. Every lookup is a nullable cast,
     * so a view missing from the inflated layout leaves its field null, and binding code reaches
     * it only through safe calls.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var topHeaderRelativeLayout: RelativeLayout? = null
        var topPhotoImageView: RoundedImageView? = null
        var topNameTextView: TextView? = null
        var topDescriptionTextView: TextView? = null

        var locationSeparatorImageView: ImageView? = null
        var startLocationTextView: TextView? = null
        var startDateTextView: TextView? = null
        var endLocationTextView: TextView? = null
        var endDateTextView: TextView? = null

        var bodyLinearLayout: LinearLayout? = null
        var bodyTopTitleTextView: TextView? = null
        var bodyImageView: ImageView? = null
        var bodyImageTextView: TextView? = null

        var startAndEndLocationLinearLayout: LinearLayout? = null

        init {
            topHeaderRelativeLayout = v.findViewById(R.id.top_header) as RelativeLayout?
            topPhotoImageView = v.findViewById(R.id.top_photo) as RoundedImageView?
            topNameTextView = v.findViewById(R.id.top_name) as TextView?
            topDescriptionTextView = v.findViewById(R.id.top_description) as TextView?

            locationSeparatorImageView = v.findViewById(R.id.locations_image_separator) as ImageView?
            startLocationTextView = v.findViewById(R.id.start_location) as TextView?
            startDateTextView = v.findViewById(R.id.start_date) as TextView?
            endLocationTextView = v.findViewById(R.id.end_location) as TextView?
            endDateTextView = v.findViewById(R.id.end_date) as TextView?

            bodyLinearLayout = v.findViewById(R.id.body) as LinearLayout?
            bodyTopTitleTextView = v.findViewById(R.id.body_top_title) as TextView?
            bodyImageView = v.findViewById(R.id.body_image) as ImageView?
            bodyImageTextView = v.findViewById(R.id.body_image_text) as TextView?

            startAndEndLocationLinearLayout = v.findViewById(R.id.start_and_end_location_linear_layout) as LinearLayout?
        }
    }

    /**
     * Built once per adapter and reused by every row, both as the owner photo's placeholder and as
     * its error image.
     */
    private val personIcon: IconicsDrawable = IconUtils.getDarkPersonIcon(context).sizeDp(32)
    private val locationSeparatorIcon: IconicsDrawable = IconUtils.getIcon(context, FontAwesome.Icon.faw_arrow_right, R.color.colorSixth).sizeDp(24)

    init {
        // With stable ids, RecyclerView asks getItemId for each position, so each step's id
        // becomes its item key.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_trip_step_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemId(position: Int): Long {
        // A step with a null id gets the key -1.
        return tripSteps[position].id?.toLong() ?: -1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Runs on every bind, so every row shows the arrow separator.
        loadIcons(holder)

        val ts = tripSteps[position]
        // top

        if (ts.owner?.displayedPhoto?.highURL != null) {
            Picasso.with(context)
                    .load(ts.owner?.displayedPhoto?.highURL)
                    .fit().centerCrop()
                    .error(personIcon).placeholder(personIcon)
                    .into(holder.topPhotoImageView)
        } else {
            // A recycled holder may still have a Picasso load pending from an earlier binding.
            // Cancelling it stops that older photo from later replacing the person icon set below.
            Picasso.with(context).cancelRequest(holder.topPhotoImageView)
            holder.topPhotoImageView?.setImageDrawable(personIcon)
        }

        // Set on every bind so the click always goes to the owner of the step now shown.
        holder.topPhotoImageView?.setOnClickListener { ts.owner?.onClick(context) }

        holder.topNameTextView?.text = ts.getActionStr(context)
        holder.topDescriptionTextView?.text = ts.description

        // body
        val parentBase = ts.parentBase
        // When there is no parent base, the header click listener is cleared and binding stops
        // here, so the body views and body click listener keep whatever an earlier recycled
        // binding set.
        if (parentBase == null) {
            holder.bodyLinearLayout?.visibility = View.GONE
            holder.topHeaderRelativeLayout?.setOnClickListener(null)
            return
        } else {
            holder.bodyLinearLayout?.visibility = View.VISIBLE
        }

        holder.bodyTopTitleTextView?.text = parentBase.displayedName
        holder.startDateTextView?.text = "${context.getString(R.string.___from)} ${if (ts.startDate != null) ts.startDate?.humanDateHourMinute() else null}"
        holder.endDateTextView?.text = "${context.getString(R.string._at)} ${if (ts.endDate != null) ts.endDate?.humanDateHourMinute() else null}"

        // Only Ride and Event parents fill the body image and text. Any other type skips both
        // loaders.
        when (parentBase) {
            is Ride -> load(holder, parentBase)
            is Event -> load(holder, parentBase)
        }

        // The header and the body share one listener, so both open the same parent base.
        val listener = View.OnClickListener { parentBase.onClick(context) }

        holder.topHeaderRelativeLayout?.setOnClickListener(listener)
        holder.bodyLinearLayout?.setOnClickListener(listener)
    }

    private fun load(holder: ViewHolder, ride: Ride) {
        loadBodyImage(ride.staticMapsURL, holder.bodyImageView)
        holder.startAndEndLocationLinearLayout?.visibility = View.VISIBLE

        // The location text arrives asynchronously; the ride is kept as a tag so a result is only
        // shown while the holder is still bound to the same ride.
        holder.startLocationTextView?.tag = ride
        // Clearing both texts first keeps a recycled row from showing the previous ride's places
        // while the new lookups run.
        holder.startLocationTextView?.text = null
        holder.endLocationTextView?.text = null
        ride.startLocation.getCityAndCountryObservable(context)?.subscribeAsync {
            if (holder.startLocationTextView?.tag === ride) holder.startLocationTextView?.text = it
        }
        ride.endLocation.getCityAndCountryObservable(context)?.subscribeAsync {
            // Only the start view carries the tag, so the end result is also checked against that
            // view's tag.
            if (holder.startLocationTextView?.tag === ride) holder.endLocationTextView?.text = it
        }
        // Distance is divided by 1000 and shown with one decimal. For example, a total distance of
        // 12345 gives "12.3 km - " followed by the converted ride time. The decimal separator
        // follows the default locale.
        holder.bodyImageTextView?.text = String.format("%.1f km - %s", ride.totalDistance.toFloat() / 1000, TimeConverter.getHoursMinutes(ride.estimatedRideTime.toInt()))
    }

    private fun load(holder: ViewHolder, event: Event) {
        loadBodyImage(event.staticMapsURL, holder.bodyImageView)
        // Events have no start and end places, so the whole place row is hidden. This also hides
        // any places left visible by an earlier Ride binding.
        holder.startAndEndLocationLinearLayout?.visibility = View.GONE
        holder.bodyImageTextView?.text = event.location?.completeAddress
    }

    private fun loadBodyImage(url: String?, bodyImageView: ImageView?) {
        // Returns early when the layout has no body image view, so no Picasso request starts
        // without a target.
        if (bodyImageView == null) {
            return
        }
        Picasso.with(context)
                .load(url)
                .fit().centerCrop()
                .error(context.resources.getDrawable(R.drawable.placeholder))
                .placeholder(context.resources.getDrawable(R.drawable.placeholder))
                .into(bodyImageView)
    }

    private fun loadIcons(holder: ViewHolder) {
        holder.locationSeparatorImageView?.setImageDrawable(locationSeparatorIcon)
    }

    override fun getItemCount() = tripSteps.size

    override fun onCreateHeaderViewHolder(viewGroup: ViewGroup): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_sticky_header_item, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindHeaderViewHolder(holder: ViewHolder, position: Int) {
        // The header layout's root must itself be a TextView, or this cast throws.
        val view = holder.itemView as TextView
        // getOrNull keeps an out-of-range position from throwing.
        view.text = "${tripSteps.getOrNull(position)?.startDate?.humanDayOfWeekDayMonthYear()} ${context.getString(R.string.at)} ${tripSteps.getOrNull(position)?.startDate?.humanDateHourMinute()}"
    }

    /**
     * Each position returns its own id, so no two rows share a header and every step gets its own
     * date header.
     */
    override fun getHeaderId(position: Int): Long {
        return position.toLong()
    }
}
