/*
 * A single shared, stateless Func1 for RxJava filter steps that lets a ride list through only when
 * its first ride carries an id.
 */
package io.dravitra.u470584465854a929095.fragments.home

import io.dravitra.u470584465854a929095.rest.models.RideShareRide

import rx.functions.Func1

internal object FirstRideHasIdFilter : Func1<List<RideShareRide>, Boolean> {
    /**
     * True only when the first ride has an id; an empty list gives false.
     */
    override fun call(it: List<RideShareRide>): Boolean {
        return !it.isEmpty() && it[0].rideId != null
    }
}
