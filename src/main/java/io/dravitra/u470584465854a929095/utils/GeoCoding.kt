/*
 * Turns a BaseLocation into readable text, either "locality, country" or the first address line,
 * through a cache-first lookup. Each method first asks GeoCodingPersistence for a stored Address.
 * On a miss it queries the platform Geocoder and saves the result. It returns "..." when neither
 * source yields an address. The Observable variants use fromCallable to defer the blocking lookup
 * until subscription.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.util.Log
import io.dravitra.u470584465854a929095.persistence.GeoCodingPersistence
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import rx.Observable

object GeoCoding {

  const val TAG = "GeoCoding"

  fun getCityAndCountryObservable(context: Context, location: BaseLocation): Observable<String> {
    return Observable.fromCallable { getCityAndCountry(context, location) }
  }

  fun getCityAndCountry(context: Context, location: BaseLocation): String {
    var address: Address? = null
    val persistence = GeoCodingPersistence(context, location)
    // check in our local db
    address = persistence.find()
    if (address == null) {
      try {
        // Only the first of at most one result is used. An empty list throws, which the catch
        // turns into "...", and nothing is saved.
        address = Geocoder(context)
            .getFromLocation(location.latitude, location.longitude, 1)[0]
        persistence.save(address)
      } catch (e: Exception) {
        Log.e(TAG, e.message)
        e.printStackTrace()
        address = null
      }
    }
    return if (address != null)
      // A null locality or country prints as "null", for example "null, France".
      String.format("%s, %s", address.locality, address.countryName)
    else
      "..."
  }

  fun getCompleteAddressObservable(context: Context, location: BaseLocation): Observable<String> {
    return Observable.fromCallable { getCompleteAddress(context, location) }
  }

  fun getCompleteAddress(context: Context, location: BaseLocation): String {
    var address: Address? = null
    val persistence = GeoCodingPersistence(context, location)
    // check in our local db
    address = persistence.find()
    if (address == null) {
      try {
        // Same lookup as in getCityAndCountry. An empty result or a Geocoder failure yields "...".
        address = Geocoder(context)
            .getFromLocation(location.latitude, location.longitude, 1)[0]
        persistence.save(address)
      } catch (e: Exception) {
        Log.e(TAG, e.message)
        e.printStackTrace()
        address = null
      }
    }
    if (address != null)
      return address.getAddressLine(0)
    else
      return "..."

  }


}
