/*
 * Emits each item of a mixed suggestion list separately through an Observable, keeping list order.
 */
package io.dravitra.u470584465854a929095.activities

import rx.Observable
import rx.functions.Func1

internal object SuggestionsFlattener : Func1<List<Any>, Observable<Any>> {
    override fun call(items: List<Any>): Observable<Any> = Observable.from(items)
}
