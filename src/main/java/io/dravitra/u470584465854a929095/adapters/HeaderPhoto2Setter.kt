/*
 * Callback that puts a loaded bitmap into the header's second photo view; null clears it.
 */
package io.dravitra.u470584465854a929095.adapters

import android.graphics.Bitmap

internal class HeaderPhoto2Setter(private val holder: WallAdapter.HeaderViewHolder) : (Bitmap?) -> Unit {
    override fun invoke(o: Bitmap?) {
        holder.photo2ImageView.setImageBitmap(o)
    }
}
