/*
 * Shows a dialog that renders the shared app's EULA page in a WebView. Accepting it stores that
 * URL in the shared preferences.
 */
package io.dravitra.u470584465854a929095.utils

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.webkit.WebView
import android.webkit.WebViewClient
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.App

object EULAUtils {
  fun showEULA(activity: Activity, sharedApp: App?,
               sharedPrefs: MySharedPrefs = MySharedPrefs(
                   activity)) {
    AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.eula_title).toUpperCase())
        .setView(WebView(activity).apply {
          loadUrl(sharedApp?.eulaURL)
          webViewClient = object : WebViewClient() {
            // Every navigation attempt reloads the EULA URL instead, so links in the page never
            // lead away from it.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
              view?.loadUrl(sharedApp?.eulaURL)
              return true
            }
          }
        })
        .setCancelable(false)
        .setPositiveButton(activity.getString(R.string.eula_button).toUpperCase(), { di, i ->
          sharedPrefs.eulaURL = sharedApp?.eulaURL
          // The URL is saved before dismissal, and since the dialog is not cancelable, this button
          // is its only exit.
          di.dismiss()
        })
        .show()
  }
}
