/*
 * All transforms live in one Matrix. fitImage fits the drawable, centred, and resets zoom whenever
 * the drawable or the size changes. Pinches post scales and one-finger drags post translations
 * onto the matrix, and applyMatrix pulls it back into bounds after each change. zoom is the scale
 * relative to the fitted size.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * ImageView that fits its image, then lets it be zoomed with two fingers (1x to 4x) and moved
 * with one while zoomed. The image never leaves a gap at an edge it overflows.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr) {

    // Null while ImageView's constructor runs, which may already set a drawable.
    private var zoomMatrix: Matrix? = null
    private var zoom = 1f
    private val last = PointF()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val matrix = zoomMatrix ?: return false
            val newZoom = (zoom * detector.scaleFactor).coerceIn(MIN_ZOOM, MAX_ZOOM)
            // Posts only the ratio between the clamped and the current zoom. For example, at 3.5
            // with a factor of 1.5, 5.25 clamps to 4 and the matrix scales by 4 / 3.5, about 1.14.
            matrix.postScale(newZoom / zoom, newZoom / zoom, detector.focusX, detector.focusY)
            zoom = newZoom
            applyMatrix()
            return true
        }
    })

    init {
        zoomMatrix = Matrix()
        scaleType = ScaleType.MATRIX
        fitImage()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val matrix = zoomMatrix ?: return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> last.set(event.x, event.y)
            // When a finger lifts, the other finger becomes the drag anchor, so the image does not
            // jump. Lifting pointer 0 picks pointer 1; lifting any other pointer picks 0.
            MotionEvent.ACTION_POINTER_UP -> (if (event.actionIndex == 0) 1 else 0).let { last.set(event.getX(it), event.getY(it)) }
            // Drags only with one finger and no pinch running. At zoom 1, applyMatrix centres the
            // fitted image again, so a drag does not move it.
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                matrix.postTranslate(event.x - last.x, event.y - last.y)
                last.set(event.x, event.y)
                applyMatrix()
            }
        }
        // While zoomed, the parent may not intercept, so drags move the image; at the fitted size
        // the parent may take them.
        parent?.requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM)
        return true
    }

    private fun fitImage() {
        val matrix = zoomMatrix ?: return
        val d = drawable
        if (d == null || width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        matrix.setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        zoom = MIN_ZOOM
        imageMatrix = matrix
    }

    /**
     * Centres the image on an axis where it is smaller than the view, else keeps its edges outside.
     */
    private fun applyMatrix() {
        val matrix = zoomMatrix ?: return
        val d = drawable ?: return
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        matrix.mapRect(rect)
        val dx = shift(rect.left, rect.right, width.toFloat())
        val dy = shift(rect.top, rect.bottom, height.toFloat())
        matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }

    private fun shift(start: Float, end: Float, size: Float): Float = when {
        // On a 1000 px axis, an image 600 wide from 100 to 700 moves by (1000 - 600) / 2 - 100 =
        // 100 and ends up centred. One spanning 50 to 1550 moves by -50, and one spanning -600 to
        // 900 moves by 100.
        end - start <= size -> (size - (end - start)) / 2 - start
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }

    companion object {
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 4f
    }
}
