/*
 * Rx action that writes each emitted list of Group into MyGroupsPersistence, replacing the cached
 * groups JSON.
 */
package io.dravitra.u470584465854a929095.rest

import io.dravitra.u470584465854a929095.persistence.MyGroupsPersistence
import io.dravitra.u470584465854a929095.rest.models.Group
import rx.functions.Action1

internal class MyGroupsCacheSaver(private val myGroupsPersistence: MyGroupsPersistence) : Action1<List<Group>> {

    override fun call(t: List<Group>) {
        myGroupsPersistence.save(t)
    }

}
