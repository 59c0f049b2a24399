/*
 * Zip function that pairs the list as first and the user as second. Being an object, it is one
 * shared instance with no state.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.rest.models.User

import rx.functions.Func2

/**
 * Combines the ride data list with its user so both travel downstream together.
 */
internal object RideShareDataUserZipper : Func2<List<RideShareData>, User, Pair<List<RideShareData>, User>> {
  override fun call(list: List<RideShareData>, user: User): Pair<List<RideShareData>, User> {
    return Pair(list, user)
  }
}
