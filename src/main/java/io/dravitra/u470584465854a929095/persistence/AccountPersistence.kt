/*
 * Stores the account with Gson as one JSON string in MySharedPrefs.accountJson.
 */
package io.dravitra.u470584465854a929095.persistence

import android.content.Context
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

/**
 * Caches the signed-in user's account as JSON in shared preferences. find is only meant to be
 * called once an account has been saved (Backend checks accountJson first).
 */
class AccountPersistence(context: Context) : Persistence<User> {

    private val mySharedPrefs = MySharedPrefs(context)

    override fun save(user: User) {
        // Each save replaces the whole stored account.
        mySharedPrefs.accountJson = GsonUtils.getGson().toJson(user)
    }

    override fun find(): User {
        return GsonUtils.getGson().fromJson<User>(mySharedPrefs.accountJson, User::class.java)
    }

    override fun clear() {
        // Nulling the string removes the account rather than storing an empty one.
        mySharedPrefs.accountJson = null
    }
}
