/*
 * Lets a Kotlin lambda stand where an RxJava Func1 is required, forwarding each call.
 */
package io.dravitra.u470584465854a929095.activities

import rx.functions.Func1

internal class Func1Adapter<T, R>(private val function: (T) -> R) : Func1<T, R> {
    override fun call(t: T): R = function(t)
}
