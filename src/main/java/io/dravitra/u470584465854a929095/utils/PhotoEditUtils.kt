/*
 * Lets the user take or pick a photo, crops it with UCrop and hands back a Uri of the result.
 * requestImageIntent opens a chooser of a gallery picker plus camera apps and reports the camera
 * output Uri. The caller keeps that Uri and passes it to onImageActivityResult, together with each
 * activity result. The chooser's result starts UCrop on the picked or captured image. UCrop's
 * result is then rotated by its EXIF orientation, saved to the media store and delivered through
 * the resultUri callback. The remaining helpers square-crop or downsample images given by file
 * Uris.
 */
package io.dravitra.u470584465854a929095.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import com.yalantis.ucrop.UCrop
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.extensions.toColor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date

object PhotoEditUtils {

    /**
     * Request code of the capture/pick chooser; onImageActivityResult uses it to tell that result
     * apart from UCrop's.
     */
    private const val RESULT_IMAGE_REQUEST_CODE = 88

    private fun getEditPhotoInstance(activity: Activity, sourceFileUri: Uri?) {
        if (sourceFileUri == null) return
        // Any Activity works here; without a BaseActivity the crop colors fall back to the app's
        // color resources.
        val baseActivity = activity as? BaseActivity
        // UCrop writes the cropped image to a new timestamped file and reports back to the
        // activity's result handler with UCrop.REQUEST_CROP.
        UCrop
            .of(
                sourceFileUri,
                getOutputFileUri()
            )
            .withOptions(
                UCrop.Options().apply {
                    setStatusBarColor(
                        baseActivity?.sharedApp?.secondaryColor?.toColor() ?: activity.resources.getColor(
                            R.color.colorPrimaryDark
                        )
                    )
                    setToolbarColor(
                        baseActivity?.sharedApp?.primaryColor?.toColor() ?: activity.resources.getColor(
                            R.color.colorPrimary
                        )
                    )
                    setActiveWidgetColor(
                        baseActivity?.sharedApp?.primaryColor?.toColor() ?: activity.resources.getColor(
                            R.color.colorPrimary
                        )
                    )
                    setToolbarTitle(activity.getString(R.string.edit_photo))
                }
            )
            .start(baseActivity ?: activity)
    }

    fun onImageActivityResult(
        activity: Activity,
        requestCode: Int?,
        resultCode: Int?,
        data: Intent?,
        sourceFileUri: Uri?,
        resultUri: (uri: Uri?) -> Unit
    ) {
        // Cancelled or failed results from either the chooser or UCrop are dropped, and resultUri
        // is not called.
        if (resultCode == null || resultCode != Activity.RESULT_OK) return

        when {
            requestCode == null || requestCode != RESULT_IMAGE_REQUEST_CODE -> {
                // Request codes other than the chooser's and UCrop's are ignored here.
                when (requestCode == UCrop.REQUEST_CROP) {
                    true -> if (data != null) {
                        val output = UCrop.getOutput(data)
                        try {
                            // rotate returns null when the image has no EXIF orientation tag or
                            // cannot be read, and then the UCrop output itself is delivered.
                            // Otherwise a rotated copy is stored in the media store, and its file
                            // path is delivered instead.
                            val bitmap = rotate(activity, output)
                            resultUri(if (bitmap != null) getImageUri(activity, bitmap) else output)
                        } catch(e: NullPointerException) {
                            resultUri(output)
                        }
                    }
                    false -> {}
                }
            }
            else -> {
                // A gallery pick returns the image in data.data. A camera app writing to
                // EXTRA_OUTPUT may return no data or a capture action, so the Uri handed out by
                // requestImageIntent is used.
                val imageUri =
                    if (data != null && (data.action == null || data.action != MediaStore.ACTION_IMAGE_CAPTURE)) {
                        data.data ?: sourceFileUri
                    } else {
                        sourceFileUri
                    }
                getEditPhotoInstance(activity, imageUri)
            }
        }
    }

    private fun getOutputFileUri(): Uri {
        val imagePath = File(
            Environment.getExternalStorageDirectory().toString() + File.separator + "msa" + File.separator
        )
        // Creates the folder if it is missing; each call names a new file by the current time in
        // milliseconds.
        imagePath.mkdirs()
        return Uri.fromFile(File(imagePath, "${System.currentTimeMillis()}.jpg"))
    }

    fun requestImageIntent(
        activity: Activity,
        outputFileUriClosure: ((outputFileUri: Uri) -> Unit)? = null
    ) {
        val outputFileUri = getOutputFileUri()
        // The caller must keep this Uri and pass it back as sourceFileUri, because camera results
        // usually carry no image Uri.
        outputFileUriClosure?.invoke(outputFileUri)
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val listCam = activity.packageManager.queryIntentActivities(captureIntent, 0)
        val cameraIntents = java.util.ArrayList<Parcelable>()
        // Builds one explicit intent per installed camera app, each told to write to the same
        // output file, so the camera apps appear beside the gallery picker.
        for (res in listCam) {
            val intent = Intent(captureIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
            cameraIntents.add(intent)
        }
        val galleryIntent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }
        val chooserIntent =
            Intent.createChooser(galleryIntent, activity.getString(R.string.take_or_choose_picture))
        // The camera intents become extra chooser entries, while the gallery intent is the
        // chooser's main target.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        activity.startActivityForResult(chooserIntent, RESULT_IMAGE_REQUEST_CODE)
    }

    fun cropToSquare(context: Context, imageUri: Uri): Uri? {
        return try {
            val imageBitmap =
                MediaStore.Images.Media.getBitmap(
                    context.contentResolver,
                    Uri.parse("file://$imageUri")
                )
            getImageUri(context, cropToSquare(imageBitmap))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getImageUri(context: Context, bitmap: Bitmap?): Uri? {
        if (bitmap == null) return null
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // Inserts the bitmap into the media store under a title of the current milliseconds, then
        // resolves the returned content Uri to a file-path Uri.
        return getRealPathFromURI(
            context,
            Uri.parse(
                MediaStore.Images.Media.insertImage(
                    context.contentResolver, bitmap, Date().time.toString(), null
                )
            )
        )
    }

    private fun getRealPathFromURI(context: Context, contentUri: Uri): Uri? {
        var cursor: Cursor? = null
        return try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            // A provider that returns no cursor yields null; the finally block closes the cursor
            // on every path.
            cursor ?: return null
            val columnIndex: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            Uri.parse(cursor.getString(columnIndex))
        } finally {
            cursor?.close()
        }
    }

    /**
     * Crops the centered square whose side is the shorter dimension. For 800x600: newWidth 600,
     * newHeight 600, cropW 100, cropH 0, so columns 100 to 699 are kept. For 600x800, cropW clamps
     * from -100 to 0 and cropH is 100.
     */
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val width: Int = bitmap.width
        val height: Int = bitmap.height
        val newWidth = if (height > width) width else height
        // height - (height - width) equals width, so both sides match the shorter edge.
        val newHeight = if (height > width) height - (height - width) else height

        var cropW: Int = (width - height) / 2
        cropW = if (cropW < 0) 0 else cropW
        var cropH: Int = (height - width) / 2
        cropH = if (cropH < 0) 0 else cropH

        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight)
    }

    fun downSampleBitmapFromUri(imageUri: Uri?): Bitmap? {
        imageUri ?: return null

        return try {
            // Decode image size
            val file = File(imageUri.path)
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true

            // This first pass reads only the dimensions into o.outWidth and o.outHeight, without
            // allocating pixels.
            BitmapFactory.decodeStream(FileInputStream(file), null, o)

            // The new size we want to scale to
            val requiredSize = 500

            // Find the correct scale value. It should be the power of 2.
            var width = o.outWidth
            var height = o.outHeight
            var scale = 1
            // Doubles the scale while both halved sides stay at least 500. For 2000x1500, scale
            // becomes 2 because 1000 and 750 pass, then stops because 500 passes but 375 fails, so
            // the decode is about 1000x750.
            while (width / scale / 2 >= requiredSize && height / scale / 2 >= requiredSize) {
                scale *= 2
            }

            // Decode with inSampleSize
            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale

            // This second pass decodes the pixels, subsampled by the power-of-two factor.
            BitmapFactory.decodeStream(FileInputStream(file), null, o2)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()

            null
        }
    }

    private fun rotate(context: Context, selectedImageUri: Uri?): Bitmap? {
        selectedImageUri ?: return null

        try {
            var bitmap: Bitmap? = null
            val originalBitmap =
                MediaStore.Images.Media.getBitmap(context.contentResolver, selectedImageUri)
            bitmap = originalBitmap ?: return null
            // EXIF is read from the Uri's path, so this needs a file Uri, such as the UCrop
            // output.
            val ei = ExifInterface(selectedImageUri.path)
            // -1 means the image carries no orientation tag
            val orientation = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, -1
            )
            // With no orientation tag there is nothing to correct, and null makes the caller use
            // the image as it is.
            if (orientation == -1) return null

            val orientationAngle = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }

            // Orientations other than 90, 180 and 270, such as normal or mirrored, leave the
            // matrix at identity, so the bitmap is copied unrotated.
            val matrix = Matrix().apply {
                if (orientationAngle != 0f) {
                    postRotate(orientationAngle)
                }
            }


            val rotatedBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            bitmap = rotatedBitmap
            return bitmap
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return null
    }

}
