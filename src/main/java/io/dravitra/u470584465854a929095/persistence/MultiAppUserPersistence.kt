/*
 * Keeps a nullable list of MultiAppUser as JSON in the multiAppUserJson preference; save
 * serializes it, find parses it and clear sets the preference to null.
 */
package io.dravitra.u470584465854a929095.persistence

import android.content.Context
import com.google.gson.reflect.TypeToken
import io.dravitra.u470584465854a929095.rest.models.MultiAppUser
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

class MultiAppUserPersistence(context: Context) : Persistence<List<MultiAppUser>?> {

    private val mySharedPrefs = MySharedPrefs(context)

    override fun save(app: List<MultiAppUser>?) {
        val json = GsonUtils.getGson().toJson(app)
        mySharedPrefs.multiAppUserJson = json
    }

    override fun find(): List<MultiAppUser>? {
        // The TypeToken carries List<MultiAppUser> into Gson so elements come back as MultiAppUser
        // objects, and a null preference makes Gson return null.
        return GsonUtils.getGson().fromJson<List<MultiAppUser>>(
            mySharedPrefs.multiAppUserJson, object : TypeToken<List<MultiAppUser>>() {}.type
        )
    }

    override fun clear() {
        mySharedPrefs.multiAppUserJson = null
    }
}
