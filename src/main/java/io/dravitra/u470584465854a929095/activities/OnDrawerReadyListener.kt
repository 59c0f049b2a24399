/*
 * Single-method callback through which a built Drawer is handed to listeners.
 */
package io.dravitra.u470584465854a929095.activities

import com.mikepenz.materialdrawer.Drawer

/**
 * Told once the home screen's drawer is built; registered through addDrawerListener.
 */
interface OnDrawerReadyListener {
    fun onDrawerReady(drawer: Drawer)
}
