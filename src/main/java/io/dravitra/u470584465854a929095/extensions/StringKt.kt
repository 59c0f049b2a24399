/*
 * Extension functions on String that treat the receiver as an image URL, a color, a date, a file
 * name or a link. Image loading goes through Picasso with fit and center-crop. The resource-id
 * overload turns the id into a Drawable and hands off to the Drawable overload. Opening a link
 * first asks URLHandler for an in-app intent, and falls back to the browser path in
 * openAsExternalURL only when the handler gives neither an intent nor a wanted home fragment.
 */
package io.dravitra.u470584465854a929095.extensions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.utils.DateParser
import io.dravitra.u470584465854a929095.utils.StringUtils
import io.dravitra.u470584465854a929095.utils.URLHandler
import java.text.Normalizer
import java.util.Date
import okhttp3.MediaType

fun <T : ImageView?> String.loadImageFromURL(context: Context?,
                                             imageView: T,
                                             drawableResource: Int?,
                                             callback: Callback? = null) {
    // A null resource id or a null context leaves the drawable null, so the next overload sets no
    // placeholder or error image.
    loadImageFromURL(context, imageView,
            if (drawableResource == null) null else context?.resources?.getDrawable(drawableResource),
            callback)
}

fun <T : ImageView?> String.loadImageFromURL(context: Context?,
                                             imageView: T,
                                             drawable: Drawable?,
                                             callback: Callback? = null) {
    // One drawable serves as both the loading placeholder and the error image; with no target view
    // the request is built but into is never called, so nothing loads.
    var requestCreator = Picasso.with(context).load(this).fit().centerCrop()
    if (drawable != null) {
        requestCreator = requestCreator.error(drawable).placeholder(drawable)
    }
    if (imageView != null) {
        requestCreator.into(imageView, callback)
    }
}

/**
 * Polynomial hash with multiplier 31 over the char codes, starting from a fixed seed; overflow
 * wraps silently, so for "A" the result is 31 times the seed plus 65.
 */
fun String.toLongHash(): Long {
    val len = this.length
    val chars = this.toCharArray()
    var h = 98764321261L
    for (i in 0..len - 1) {
        h = (31 * h) + chars[i].toLong()
    }
    return h
}

fun String.imageMediaType(): MediaType? {
    val parts = this.split(".")
    // Takes the text after the last dot, so "photo.JPG" gives "jpg", which becomes "jpeg" below
    // and yields image/jpeg.
    var extension = parts.getOrNull(parts.size - 1)?.toLowerCase() ?: "jpeg"
    if ("jpg" == extension) {
        extension = "jpeg"
    }
    return MediaType.parse("image/" + extension)
}

fun String.removeAccents(): String {
    // NFD splits a letter like é into e plus a combining accent, which the regex then strips, so
    // "café" becomes "cafe".
    return Normalizer.normalize(this, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
}

fun String.copyToClipboard(context: Context) {
    StringUtils.copyToClipboard(this, context)
}

fun String.fromURLToDrawable(ctx: Context, callback: (drawable: Drawable) -> Unit) {
    val imageView = ImageView(ctx)
    // The throwaway ImageView only serves as a Picasso target; the callback runs only on success
    // and receives that view's drawable.
    Picasso.with(ctx).load(this).into(imageView, object : Callback {
        override fun onSuccess() {
            callback.invoke(imageView.drawable)
        }

        override fun onError() {

        }

    })
}

fun String.toColor(): Int {
    // Accepts #RRGGBB, #AARRGGBB or a known color name; any other string throws
    // IllegalArgumentException.
    return Color.parseColor(this)
}

fun String.toDate(): Date {
    return DateParser.parse(this)
}

fun String.openAsExternalURL(ctx: Context) {
    val target = Intent(Intent.ACTION_VIEW, Uri.parse(this))

    // Resolve the default browser so the URL is not routed back into this app
    val browser = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
    val resolveInfo = ctx.packageManager.resolveActivity(browser, PackageManager.MATCH_DEFAULT_ONLY)
    // An explicit component makes the target intent open in the resolved browser activity rather
    // than in whichever app would otherwise handle the URL.
    target.component = ComponentName(
            resolveInfo.activityInfo.applicationInfo.packageName,
            resolveInfo.activityInfo.name)
    ctx.startActivity(target)
}

fun String.openAppURL(activity: Activity) {
    // Errors from the handler or from starting activities are caught below and only printed, so
    // the caller never sees them.
    try {
        val handler = URLHandler(this)
        val intent = handler.getIntent(activity)
        // An in-app intent replaces the current activity, which finishes after a fade transition.
        if (intent != null) {
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.my_abc_fade_in, R.anim.my_abc_fade_out)
            activity.finish()
        } else {
            if (handler.wantedHomeFragment == null) {
                this.openAsExternalURL(activity)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
