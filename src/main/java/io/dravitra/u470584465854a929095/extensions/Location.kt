/*
 * Extension functions that convert between Android Location, Maps LatLng and the app's location
 * models, build map links and SMS texts, and measure distances. Most functions with a nullable
 * receiver return null when the receiver is null. Distances come from HaversineDistance. The
 * String variants show values under 1000 m as whole metres and anything else in kilometres with
 * one decimal. Address lookups are passed on to GeoCoding. The list helpers sort points by
 * distance or add up the legs between consecutive points, and no state is shared between calls.
 */
package io.dravitra.u470584465854a929095.extensions

import android.content.Context
import android.location.Location

import com.google.android.gms.maps.model.LatLng

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.models.Box
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.rest.models.SimpleLocation
import io.dravitra.u470584465854a929095.utils.GeoCoding
import io.dravitra.u470584465854a929095.utils.HaversineDistance

import rx.Observable

/**
 * Returns null when either the location or the ride id is null; otherwise copies time,
 * coordinates, altitude, accuracy, battery level and flag into RideShareData. Location speed is in
 * metres per second, so the boolean argument is true only when speed exceeds 2.77778 m/s.
 */
fun Location?.toRideShareDate(rideId:String?,batteryLevel:Int, flag:RideShareFlag?=null):RideShareData?{
    return if(this!=null && rideId!=null) {
        RideShareData(
            time,
            rideId,
            latitude,
            longitude,
            altitude,
            accuracy,
            speed > 2.77778,
            batteryLevel,
            flag
        )
    }else {
                null
    }
}

fun getLocalGoogleMapURL(latitude:Double?,longitude:Double?):String{
    // String concatenation turns a null coordinate into the text "null"; coordinates 12.5 and 77.6
    // give a query ending in "loc:12.5,77.6".
    return "https://maps.google.com/maps?q=loc:"+latitude+","+longitude
}

fun Location?.getGoogleMapURL():String?{
    return if(this!=null)
        getLocalGoogleMapURL(this.latitude,this.longitude)
    else null
}

fun Location?.getSMSLostNetworkMessage(context: Context):String?{
    if(this==null){
        return null
    }
    // The result is the localized message, one space, then the map URL; the receiver is non-null
    // here, so the URL part is never null.
    return context.getString(R.string.offline_sms_tracking_message)+" "+getGoogleMapURL()
}

fun  Location?.getSMSLowBatteryMessage(context: Context):String?{
    if(this==null){
        return null
    }
    // Same layout as the lost-network text, using the low-battery message resource.
    return context.getString(R.string.low_battery_sms_tracking_message)+" "+getGoogleMapURL()
}

fun BaseLocation?.getDistance(baseLocation:BaseLocation?):String?{
    // A null argument passes null coordinates on, so the overload below returns null.
    return getDistance(baseLocation?.latitude,baseLocation?.longitude)
}

fun  Location?.getDistance(latitude:Double?,longitude:Double?):String?{
    return if(this!=null && this.latitude!=null && this.longitude!=null
            && latitude!=null && longitude!=null
    ){
        // The coordinates are copied into a SimpleLocation so that its getDistance does the
        // measuring and formatting.
        SimpleLocation(this.latitude!!, this.longitude!!).getDistance(latitude,longitude)
    }else{
        null
    }
}

fun BaseLocation?.getDistance(latitude:Double?,longitude:Double?):String?{
    return if(this!=null && latitude!=null && longitude!=null){
        val distanceInKm = HaversineDistance.getDistance(
                this.latitude,this.longitude,latitude,longitude
        )
        val meterDistance = distanceInKm*1000
        // Example: 0.35 km becomes 350.0 m and formats as "350 m"; 2.345 km becomes 2345 m and
        // formats as "2.3 km". A zero distance fails the > 0 test and gives "0.0 km".
        // String.format uses the default locale, so the decimal separator can vary.
        if(meterDistance>0 && meterDistance<1000){
            String.format("%.0f m",meterDistance)
        }else{
            String.format("%.1f km",meterDistance/1000)
        }

    }else{
        null
    }
}

/**
 * Kilometres times 1000; a null receiver throws inside getDistanceInKilometer.
 */
fun BaseLocation?.getDistanceInMeter(baseLocation:BaseLocation):Double{
    return getDistanceInKilometer(baseLocation) *1000
}

/**
 * Unlike the String variants, a null receiver throws instead of returning null, and the argument
 * must be non-null.
 */
fun BaseLocation?.getDistanceInKilometer(baseLocation:BaseLocation):Double{
    if(this==null){
        throw KotlinNullPointerException()
    }else {
        return HaversineDistance.getDistance(
                this.latitude, this.longitude, baseLocation.latitude, baseLocation.longitude
        )
    }
}


/**
 * These conversions copy only latitude and longitude and turn a null receiver into null.
 */
fun LatLng?.toSimpleLocation():SimpleLocation?{
    return if(this!=null)
        SimpleLocation(this.latitude,this.longitude)
    else null
}

fun BaseLocation?.toLatLng():LatLng?{
    return if(this!=null)
        LatLng(this.latitude,this.longitude)
    else null
}

fun BaseLocation?.toLocation():io.dravitra.u470584465854a929095.rest.models.Location?{
    return if(this!=null)
        io.dravitra.u470584465854a929095.rest.models.Location(this.latitude,this.longitude)
    else null
}

fun BaseLocation?.getGoogleMapURL():String?{
    return if(this!=null)
        getLocalGoogleMapURL(this.latitude,this.longitude)
        else null
}

fun BaseLocation?.getCityAndCountry(context: Context):String?{
    // GeoCoding is called only for a non-null receiver; the Observable variants below follow the
    // same rule and return null, not an empty Observable.
    return if(this!=null)GeoCoding.getCityAndCountry(context,this)
    else null
}

fun BaseLocation?.getCityAndCountryObservable(context: Context):Observable<String>?{
    return if(this!=null)GeoCoding.getCityAndCountryObservable(context,this)
    else null
}

fun BaseLocation?.getCompleteAddress(context: Context):String?{
    return if(this!=null)
        GeoCoding.getCompleteAddress(context,this)
    else null
}

fun BaseLocation?.getCompleteAddressObservable(context: Context):Observable<String>?{
    return if(this!=null)
        GeoCoding.getCompleteAddressObservable(context,this)
    else null
}

fun List<BaseLocation>.sortByClosestLocations(loc:BaseLocation?):List<BaseLocation>{
    // With no reference point the same list instance is returned unsorted; otherwise a new list
    // comes back ordered nearest first. Both distances are worked out again on every comparison,
    // and sortedWith is stable, so points at equal distance keep their original order.
    return if(loc==null) this
    else
        this.sortedWith(Comparator { o1, o2 ->
            val distance1 = HaversineDistance.getDistance(o1.latitude,o1.longitude,
                    loc.latitude,loc.longitude)
            val distance2 = HaversineDistance.getDistance(o2.latitude,o2.longitude,
                    loc.latitude,loc.longitude)
            distance1.compareTo(distance2)
        })
}

fun Location.toSimpleLocation(): SimpleLocation {
    return SimpleLocation(
        latitude = this.latitude,
        longitude = this.longitude
    )
}

fun List<BaseLocation>?.distanceBetween(
        startLocation: BaseLocation?,
        endLocation: BaseLocation?):String?{
    return if(this!=null && startLocation!=null && endLocation!=null){
        // The sum from distanceInMeterBetween is multiplied by 1000 and then formatted with the
        // same metre/kilometre split as getDistance; a null list or location gives null.
        val distance = distanceInMeterBetween(startLocation, endLocation)*1000
        return if(distance>0 && distance<1000){
            String.format("%.0f m",distance)
        }else{
            String.format("%.1f km",distance/1000)
        }
    }else{
        null
    }
}

/**
 * Sums the Haversine legs over consecutive list points from the start index to the end index. If
 * either location is absent, or the start comes at or after the end, the result is 0.0.
 */
fun List<BaseLocation>.distanceInMeterBetween(startLocation:BaseLocation,endLocation:BaseLocation):Double{
    // indexOf matches by equals and takes the first occurrence, so a duplicated point resolves to
    // its earliest position.
    val rideIndex = indexOf(startLocation)
    if(rideIndex<0) return 0.0
    val currentIndex = indexOf(endLocation)
    // Box holds the running total that the forEach lambda adds to.
    val distance = Box(0.0)
    (rideIndex until currentIndex).forEach {
        val firstLoc = this[it]
        // it+1 stays in range because the loop stops before currentIndex, which is itself a valid
        // index; indices 2 and 5 add up the legs 2-3, 3-4 and 4-5.
        val secondLoc = this[it+1]
        distance.value += HaversineDistance.getDistance(
                firstLoc.latitude,firstLoc.longitude,
                secondLoc.latitude,secondLoc.longitude
        )
    }

    return distance.value
}
