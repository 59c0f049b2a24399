/*
 * Wraps the client SDK's scheduling helpers under this package's names, adds background-only
 * subscribing, and provides a delayed retry built on retryWhen. Each Java-facing top-level twin
 * gets its own JVM name.
 */
package io.dravitra.u470584465854a929095.extensions

import android.util.Log
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import io.dravitra.client.extensions.prepareAsync as clientPrepareAsync
import io.dravitra.client.extensions.subscribeAsync as clientSubscribeAsync

/*
 * The app's forms of the client SDK's prepareAsync / subscribeAsync (io work, main thread
 * results), plus background variants that never touch the main thread.
 */

fun <T> Observable<T>.prepareAsync(): Observable<T> = clientPrepareAsync()

/**
 * An extension on Observable and a top-level function taking one compile to the same static
 * signature, so this twin needs another JVM name. The subscribeAsyncOf pair below differs by arity
 * and can share a name.
 */
@JvmName("prepareAsyncOf")
fun <T> prepareAsync(observable: Observable<T>): Observable<T> = observable.clientPrepareAsync()

fun <T> Observable<T>.subscribeAsync(onNext: (T) -> Unit = {}): Subscription = clientSubscribeAsync(onNext)

fun <T> Observable<T>.subscribeAsync(onError: (Throwable) -> Unit, onNext: (T) -> Unit): Subscription =
        clientSubscribeAsync(onError, onNext)

/**
 * Here errors go to the observer's own onError rather than to a handler passed as a lambda.
 */
fun <T> Observable<T>.subscribeAsync(observer: Observer<in T>): Subscription = clientPrepareAsync().subscribe(observer)

@JvmName("subscribeAsyncOf")
fun <T> subscribeAsync(observable: Observable<T>, onNext: (T) -> Unit): Subscription =
        observable.clientSubscribeAsync(onNext)

@JvmName("subscribeAsyncOf")
fun <T> subscribeAsync(observable: Observable<T>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit): Subscription =
        observable.clientSubscribeAsync(onError, onSuccess)

/**
 * The work and its results both stay on the io scheduler, for services with no UI to update.
 */
fun <T> Observable<T>.prepareAsyncBackground(): Observable<T> = subscribeOn(Schedulers.io())

fun <T> Observable<T>.subscribeAsyncBackground(onNext: (T) -> Unit = {}): Subscription =
        prepareAsyncBackground().subscribe({ onNext(it) }, { Log.e("subscribeAsyncBackground", "unhandled error", it) })

@JvmName("subscribeAsyncBackgroundOf")
fun <T> subscribeAsyncBackground(observable: Observable<T>, onNext: (T) -> Unit): Subscription =
        observable.subscribeAsyncBackground(onNext)

/**
 * Resubscribes after each error, waiting delay seconds first, at most times times; the error that
 * comes after the last retry is passed on.
 */
fun <T> Observable<T>.retryWithDelay(delay: Long, times: Int = Int.MAX_VALUE): Observable<T> =
        retryWhen { errors ->
            var retries = 0
            // With times set to 2, the first two errors each wait delay seconds and resubscribe.
            // The third error finds retries at 2 and is passed on. Observable.timer runs on
            // RxJava's computation scheduler by default.
            errors.flatMap { error ->
                if (retries++ >= times) Observable.error<Long>(error)
                else Observable.timer(delay, TimeUnit.SECONDS)
            }
        }
