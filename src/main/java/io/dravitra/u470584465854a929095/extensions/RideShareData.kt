/*
 * Extension functions over a list of ride-share tracking points: they find flagged points, derive
 * a status string and a battery icon, convert points into ride locations, and sum the distance
 * along the track. getStatus relies on the flag finders and on the list's last point. getLatLng
 * and toRideLocation both require latitude and longitude to be set.
 */
package io.dravitra.u470584465854a929095.extensions

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.RideLocation
import io.dravitra.u470584465854a929095.rest.models.RideLocationType
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.utils.HaversineDistance
import io.dravitra.u470584465854a929095.utils.IconUtils

fun List<RideShareData>.getLatLngLocations() : List<LatLng> {
    return map { it.getLatLng() }
}

fun List<RideShareData>.findByStartFlag() : RideShareData? {
    // Any of the four start flags matches, including the fuzzed ones, and the earliest match in
    // list order is returned.
    return firstOrNull { it.flag == RideShareFlag.START ||
            it.flag == RideShareFlag.START_FUZZ_500 ||
            it.flag == RideShareFlag.START_FUZZ_2000 ||
            it.flag == RideShareFlag.START_FUZZ_5000 }
}

fun List<RideShareData>.findByEndFlag() : RideShareData? {
    return firstOrNull { it.flag == RideShareFlag.END ||
            it.flag == RideShareFlag.END_FUZZ_500 ||
            it.flag == RideShareFlag.END_FUZZ_2000 ||
            it.flag == RideShareFlag.END_FUZZ_5000 }
}

fun List<RideShareData>.findBySignalLostFlag() : RideShareData? {
    return firstOrNull { it.flag == RideShareFlag.SIGNAL_LOST }
}

fun RideShareData.getLatLng() : LatLng {
    // Throws a NullPointerException if either coordinate is missing.
    return LatLng(latitude!!, longitude!!)
}

fun List<RideShareData>.getStatus(context : Context) : String {
    if(isEmpty()) {
        return context.getString(R.string.rideshare_start_status)
    }

    // The checks run in priority order: an end flag anywhere in the list beats signal lost, which
    // beats low battery, which beats not moving.
    if(findByEndFlag() != null) {
        return  context.getString(R.string.rideshare_end_status)
    }

    if(findBySignalLostFlag() != null) {
        return context.getString(R.string.rideshare_signal_lost_status)
    }

    // A missing battery level counts as 100, so it never gives the low-battery status. A level of
    // 5 gives it, while 6 does not.
    if((last().batteryLevel?:100) <= 5) {
        return context.getString(R.string.rideshare_low_battery_status)
    }

    // A false moving flag on the last point maps to the no-moving status string; a missing flag
    // does not.
    if(last().moving == false) {
        return context.getString(R.string.rideshare_no_moving_status)
    }

    // A single point with none of the conditions above still reports the start status.
    return if(this.size > 1) {
        context.getString(R.string.rideshare_driving_status)
    } else {
        context.getString(R.string.rideshare_start_status)
    }
}

/**
 * The ranges overlap at 95, and the first matching branch wins, so 95 shows the charging-full
 * icon. A null level, or one outside 0..100, falls to the unknown icon.
 */
fun RideShareData.getBatteryIcon(context: Context) =
    when(batteryLevel) {
        in 95..100 -> {
            IconUtils.getIcon(
            context,
            GoogleMaterial.Icon.gmd_battery_charging_full,
            R.color.md_green_600)
                .sizeDp(24).contourColorRes(R.color.colorSeventh)

        }
        in 31..95 -> {
        IconUtils.getIcon(
            context,
            GoogleMaterial.Icon.gmd_battery_full,
            R.color.md_green_600).sizeDp(24).contourColorRes(R.color.colorSeventh)

        }
        in 11..30 -> {
            IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_battery_full,
                R.color.md_orange_600).sizeDp(24).contourColorRes(R.color.colorSeventh)

        }
        in 0..10 -> {
            IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_battery_alert,
                R.color.md_red_600).sizeDp(24).contourColorRes(R.color.colorSeventh)

        }
        else -> {
            IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_battery_unknown,
                R.color.md_orange_600).sizeDp(24).contourColorRes(R.color.colorSeventh)
        }
    }

/**
 * A null receiver gives null, but a non-null point with a missing coordinate throws.
 */
fun RideShareData?.toRideLocation() : RideLocation? {
    this?.let {
        return RideLocation(null,
            latitude = it.latitude!!,
            longitude = it.longitude!!,
            altitude = it.altitude)
    }

    return null
}

fun List<RideShareData>.toRideLocations() : List<RideLocation> {
    return this.map {
        it.toRideLocation()
    }.filterNotNull().apply {
        // Positions are numbered from 1 in list order.
        forEachIndexed{ index, rideLocation ->
            rideLocation.position = index+1
        }
    }.apply {
        // For three points the types become START, unchanged, FINISH. With one point, the same
        // object is typed START and then FINISH, so FINISH remains.
        this.firstOrNull()?.let {
            it.locationType = RideLocationType.START
        }

        this.lastOrNull()?.let {
            it.locationType = RideLocationType.FINISH
        }
    }
}

fun List<RideShareData>.getTotalDistanceInMeters() : Double {
    if(this.size <= 1 ) {
        return 0.0
    }

    // Here a missing coordinate is replaced by 0.0 rather than skipped, unlike in the loop below.
    if(this.size == 2 ) {
        return HaversineDistance.getDistance(this.get(0).latitude?:0.0,
            this.get(0).longitude?:0.0,
            this.get(1).latitude?:0.0,
            this.get(1).longitude?:0.0) * 1000
    }

    var totalDistance = 0.0

    // This visits each adjacent pair (i, i+1), so four points give three segments. A pair with any
    // missing coordinate adds nothing to the total.
    for(i in 0..this.size - 2) {
        val currentGeoLocation = this.get(i)
        val nextLocationGeoLocation = this.get(i+1)

        if(currentGeoLocation.latitude != null && currentGeoLocation.longitude != null && nextLocationGeoLocation.latitude != null && nextLocationGeoLocation.longitude != null) {

            totalDistance += HaversineDistance.getDistance(currentGeoLocation.latitude!!, currentGeoLocation.longitude!!, nextLocationGeoLocation.latitude!!, nextLocationGeoLocation.longitude!!) * 1000
        }
    }
    return totalDistance
}
