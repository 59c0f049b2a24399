/*
 * Defines the context, session, backend and toolbar an implementing activity must expose, and adds
 * cached accessors for users, shared app and current config id. Each accessor fills its m-field
 * from persistence or prefs on first read and writes through on set. Reading sharedApp first loads
 * the cached app, then reads currentConfigId, which may fall back to that app's configId.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.Activity
import android.content.Context
import android.support.v7.widget.Toolbar

import io.dravitra.client.Session
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.persistence.MultiAppUserPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.MultiAppUser
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

interface CustomisableActivity {

    val mContext: Context

    val mActivity: Activity?

    val session: Session

    val backend: Backend

    var mMultiAppUsers: List<MultiAppUser>?

    var multiAppUsers: List<MultiAppUser>?
        get() {
            // Loads only while the cache is null, so a null result from find() causes another load
            // on the next read.
            if (mMultiAppUsers == null) {
                val persistence = MultiAppUserPersistence(mContext)
                mMultiAppUsers = persistence.find()
            }
            return mMultiAppUsers
        }
        set(multiAppUsers) {
            val persistence = MultiAppUserPersistence(mContext)
            persistence.save(multiAppUsers)
            mMultiAppUsers = multiAppUsers
        }
    var mSharedApp: App?

    var sharedApp: App?
        get() {
            if (mSharedApp == null) {
                val persistence = AppPersistence(mContext)
                mSharedApp = persistence.find()
            }
            if (currentConfigId != null) {
                // switch to the app whose config matches the current config id
                if (mSharedApp?.configId != null && mSharedApp?.configId != currentConfigId) {
                    mSharedApp =
                            mSharedApp?.allApps?.firstOrNull { app -> app.configId == currentConfigId }
                }
            }
            return mSharedApp
        }
        set(sharedApp) {
            val persistence = AppPersistence(mContext)
            persistence.save(sharedApp)
            mSharedApp = sharedApp
        }

    var mCurrentConfigId: String?

    var currentConfigId: String?
        get() {
            // Without an activity, no prefs can be read and the value stays null.
            if (mCurrentConfigId == null && mActivity != null) {
                val prefs = MySharedPrefs(mActivity!!)
                // Writing back the fallback means later reads take it from prefs.
                mCurrentConfigId = prefs.currentConfigId ?: mSharedApp?.configId
                prefs.currentConfigId = mCurrentConfigId
            }
            return mCurrentConfigId
        }
        set(currentConfigId) {
            mActivity?.let {
                val prefs = MySharedPrefs(it)
                prefs.currentConfigId = currentConfigId
            }
            mCurrentConfigId = currentConfigId
        }

    var mToolbar: Toolbar?
}
