/*
 * Resolves a Uri to a file system path according to the provider that issued it. When the Uri
 * itself holds no path, it queries the media DATA column. Every failure ends in null.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object FileUtils {

    /**
     * The file system path behind a file, media-store or documents Uri; null when the provider
     * gives none.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            // For example, the external storage id "primary:DCIM/a.jpg" splits into "primary" and
            // "DCIM/a.jpg", and the second part is appended to the external storage directory.
            val split = docId.split(":")
            // A documents Uri always returns from this branch and never reaches the generic
            // content query below; unknown authorities and non-primary volumes give null.
            return when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    if ("primary".equals(split[0], ignoreCase = true) && split.size > 1)
                        "${Environment.getExternalStorageDirectory()}/${split[1]}"
                    else null
                "com.android.providers.downloads.documents" ->
                    if (docId.startsWith("raw:")) docId.removePrefix("raw:")
                    else docId.toLongOrNull()?.let {
                        // Numeric ids are looked up in the public downloads table; an id that is
                        // neither "raw:" nor numeric gives null.
                        getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it), null, null)
                    }
                "com.android.providers.media.documents" -> {
                    val contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> null
                    }
                    // For example, "image:42" queries the images table with _id=42; an id with no
                    // part after the colon queries with an empty argument.
                    contentUri?.let { getDataColumn(context, it, "_id=?", arrayOf(split.getOrElse(1) { "" })) }
                }
                else -> null
            }
        }
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            return getDataColumn(context, uri, null, null)
        }
        return null
    }

    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        return try {
            // Reads the DATA column of the first row; use closes the cursor, and a null cursor, an
            // empty result or any exception gives null.
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
