/*
 * A plain mutable row model read by NavigationDrawerAdapter; active is set apart from the
 * constructor and starts as false.
 */
package io.dravitra.u470584465854a929095.adapters.models

/**
 * One row of the navigation drawer. image is a Drawable or the URL of a photo; a counter of 0
 * shows nothing; the active row is the screen shown.
 */
class NavigationDrawer(var image: Any? = null, var text: String? = null, var counter: Int = 0) {
    var active: Boolean = false
}
