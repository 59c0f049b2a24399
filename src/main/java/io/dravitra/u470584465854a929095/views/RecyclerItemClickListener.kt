/*
 * Turns single taps on RecyclerView rows into item clicks by feeding touch events to a
 * GestureDetector while never intercepting them.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Reports a tap on a RecyclerView row with the row's adapter position.
 */
class RecyclerItemClickListener(context: Context, private val listener: OnItemClickListener) :
        RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returns true only for a completed tap, so scrolls and long presses report nothing.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    })

    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val child = view.findChildViewUnder(e.x, e.y)
        // Events outside any row never reach the detector, because the && stops first.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            val position = view.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position)
            }
        }
        // Returning false leaves the events to the rows and to scrolling, which is also why
        // onTouchEvent below stays empty.
        return false
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
