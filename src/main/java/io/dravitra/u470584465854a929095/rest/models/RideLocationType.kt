/*
 * Lists the kinds of stop a RideLocation can be, which select its label and icon.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class RideLocationType {
    START, FINISH, FILL_THE_TANK, HAVE_A_BREAK, INFLATE_TIRES, SPEND_THE_NIGHT, TO_VISIT, TAKE_THE_MEAL, WAITING_POINT, BEWARE, VISIBLE_POINT
}
