/*
 * Turns a list of places into an Observable that emits them in input order after address
 * duplicates are removed.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.Place
import rx.Observable
import rx.functions.Func1

// Keeps only the first place for each complete address.
internal object PlaceUniqueAddressFilter : Func1<List<Place>, Observable<Place>> {

    /**
     * The set holds addresses already seen; add returns false on a repeat, so addresses A, B, A
     * emit only the first two places, and null counts as one address.
     */
    override fun call(places: List<Place>): Observable<Place> = Observable.from(HashSet<Any?>().let {
        val output = mutableListOf<Place>()
        places.forEach { place ->
            if (it.add(place.completeAddress)) {
                output.add(place)
            }
        }
        output
    })
}
