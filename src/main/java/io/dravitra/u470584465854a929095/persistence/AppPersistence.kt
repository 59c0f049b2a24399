/*
 * Keeps one App as JSON in the appJson preference of MySharedPrefs: save serializes it with the
 * shared Gson, find parses it back, and clear sets the preference to null so find then yields
 * null.
 */
package io.dravitra.u470584465854a929095.persistence

import android.content.Context
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

class AppPersistence(context: Context) : Persistence<App?> {

    private val mySharedPrefs = MySharedPrefs(context)

    override fun save(app: App?) {
        val json = GsonUtils.getGson().toJson(app)
        mySharedPrefs.appJson = json
    }

    override fun find(): App? {
        return GsonUtils.getGson().fromJson<App>(mySharedPrefs.appJson, App::class.java)
    }

    override fun clear() {
        mySharedPrefs.appJson = null
    }
}
