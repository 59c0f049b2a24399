/*
 * Holds string helpers: accent stripping, which the sort comparison uses, and copying text to the
 * clipboard as a link, followed by a toast.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import io.dravitra.u470584465854a929095.R
import java.text.Normalizer

object StringUtils {

    /**
     * NFD splits é into e plus a combining mark, and then every non-ASCII character is dropped, so
     * "Café" becomes "Cafe"; letters with no ASCII base vanish entirely.
     */
    fun removeAccents(src: String) = Normalizer.normalize(src, Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), "")

    fun copyToClipboard(text: String, context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newUri(context.contentResolver, context.getString(R.string.copied_link), Uri.parse(text))
        clipboard.primaryClip = clip
        Toast.makeText(context, R.string.copied_link, Toast.LENGTH_SHORT).show()
    }
}
