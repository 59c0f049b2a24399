/*
 * Provider details plus a click handler that opens the url with whichever app the user picks.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.content.Intent
import android.net.Uri

import io.dravitra.u470584465854a929095.R

data class Provider(
        val name: String? = null,
        val description: String? = null,
        val url: String? = null,
        val logoImage: Image? = null
){

        fun onClick(context: Context) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                // createChooser always shows a picker, titled from a string resource, instead of
                // reusing a default app.
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.make_your_choice)))
        }
}
