/*
 * Turns a Uri into an OkHttp request body for an image upload by resolving it to a file path and a
 * media type.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import io.dravitra.u470584465854a929095.extensions.getImagePath
import io.dravitra.u470584465854a929095.extensions.imageMediaType
import java.io.File
import okhttp3.RequestBody

object ImageUploadUtils {

  const val TAG = "ImageUploadUtils"

  fun getImageRequestBody(context: Context, uri: Uri): RequestBody? {
    // When the path can't be resolved, the method logs an error and returns null, so callers must
    // handle a null body.
    val imagePath = uri.getImagePath(context) ?: run {
      Log.e(TAG, "imagePath null..")
      return null
    }
    val mediaType = imagePath.imageMediaType()
    // The file is opened from the resolved imagePath.
    return RequestBody.create(mediaType, File(imagePath))
  }

}
