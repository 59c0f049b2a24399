/*
 * Groups the Badge enum of marks that a wall item may carry.
 */
package io.dravitra.u470584465854a929095.rest.models

/**
 * Wall activity markers.
 */
class WallActivity {
    /**
     * A mark the server puts on a wall item, e.g. PINNED keeps it on top.
     */
    enum class Badge {
        PINNED
    }
}
