package io.dravitra.u470584465854a929095.activities

/**
 * Defines the action mode of the app.
 */
 enum class ActionMode {
    /**
     * Declaration order sets each ordinal, so reordering changes those values.
     */
    SEARCH,
    NAVIGATION,
    SELECT_MARKER,
    INVERT_RIDE,
    CHANGE_ROAD_TYPE,
    CHANGE_ROAD_TYPE_AND_BOUNDS
}
