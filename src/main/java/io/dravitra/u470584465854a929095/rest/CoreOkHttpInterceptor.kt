/*
 * OkHttp interceptor that sorts every response by status code. A 401 in an Activity started with a
 * parent_config_id extra goes to Backend to show the server message and then reopen HomeActivity
 * under the parent config. Any other 401 clears the token and config id, opens LoginActivity and
 * throws. Other statuses of 400 or more show the body's message field in a dialog, and the
 * response passes on unchanged.
 */
package io.dravitra.u470584465854a929095.rest

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.LoginActivity
import io.dravitra.u470584465854a929095.extensions.isRunning
import io.dravitra.u470584465854a929095.rest.exceptions.UnauthorizedException
import io.dravitra.u470584465854a929095.utils.GsonUtils
import okhttp3.Interceptor
import okhttp3.Response

internal class CoreOkHttpInterceptor(private val backend: Backend) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().build()
        val response = chain.proceed(request)
        // This is read from the hosting Activity's intent, so a context that is not an Activity
        // yields null and takes the plain 401 path.
        val currentParentAppId = (backend.context as? Activity)?.intent?.getStringExtra("parent_config_id")
        if (response.code() == 401 && currentParentAppId != null) {
            // A child app whose session was rejected falls back to its parent app
            val nextAppIndex = (backend.context as? Activity)?.intent?.getIntExtra("next_app_index", -1) ?: -1
            val totalApps = (backend.context as? Activity)?.intent?.getIntExtra("total_children_apps", -1) ?: -1
            backend.showServerMessageAndGoToParentApp(response, {
                (backend.context as? Activity)?.finish()
                backend.mySharedPrefs.currentConfigId = currentParentAppId
                backend.context.startActivity(Intent(backend.context, HomeActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("auth_failed", true)
                    putExtra("total_children_apps", totalApps)
                    // The index is passed on one higher, so an absent index of -1 becomes 0 and 2
                    // becomes 3. The total is passed unchanged.
                    putExtra("next_app_index", nextAppIndex + 1)
                })
            })
            // The 401 response is still returned to the caller while Backend handles the switch.
            return response
        } else if (response.code() == 401) {
            backend.context.startActivity(Intent(backend.context, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            })
            // Token and config id are cleared so no session survives. Throwing rather than
            // returning ends this call with an error instead of a response.
            backend.mySharedPrefs.token = null
            backend.mySharedPrefs.currentConfigId = null
            (backend.context as? Activity)?.finish()
            throw UnauthorizedException()
        } else if (response.code() >= 400) {
            // peekBody copies the body without consuming it, so the caller can still read the
            // response afterwards.
            val responseBody = response.peekBody(Long.MAX_VALUE)?.string()
            // The server's "message" field, or null when the body is not a JSON object.
            val serverMessage = try {
                GsonUtils.getGson().fromJson(responseBody, Map::class.java).let {
                    // Gson yields null for a null or empty body. A non-string message is turned
                    // into text with toString, so a number 5 reads as 5.0.
                    it?.get("message")?.toString()
                }
            } catch (e: Exception) {
                null
            }
            if (serverMessage?.isNotBlank() == true) {
                val context = backend.context
                // Only a running Activity gets a dialog. An Activity that is not a BaseActivity
                // skips it, because the dialog is posted through BaseActivity.runOnUiThread from
                // OkHttp's thread.
                if (context is Activity && context.isRunning()) {
                    (backend.context as? BaseActivity)?.runOnUiThread(object : Runnable {
                        override fun run() {
                            AlertDialog.Builder(backend.context)
                                    .setNeutralButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                                        // OK only dismisses the dialog.
                                        override fun onClick(p0: DialogInterface?, p1: Int) {
                                        }
                                    })
                                    .setMessage(serverMessage)
                                    .show()
                        }
                    })
                }
            }
        }
        // Responses other than 401, including errors, are returned to the caller.
        return response
    }
}
