/*
 * Answers location questions without prompting: whether GPS is on, the newest cached fix, the
 * stored user's living location as a fallback, and a one-shot fused fix. A missing permission
 * yields null or no callback rather than an exception.
 */
package io.dravitra.u470584465854a929095.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.SimpleLocation

object LocationUtils {

    @JvmStatic
    fun isGPSEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
    }

    /**
     * The freshest location any provider kept, without waiting; null without permission or fix.
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getLastKnownLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        return try {
            // Only enabled providers are read, and providers without a cached fix drop out. The
            // fix with the latest time wins, so an empty list gives null.
            locationManager.getProviders(true)
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // Reading a provider without location permission throws SecurityException, which
            // becomes null here.
            null
        }
    }

    /**
     * The device's last known location, else where the logged user lives; null when neither is
     * known.
     */
    @JvmStatic
    fun getLastKnownLocationOrMyLivingLocation(context: Context): BaseLocation? {
        getLastKnownLocation(context)?.let { return SimpleLocation(it.latitude, it.longitude) }
        return try {
            // Null when no account is stored or the account has no living location; any failure
            // while reading it also gives null.
            AccountPersistence(context).find()?.livingLocation
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Calls back with the last known location, or else with the first fix of a single location
     * request; never calls back without location permission.
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getLastKnownOrCurrentLocation(context: Context, callback: (Location) -> Unit) {
        // A cached fix answers at once and skips the request, so the callback runs at most once in
        // either path.
        getLastKnownLocation(context)?.let {
            callback(it)
            return
        }
        try {
            val client = LocationServices.getFusedLocationProviderClient(context)
            val request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setNumUpdates(1)
            client.requestLocationUpdates(request, object : LocationCallback() {
                override fun onLocationResult(result: LocationResult?) {
                    client.removeLocationUpdates(this)
                    // A result without a location calls nothing, and then the callback never runs.
                    result?.lastLocation?.let(callback)
                }
            }, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Without permission the request throws; the trace is printed and the callback never
            // runs.
            e.printStackTrace()
        }
    }
}
