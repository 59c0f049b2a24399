/*
 * Starts an email to the given address when the view is tapped, and lets the user choose the mail
 * app from a chooser.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import io.dravitra.u470584465854a929095.R
import java.text.SimpleDateFormat

internal class EmailClickListener(private val email: String?,
                         private val customField: CustomField,
                         private val context: Context,
                         private val sdf: SimpleDateFormat,
                         private val userLanguage: UserSettings.InterfaceLanguage) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(Intent.ACTION_SENDTO)
        // A bare mailto: URI with ACTION_SENDTO limits matches to email apps; the recipient goes
        // in EXTRA_EMAIL as a one-element array.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        // When no app can handle the intent, the tap does nothing instead of failing in
        // startActivity.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.contact_me)))
        }
    }
}
