/*
 * Gives header banners a shared image loader and fixed button labels, leaving images and clicks to
 * subclasses. A null URL goes straight to the callback as the splash bitmap; otherwise Picasso
 * loads into a target held in pendingTargets until the load ends.
 */
package io.dravitra.u470584465854a929095.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.dravitra.u470584465854a929095.R

abstract class SimpleUserHeaderBanner(context: Context, title: String? = null) : HeaderBanner(context, title) {

    /**
     * Decoded once, on the first null URL.
     */
    private val defaultBitmap by lazy {
        BitmapFactory.decodeResource(context.resources, R.mipmap.splash)
    }

    private val pendingTargets = mutableSetOf<Target>()

    fun loadImage(url: String?, cls: (Bitmap) -> Unit) {
        if (url == null) {
            cls(defaultBitmap)
            return
        }

        // Picasso holds targets weakly, so each target is kept in pendingTargets until loading ends.
        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }

            // A failed load never calls cls, so the caller gets no bitmap on error.
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                pendingTargets.remove(this)
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                pendingTargets.remove(this)
                // Scaled to 150 by 150 pixels whatever the source shape, so a 300 by 150 image is
                // squeezed.
                cls(Bitmap.createScaledBitmap(bitmap!!, 150, 150, true))
            }

        }
        pendingTargets.add(target)
        Picasso.with(context).load(url).placeholder(R.mipmap.splash).error(R.mipmap.splash).into(target)
    }

    override fun getPositiveText(): String = context.getString(R.string.show)

    override fun getNegativeText(): String = context.getString(R.string.show_later)


}
