/*
 * Extends Otto's Bus as a lazily created singleton. It adds typed listener overloads and a post
 * that sends events from other threads through a main-looper Handler.
 */
package io.dravitra.u470584465854a929095.utils

import android.os.Handler
import android.os.Looper

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

import io.dravitra.u470584465854a929095.models.SubscribeListener
import io.dravitra.u470584465854a929095.models.UnsubscribeListener

/**
 * The app's single Otto bus; events posted from a background thread are delivered on the main
 * thread, where the screens listen.
 */
class BusUtils private constructor() : Bus(ThreadEnforcer.ANY) {

    companion object {
        /**
         * Created on the first getInstance call; Kotlin's lazy is synchronized by default, so all
         * threads share one instance.
         */
        private val bus by lazy { BusUtils() }

        @JvmStatic
        fun getInstance(): BusUtils = bus
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun post(event: Any) {
        // From the main thread, subscribers run before post returns; from any other thread,
        // delivery is queued and happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event)
        } else {
            mainHandler.post { super.post(event) }
        }
    }

    /**
     * The cast to Any selects Bus.register(Object); without it, these overloads would call
     * themselves.
     */
    fun <T, R> register(listener: SubscribeListener<T, R>) = register(listener as Any)

    fun <T, R> register(listener: UnsubscribeListener<T, R>) = register(listener as Any)

    fun <T, R> unregister(listener: SubscribeListener<T, R>) = unregister(listener as Any)

    fun <T, R> unregister(listener: UnsubscribeListener<T, R>) = unregister(listener as Any)
}
