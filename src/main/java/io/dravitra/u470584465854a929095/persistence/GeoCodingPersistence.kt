/*
 * Caches one geocoded Address per BaseLocation. The location given at construction is the key for
 * every MySharedPrefs geocoding get and set, so an instance only touches that location's entry.
 * save stores Gson JSON and clear stores null.
 */
package io.dravitra.u470584465854a929095.persistence

import android.content.Context
import android.location.Address
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

class GeoCodingPersistence(context: Context, val location: BaseLocation) : Persistence<Address> {

    private val mySharedPrefs = MySharedPrefs(context)

    override fun save(address: Address) {
        val json = GsonUtils.getGson().toJson(address)
        mySharedPrefs.setGeoCodingJson(location, json)
    }

    override fun find(): Address? {
        val geoCodingJson = mySharedPrefs.getGeoCodingJson(location)
        // A missing entry returns null without calling Gson.
        return geoCodingJson?.let {
            GsonUtils.getGson().fromJson<Address>(it, Address::class.java)
        }
    }

    override fun clear() {
        mySharedPrefs.setGeoCodingJson(location, null)
    }
}
