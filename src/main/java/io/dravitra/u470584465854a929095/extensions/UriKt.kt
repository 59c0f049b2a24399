/*
 * Adds helpers that let a Uri be downsampled into a Bitmap or resolved to a file path string.
 */
package io.dravitra.u470584465854a929095.extensions

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import io.dravitra.u470584465854a929095.utils.FileUtils
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils

fun Uri.downSampleBitmap(): Bitmap? {
    return PhotoEditUtils.downSampleBitmapFromUri(this)
}

fun Uri.getImagePath(context: Context): String? {
    // When FileUtils cannot resolve a path, this falls back to the Uri's own path component, which
    // may itself be null.
    return FileUtils.getPath(context, this) ?: path
}
