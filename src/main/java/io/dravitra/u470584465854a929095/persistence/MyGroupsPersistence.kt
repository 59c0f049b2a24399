/*
 * Caches a list of Group as JSON in the myGroupsJson preference of MySharedPrefs, written by save,
 * parsed by find and set to null by clear.
 */
package io.dravitra.u470584465854a929095.persistence

import android.content.Context
import com.google.gson.reflect.TypeToken
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

class MyGroupsPersistence(context: Context) : Persistence<List<Group>> {

    private val mySharedPrefs = MySharedPrefs(context)

    override fun save(groups: List<Group>) {
        val json = GsonUtils.getGson().toJson(groups)
        mySharedPrefs.myGroupsJson = json
    }

    override fun find(): List<Group> {
        // The anonymous TypeToken keeps the element type that erasure would drop, so Gson builds
        // Group objects instead of maps.
        val listType = object : TypeToken<ArrayList<Group>>() {}.type
        return GsonUtils.getGson().fromJson<List<Group>>(mySharedPrefs.myGroupsJson, listType)
    }

    override fun clear() {
        mySharedPrefs.myGroupsJson = null
    }
}
