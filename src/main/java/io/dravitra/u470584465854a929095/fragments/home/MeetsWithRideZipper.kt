/*
 * Rx two-input combiner that joins a list of meets with one ride into a Pair, meets first, so
 * later steps read them as first and second.
 */
package io.dravitra.u470584465854a929095.fragments.home

import io.dravitra.u470584465854a929095.rest.models.RideShareMeet
import io.dravitra.u470584465854a929095.rest.models.RideShareRide

import rx.functions.Func2

internal object MeetsWithRideZipper :
    Func2<List<RideShareMeet>, RideShareRide, Pair<List<RideShareMeet>, RideShareRide>> {
    /**
     * Pairs the meets with their ride so both reach the next step together.
     */
    override fun call(meets: List<RideShareMeet>, ride: RideShareRide): Pair<List<RideShareMeet>, RideShareRide> {
        // Nothing is checked; both values are passed on as received, an empty meet list included.
        return Pair(meets, ride)
    }
}
