/*
 * Provides lazy, cached lookups of optional views for activities, dialogs, fragments, view holders
 * and plain views. Each one pairs a root getter with a finder inside OptionalView. The file also
 * draws a drawable into a marker layout for use as a map icon. A property's delegate keeps the
 * view it found until the root object changes.
 */
package io.dravitra.u470584465854a929095.extensions

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.annotation.LayoutRes
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import io.dravitra.u470584465854a929095.R

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindOptionalView(id: Int): ReadOnlyProperty<Activity, V?> =
        OptionalView(id, { it.window?.decorView }) { findViewById<View>(it) }

fun <V : View> Dialog.bindOptionalView(id: Int): ReadOnlyProperty<Dialog, V?> =
        OptionalView(id, { it.window?.decorView }) { findViewById<View>(it) }

/**
 * A dialog fragment's views live in its dialog when it builds one, else in its own view.
 */
fun <V : View> DialogFragment.bindOptionalView(id: Int): ReadOnlyProperty<DialogFragment, V?> =
        OptionalView(id, { it.dialog ?: it.view }) { dialog?.findViewById<View>(it) ?: view?.findViewById<View>(it) }

fun <V : View> Fragment.bindOptionalView(id: Int): ReadOnlyProperty<Fragment, V?> =
        OptionalView(id, { it.view }) { view?.findViewById<View>(it) }

/**
 * The item view never changes, so once a view is found it is kept for the holder's whole life.
 */
fun <V : View> RecyclerView.ViewHolder.bindOptionalView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V?> =
        OptionalView(id, { it.itemView }) { itemView.findViewById<View>(it) }

fun <V : View> View.bindOptionalView(id: Int): ReadOnlyProperty<View, V?> =
        OptionalView(id, { it }) { findViewById<View>(it) }

/**
 * Looks the view up on first read and keeps it while the root it came from stays the same, so a
 * fragment whose view is recreated gets the new one; an absent view reads as null and is looked
 * up again next time.
 */
private class OptionalView<in T, out V : View>(
        private val id: Int,
        private val root: (T) -> Any?,
        private val finder: T.(Int) -> View?
) : ReadOnlyProperty<T, V?> {

    private var cachedRoot: Any? = null
    private var cached: View? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V? {
        val currentRoot = root(thisRef)
        // Identity, not equality, decides whether the root changed. A null result leaves cached as
        // null, so the next read searches again.
        if (cached == null || cachedRoot !== currentRoot) {
            cached = thisRef.finder(id)
            cachedRoot = currentRoot
        }
        return cached as V?
    }
}

/**
 * Draws the icon inside a marker layout (the grey one unless told) and returns it as a map marker
 * icon.
 */
fun Drawable.getMarkerBitmap(context: Context, @LayoutRes layout: Int = R.layout.marker_grey_item): BitmapDescriptor {
    // With no parent given, the size attributes on the layout's root are dropped and measuring
    // alone decides the size.
    val markerView = LayoutInflater.from(context).inflate(layout, null)
    (markerView.findViewById<View>(R.id.image) as? ImageView)?.setImageDrawable(this)
    // Passing UNSPECIFIED as the whole spec lets the layout take the size it wants. Calling layout
    // afterwards places the children, so draw has positions to use.
    markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
    // Each side is at least 1 pixel, since createBitmap rejects a width or height of zero.
    val bitmap = Bitmap.createBitmap(Math.max(markerView.measuredWidth, 1), Math.max(markerView.measuredHeight, 1),
            Bitmap.Config.ARGB_8888)
    // Drawing onto a canvas backed by the bitmap writes the laid-out view into it.
    markerView.draw(Canvas(bitmap))
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}
