/*
 * Caches a list of User as JSON in the friendsJson preference of MySharedPrefs, written by save,
 * parsed by find and set to null by clear.
 */
package io.dravitra.u470584465854a929095.persistence

import android.content.Context
import com.google.gson.reflect.TypeToken
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

class FriendsPersistence(context: Context) : Persistence<List<User>> {

    private val mySharedPrefs = MySharedPrefs(context)

    override fun save(groups: List<User>) {
        val json = GsonUtils.getGson().toJson(groups)
        mySharedPrefs.friendsJson = json
    }

    override fun find(): List<User> {
        // The anonymous TypeToken keeps the element type that erasure would drop, so Gson builds
        // User objects instead of maps.
        val listType = object : TypeToken<ArrayList<User>>() {}.type
        return GsonUtils.getGson().fromJson<List<User>>(mySharedPrefs.friendsJson, listType)
    }

    override fun clear() {
        mySharedPrefs.friendsJson = null
    }
}
