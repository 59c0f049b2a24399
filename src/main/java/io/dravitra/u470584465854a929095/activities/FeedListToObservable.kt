/*
 * Turns a list of feeds into an Observable that emits each feed in list order, then completes; an
 * empty list completes at once.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.Feed
import rx.Observable
import rx.functions.Func1

internal object FeedListToObservable : Func1<List<Feed>, Observable<Feed>> {
    override fun call(feeds: List<Feed>) = Observable.from(feeds)
}
