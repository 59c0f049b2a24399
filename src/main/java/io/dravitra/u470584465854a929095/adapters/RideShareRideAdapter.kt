/*
 * Binds ride-share rides to recycled list rows that show the name, last update, distance and a
 * favorite star, and lets the user toggle that star. Each row keeps a ViewHolder in its view tag.
 * A star tap changes the ride in memory, sends it to the backend and then redraws the list. The
 * filter rebuilds the displayed list from originalRides, either every ride or only the favorites.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Transformation

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.getLocalDate
import io.dravitra.u470584465854a929095.extensions.getTimeAgo
import io.dravitra.u470584465854a929095.extensions.humanDateDay
import io.dravitra.u470584465854a929095.extensions.humanDateDayMonthYear
import io.dravitra.u470584465854a929095.extensions.humanDateHourMinuteSecond
import io.dravitra.u470584465854a929095.extensions.humanDateMonth
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.RideShareRide
import io.dravitra.u470584465854a929095.utils.IconUtils

class RideShareRideAdapter(private val ctx: Context, private val rides: MutableList<RideShareRide>) : ArrayAdapter<RideShareRide>(ctx, 0, rides), Filterable {
  /**
   * Source list for the filter. Nothing in this class fills it, so the owner must populate it
   * before filtering, or a filter pass leaves the rows empty.
   */
  val originalRides: MutableList<RideShareRide> = ArrayList<RideShareRide>()

  private val inflater: LayoutInflater = LayoutInflater.from(ctx)
  private val transformation: Transformation
  private val favoriteIcon: IconicsDrawable
  private val unFavoriteIcon: IconicsDrawable
  /**
   * Built lazily on the first favorite toggle, so rows that are only displayed never create it.
   */
  private val backend: Backend by lazy {
    Backend(ctx.applicationContext, AppPersistence(ctx).find())
  }
  private val placeholderName: String by lazy {
    ctx.getString(R.string.unnamed)
  }

  init {
    transformation = RoundedTransformationBuilder()
      .oval(false)
      .build()

    // Both star drawables are built once and shared by all rows; binding sets whichever one
    // matches the ride's favorite flag.
    favoriteIcon = IconUtils.getIcon(ctx, GoogleMaterial.Icon.gmd_stars, R.color.yellow).sizeDp(24)
    unFavoriteIcon = IconUtils.getDarkButtonIcon(ctx, GoogleMaterial.Icon.gmd_stars).sizeDp(24)
  }


  override fun getCount(): Int {
    return rides.size
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val holder: ViewHolder

    // A null convertView means a new row: inflate it and cache its child views in a ViewHolder on
    // the tag. A recycled row gets its holder back from the tag, so findViewById runs once per
    // row.
    val view = when (convertView) {
      null -> {
        val v = inflater.inflate(R.layout.list_rideshare_ride_item, parent, false)
        holder = ViewHolder()
        holder.relativeLayout = v.findViewById(R.id.relative_layout) as RelativeLayout
        holder.nameTextView = v.findViewById(R.id.name) as TextView
        holder.dayTextView = v.findViewById(R.id.day) as TextView
        holder.monthTextView = v.findViewById(R.id.month) as TextView
        holder.lastUpdateTextView = v.findViewById(R.id.last_update) as TextView
        holder.distanceTextView = v.findViewById(R.id.distance) as TextView
        holder.favoriteButton = v.findViewById(R.id.favorite) as ImageButton

        v.tag = holder
        v
      }
      else -> {
        holder = convertView.tag as ViewHolder
        convertView
      }
    }

    val ride = rides[position]

    holder.nameTextView?.apply {
      // A ride without a name shows the unnamed string in bold italic across its whole length.
      text = ride.name ?: SpannableString(placeholderName).apply {
        setSpan(StyleSpan(Typeface.BOLD_ITALIC), 0, placeholderName.length, 0)
      }
    }

    // Without a lastUpdate, the day and month fields get null text. Below, distance in meters
    // becomes km with one decimal: 12345 gives 12.3 km, and a null distance gives 0 km.
    val lastUpdate = ride.lastUpdate?.getLocalDate()
    holder.dayTextView?.text = lastUpdate?.humanDateDay()
    holder.monthTextView?.text = lastUpdate?.humanDateMonth()
    // distance is stored in meters
    holder.distanceTextView?.text = ride.distance?.let {
      "${String.format("%.1f", it.toFloat() / 1000)} km"
    } ?: "0 km"

    holder.lastUpdateTextView?.text = "${ctx.getString(R.string._the)} ${lastUpdate?.humanDateDayMonthYear()} ${ctx.getString(R.string.at)} ${lastUpdate?.humanDateHourMinuteSecond()} (${lastUpdate?.getTimeAgo(ctx)})"

    // Listeners are reset on every bind, so a recycled row never keeps the handler of the ride it
    // showed before. Each handler requests the opposite of the current flag.
    if (ride.favorite == true) {
      holder.favoriteButton?.setImageDrawable(favoriteIcon)
      holder.favoriteButton?.setOnClickListener { favoriteRide(ride, false) }
    } else {
      holder.favoriteButton?.setImageDrawable(unFavoriteIcon)
      holder.favoriteButton?.setOnClickListener { favoriteRide(ride, true) }
    }

    return view
  }

  /**
   * The flag is changed on the shared ride object before the request is sent. The whole list is
   * redrawn once subscribeAsync calls back, which swaps the star icon. rideId must be non-null, or
   * the !! throws.
   */
  private fun favoriteRide(ride: RideShareRide, favorite: Boolean) {
    ride.favorite = favorite
    subscribeAsync(backend.rideShareRide.put(ride.rideId!!, ride)) {
      notifyDataSetChanged()
    }
  }

  class ViewHolder {
    var relativeLayout: RelativeLayout? = null
    var nameTextView: TextView? = null
    var dayTextView: TextView? = null
    var monthTextView: TextView? = null
    var lastUpdateTextView: TextView? = null
    var distanceTextView: TextView? = null
    var favoriteButton: ImageButton? = null
  }

  private fun getRides(favorite: Boolean): List<RideShareRide> {
    return if (favorite) {
      originalRides.filter { it.favorite == true }
    } else {
      originalRides
    }
  }

  override fun getFilter(): Filter {
    return object : Filter() {
      override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = Filter.FilterResults()
        // The constraint is matched by equality with the two String constants. FILTER_FAVORITE
        // keeps only rides whose favorite is true; FILTER_LIST_ALL, null and any other value
        // return all of originalRides.
        val rides = when (constraint) {
          FILTER_FAVORITE -> {
            getRides(true)
          }
          FILTER_LIST_ALL -> {
            getRides(false)
          }
          else -> {
            getRides(false)
          }
        }

        results.count = rides.size
        results.values = rides
        return results
      }

      override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // The displayed rides list is emptied and refilled in place, because getCount and getView
        // read this same list.
        rides.clear()
        rides.addAll(results?.values as List<RideShareRide>)
        notifyDataSetChanged()
      }
    }
  }


  companion object {
    const val FILTER_FAVORITE = "filterFavorite"
    const val FILTER_LIST_ALL = "filterListAll"
  }
}
