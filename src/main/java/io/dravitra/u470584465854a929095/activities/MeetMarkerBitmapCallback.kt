/*
 * Draws a custom marker view, holding the given profile bitmap, into a new bitmap and wraps it in
 * MarkerOptions at the meet's location. The view is measured and laid out offscreen, and its
 * background and content are painted onto an ARGB_8888 canvas. The finished options go to the
 * callback. Each call builds a fresh bitmap sized to the view's measured size.
 */
package io.dravitra.u470584465854a929095.activities

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions

import io.dravitra.u470584465854a929095.extensions.toLatLng
import io.dravitra.u470584465854a929095.rest.models.RideShareMeet

/**
 * Turns a loaded profile bitmap into a map marker for the meet; the marker is delivered through
 * the callback rather than returned.
 */
class MeetMarkerBitmapCallback(private val profileImageView: ImageView?, private val customMarkerLayout: View, private val callback: (MarkerOptions) -> Unit, private val meet:RideShareMeet) :
        (Bitmap) -> Unit {
    override fun invoke(bm: Bitmap) {
        // Set before the measure below, so measuring sees the new image; throws
        // NullPointerException when profileImageView is null.
        profileImageView!!.setImageBitmap(bm)
        // The layout is not attached to a window, so it has to be measured and laid out by hand,
        // or its measured size stays zero and createBitmap fails.
        customMarkerLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        customMarkerLayout.layout(0, 0, customMarkerLayout.measuredWidth, customMarkerLayout.measuredHeight)

        customMarkerLayout.buildDrawingCache()
        // The icon matches the measured size, so a layout measuring 120 by 140 px gives a 120 by
        // 140 marker bitmap.
        val bitmap = android.graphics.Bitmap.createBitmap(customMarkerLayout.measuredWidth, customMarkerLayout.measuredHeight, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        // Drawing with SRC_IN on a fresh, fully transparent bitmap leaves it transparent, so the
        // white does not show.
        canvas.drawColor(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
        customMarkerLayout.getBackground()?.draw(canvas)
        customMarkerLayout.draw(canvas)
        // Throws if the meet location does not convert to a LatLng; the title is null when the
        // meet has no owner.
        callback(MarkerOptions()
                .position(meet.location.toLatLng()!!)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .title(meet.owner?.displayedName))
    }
}
