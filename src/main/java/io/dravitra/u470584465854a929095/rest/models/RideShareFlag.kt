/*
 * Lists the flags that a RideShareData sample can carry.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class RideShareFlag {
    /**
     * Reordering these constants changes their ordinals.
     */
    START, END, POINT_OF_VIEW, BREAK, RESTAURANT, GAS_STATION, HOTEL, WATCH_OUT, SHOP, PLACE_TO_VISIT, GARAGE, BEND, USER_HOST, SIGNAL_LOST, START_FUZZ_500, START_FUZZ_2000, START_FUZZ_5000, END_FUZZ_500, END_FUZZ_2000, END_FUZZ_5000
}
