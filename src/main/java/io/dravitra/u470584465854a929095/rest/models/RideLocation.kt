/*
 * Models one point of a ride route: coordinates from BaseLocation, plus an optional position,
 * altitude, type and note. The type decides how the point is shown. getRideLocationTypeStr picks a
 * localized label, and getIcon picks a Material icon and colour. getSimpleMarkerOptions turns the
 * label, the note and a type-based stacking order into a Google Maps marker, and getMarkerOptions
 * adds the icon to it as a bitmap. The fields are mutable so that merge can update an existing
 * instance in place.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.support.annotation.ColorRes
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.getMarkerBitmap
import io.dravitra.u470584465854a929095.extensions.toLatLng
import io.dravitra.u470584465854a929095.utils.IconUtils
import java.io.Serializable

data class RideLocation(var position: Int?,
                        override var latitude: Double,
                        override var longitude: Double,
                        val altitude: Double?,
                        var locationType: RideLocationType? = null,
                        var note: String? = null) : BaseLocation, Serializable, Cloneable {


    /**
     * Object.clone makes a shallow field copy. Because the class implements Cloneable, the
     * declared exception is not raised here.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Copies only position, type and note from newData, so latitude, longitude and altitude stay
     * as they were. It changes this object and returns it, which allows chaining; a null in
     * newData overwrites a value that was set.
     */
    fun merge(newData: RideLocation): RideLocation {
        this.position = newData.position
        this.locationType = newData.locationType
        this.note = newData.note
        return this
    }

    /**
     * A null locationType falls to the else branch and gives the generic waypoint label.
     */
    fun getRideLocationTypeStr(context: Context): String = when (this.locationType) {
        RideLocationType.START -> context.getString(R.string._start)
        RideLocationType.FINISH -> context.getString(R.string._end)
        RideLocationType.VISIBLE_POINT -> context.getString(R.string.visible_waypoint)
        RideLocationType.HAVE_A_BREAK -> context.getString(R.string.have_a_break)
        RideLocationType.TAKE_THE_MEAL -> context.getString(R.string.take_the_meal)
        RideLocationType.WAITING_POINT -> context.getString(R.string.waiting_point)
        RideLocationType.SPEND_THE_NIGHT -> context.getString(R.string.spend_the_night)
        RideLocationType.BEWARE -> context.getString(R.string.beware)
        RideLocationType.FILL_THE_TANK -> context.getString(R.string.fill_the_tank)
        RideLocationType.INFLATE_TIRES -> context.getString(R.string.inflate_tires)
        RideLocationType.TO_VISIT -> context.getString(R.string.to_visit)
        else -> context.getString(R.string.waypoint)
    }

    /**
     * If toLatLng yields null, the marker is placed at 0,0 instead of failing.
     */
    fun getSimpleMarkerOptions(context: Context): MarkerOptions {
        return MarkerOptions()
                .position(this.toLatLng() ?: LatLng(0.0, 0.0))
                .title(getRideLocationTypeStr(context))
                .snippet(note)
                .zIndex(when (locationType) {
                    // A higher zIndex is drawn on top, so where markers overlap, START sits above
                    // FINISH, and FINISH sits above every other type.
                    RideLocationType.START -> 10f
                    RideLocationType.FINISH -> 5f
                    else -> 1f
                })
    }


    /**
     * Calls getIcon without a colour, so each type gets its default colour.
     */
    fun getMarkerOptions(context: Context): MarkerOptions {
        return getSimpleMarkerOptions(context)
                .icon(getIcon(context).getMarkerBitmap(context))
    }

    /**
     * When a colour resource is given, it replaces the type's default colour. For example, START
     * with null gives a flag in md_green_300, while START with a given colour gives a flag in that
     * colour.
     */
    fun getIcon(context: Context, @ColorRes color: Int? = null): IconicsDrawable {
        return when (locationType) {
            RideLocationType.START -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_flag, color
                    ?: R.color.md_green_300)
            RideLocationType.FINISH -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_flag, color
                    ?: R.color.colorPrimary)
            RideLocationType.VISIBLE_POINT -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_add_location, color
                    ?: R.color.colorSeventh)
            RideLocationType.HAVE_A_BREAK -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_local_parking, color
                    ?: R.color.colorSeventh)
            RideLocationType.TAKE_THE_MEAL -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_local_pizza, color
                    ?: R.color.colorSeventh)
            RideLocationType.WAITING_POINT -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_pause_circle_filled, color
                    ?: R.color.colorSeventh)
            RideLocationType.SPEND_THE_NIGHT -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_local_hotel, color
                    ?: R.color.colorSeventh)
            RideLocationType.BEWARE -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_warning, color
                    ?: R.color.colorSeventh)
            RideLocationType.INFLATE_TIRES -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_error, color
                    ?: R.color.colorSeventh)
            RideLocationType.TO_VISIT -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_visibility, color
                    ?: R.color.colorSeventh)
            RideLocationType.FILL_THE_TANK -> IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_local_gas_station, color
                    ?: R.color.colorSeventh)
            else -> {
                // Covers a null type.
                IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_place, R.color.colorSeventh)
            }
        }
    }

}
