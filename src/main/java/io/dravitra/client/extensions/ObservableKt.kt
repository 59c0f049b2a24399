/*
 * Moves an Observable's work to the io scheduler and its callbacks to the main thread, and
 * subscribes with or without an error callback. The file is named ObservableExtensions for Java,
 * where each extension is a static method taking the Observable as its first argument.
 */
@file:JvmName("ObservableExtensions")

package io.dravitra.client.extensions

import android.util.Log
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

private const val TAG = "subscribeAsync"

/**
 * The work runs on the io scheduler and its results arrive on the main thread.
 */
fun <T> Observable<T>.prepareAsync(): Observable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Without the JvmName, this function and the extension would both compile to the same static
 * prepareAsync(Observable) and clash.
 */
@JvmName("prepareAsyncOf")
fun <T> prepareAsync(observable: Observable<T>): Observable<T> = observable.prepareAsync()

fun <T> Observable<T>.subscribeAsync(onError: (Throwable) -> Unit, onNext: (T) -> Unit): Subscription =
        prepareAsync().subscribe({ onNext(it) }, { onError(it) })

/**
 * Without an error callback a failure is logged, so it cannot crash the app.
 */
fun <T> Observable<T>.subscribeAsync(onNext: (T) -> Unit = {}): Subscription =
        subscribeAsync({ Log.e(TAG, "unhandled error", it) }, onNext)

/**
 * Renamed for the same reason as prepareAsyncOf.
 */
@JvmName("subscribeAsyncOf")
fun <T> subscribeAsync(observable: Observable<T>, onNext: (T) -> Unit): Subscription =
        observable.subscribeAsync(onNext)
