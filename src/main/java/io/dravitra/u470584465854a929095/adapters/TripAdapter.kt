/*
 * Binds a list of trips to RecyclerView rows inflated from list_trip_item. The adapter builds its
 * two icon drawables once and hands them to every row. onCreateViewHolder inflates a row, and
 * ViewHolder looks up its child views once. onBindViewHolder then fills those views for one trip:
 * the owner photo through Picasso, the text fields, the status colour, the dates, and the start
 * and end city names, which arrive asynchronously. A click on the header, body or footer opens the
 * trip, and a click on the photo opens its owner.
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

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.humanDayOfWeekDayMonthYear
import io.dravitra.u470584465854a929095.extensions.getCityAndCountryObservable
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.Trip
import io.dravitra.u470584465854a929095.utils.IconUtils

/**
 * Items are read straight from trips by position, and the adapter keeps no copy, so its count and
 * contents follow that list.
 */
class TripAdapter(private val context: Context, private val trips: List<Trip>) : RecyclerView.Adapter<TripAdapter.ViewHolder>() {
    private val personIcon: IconicsDrawable
    private val locationSeparatorIcon: IconicsDrawable

    init {
        // Built once per adapter and reused by every bind as the photo's placeholder, error image
        // and fallback, instead of creating a drawable per row.
        this.personIcon = IconUtils.getDarkPersonIcon(context).sizeDp(32)
        this.locationSeparatorIcon = IconUtils.getIcon(context, FontAwesome.Icon.faw_arrow_right, R.color.colorSixth).sizeDp(24)
        // Stable ids let RecyclerView match rows across data changes by getItemId rather than by
        // position.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val id = trips[position].id
        // A trip without an id maps to -1, while an id of 42 gives 42L.
        return id?.toLong() ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_trip_item, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reassigns the shared separator icon on every bind.
        loadIcons(holder)
        val aTrip = trips[position]
        if (aTrip.owner?.displayedPhoto?.highURL != null) {
            Picasso.with(context).load(aTrip.owner?.displayedPhoto?.highURL).fit().centerCrop().error(personIcon).placeholder(personIcon).into(holder.topPhotoImageView)
        } else {
            // Cancelling any pending Picasso load on this recycled view stops an earlier trip's
            // photo from arriving later and replacing the person icon.
            Picasso.with(context).cancelRequest(holder.topPhotoImageView)
            holder.topPhotoImageView.setImageDrawable(personIcon)
        }
        // The photo opens the owner, and if the trip has no owner the click does nothing.
        holder.topPhotoImageView.setOnClickListener { aTrip.owner?.onClick(context) }
        holder.topNameTextView.text = aTrip.name
        holder.topDescriptionTextView.text = aTrip.description

        val tripStatusTextView = holder.tripStatusTextView
        // Status text and colour both come from the trip itself, using the status view's own
        // context.
        tripStatusTextView.text = aTrip.getTripStatusStr(tripStatusTextView.context)
        tripStatusTextView.setTextColor(aTrip.getTripStatusTextColor(tripStatusTextView.context))

        // The city name arrives asynchronously. The field is cleared first, and a result is only
        // written if the holder still shows the same trip.
        holder.startLocationTextView.text = null
        // The tag holds the Trip instance and the callback compares by reference. A late result is
        // therefore dropped even when the holder is rebound to an equal but different Trip object.
        // If getCityAndCountryObservable returns null, nothing is subscribed and the field stays
        // empty.
        holder.startLocationTextView.tag = aTrip
        aTrip.startLocation.getCityAndCountryObservable(context)?.subscribeAsync { city -> if (holder.startLocationTextView.tag === aTrip) holder.startLocationTextView.text = city }
        // A missing date sets the text to null, which clears any date left over from the row's
        // previous trip.
        holder.startDateTextView.text = if (aTrip.startDate != null) aTrip.startDate?.humanDayOfWeekDayMonthYear() else null

        holder.endLocationTextView.text = null
        holder.endLocationTextView.tag = aTrip
        aTrip.endLocation.getCityAndCountryObservable(context)?.subscribeAsync { city -> if (holder.endLocationTextView.tag === aTrip) holder.endLocationTextView.text = city }
        holder.endDateTextView.text = if (aTrip.endDate != null) aTrip.endDate?.humanDayOfWeekDayMonthYear() else null

        // Joins the _in string, a space, the start-to-end difference, a comma and a space, then
        // the step count, so the text reads as "<_in> <difference>, <steps>".
        holder.bottomTextLeftTextView.text = context.getString(R.string._in) + " " + aTrip.getDaysAndHoursDifferenceBetweenStartAndEndDate(context) + ", " + aTrip.getNumberOfStepsStr(context)
        holder.bottomTextRightTextView.text = aTrip.getNumberOfContributorsStr(context)

        // One listener is shared by the three regions, so the header, body and footer all open the
        // same trip, while the photo keeps its own owner listener.
        val onClickListener = View.OnClickListener {
            aTrip.onClick(context)
        }
        holder.topHeaderRelativeLayout.setOnClickListener(onClickListener)
        holder.bodyLinearLayout.setOnClickListener(onClickListener)
        holder.footerRelativeLayout.setOnClickListener(onClickListener)
    }

    override fun getItemCount(): Int {
        return trips.size
    }

    private fun loadIcons(holder: ViewHolder) {
        // Every row receives the same drawable instance that was created in init.
        holder.locationSeparatorImageView.setImageDrawable(locationSeparatorIcon)
    }

    /**
     * Looks up each child view once, when the row is inflated, so later binds avoid repeated
     * findViewById calls. Each cast throws if the layout has a different view type at that id.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var topHeaderRelativeLayout: RelativeLayout
        var bodyLinearLayout: LinearLayout
        var footerRelativeLayout: RelativeLayout
        var topPhotoImageView: RoundedImageView
        var topNameTextView: TextView
        var topDescriptionTextView: TextView
        var locationSeparatorImageView: ImageView
        var startLocationTextView: TextView
        var startDateTextView: TextView
        var endLocationTextView: TextView
        var endDateTextView: TextView
        var tripStatusTextView: TextView
        var bottomTextLeftTextView: TextView
        var bottomTextRightTextView: TextView

        init {
            this.topHeaderRelativeLayout = v.findViewById(R.id.top_header) as RelativeLayout
            this.bodyLinearLayout = v.findViewById(R.id.body) as LinearLayout
            this.footerRelativeLayout = v.findViewById(R.id.footer) as RelativeLayout
            this.topPhotoImageView = v.findViewById(R.id.top_photo) as RoundedImageView
            this.topNameTextView = v.findViewById(R.id.top_name) as TextView
            this.topDescriptionTextView = v.findViewById(R.id.top_description) as TextView
            this.locationSeparatorImageView = v.findViewById(R.id.locations_image_separator) as ImageView
            this.startLocationTextView = v.findViewById(R.id.start_location) as TextView
            this.startDateTextView = v.findViewById(R.id.start_date) as TextView
            this.endLocationTextView = v.findViewById(R.id.end_location) as TextView
            this.endDateTextView = v.findViewById(R.id.end_date) as TextView
            this.tripStatusTextView = v.findViewById(R.id.trip_status) as TextView
            this.bottomTextLeftTextView = v.findViewById(R.id.bottom_text_left) as TextView
            this.bottomTextRightTextView = v.findViewById(R.id.bottom_text_right) as TextView
        }
    }
}
