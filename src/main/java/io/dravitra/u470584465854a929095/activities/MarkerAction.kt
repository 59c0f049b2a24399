/*
 * Lists the actions that can be applied to a marker.
 */
package io.dravitra.u470584465854a929095.activities

enum class MarkerAction {
    DELETE, EDIT, SET_TO_START, SET_TO_FINISH, CLEAR_ALL
}
