/*
 * Opens the system dialer with phoneNumber filled in when the view is tapped. ACTION_DIAL shows
 * the number without placing the call.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import java.text.SimpleDateFormat

internal class DialClickListener(private val phoneNumber: String?,
                        private val customField: CustomField,
                        private val context: Context,
                        private val sdf: SimpleDateFormat,
                        private val userLanguage: UserSettings.InterfaceLanguage) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(Intent.ACTION_DIAL)
        // The number is added to a tel: URI so the dialer receives it as the intent data.
        intent.data = Uri.parse("tel:" + phoneNumber)
        context.startActivity(intent)
    }
}
