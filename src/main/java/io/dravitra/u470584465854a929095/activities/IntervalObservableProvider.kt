/*
 * Ignores the boolean it receives, including null, and always returns the one interval observable
 * passed to its constructor.
 */
package io.dravitra.u470584465854a929095.activities

import rx.Observable
import rx.functions.Func1

/**
 * Discards the boolean trigger and switches to the shared interval stream.
 */
internal class IntervalObservableProvider<T,R>(private val intervalObservable: Observable<Long>) :
    Func1<Boolean, Observable<Long>> {

  override fun call(b: Boolean?): Observable<Long> {
    return intervalObservable
  }
}
