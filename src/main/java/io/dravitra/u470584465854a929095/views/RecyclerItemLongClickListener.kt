/*
 * Turns long presses on RecyclerView rows into item callbacks. The list is remembered from the
 * last touch because the detector's callback only receives the event.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Reports a long press on a RecyclerView row with the row's adapter position.
 */
class RecyclerItemLongClickListener(context: Context, private val listener: OnItemClickListener) :
        RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemLongClick(view: View, position: Int)
    }

    private var recyclerView: RecyclerView? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // The detector calls this once the press has been held, with the press's coordinates,
        // which are used to find the row.
        override fun onLongPress(e: MotionEvent) {
            val view = recyclerView ?: return
            val child = view.findChildViewUnder(e.x, e.y) ?: return
            val position = view.getChildAdapterPosition(child)
            // A row without an adapter position reports nothing.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemLongClick(child, position)
            }
        }
    })

    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        // Stored before the event is fed, so the callback finds this list.
        recyclerView = view
        gestureDetector.onTouchEvent(e)
        // Never intercepts, so the rows and scrolling still get every event.
        return false
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
