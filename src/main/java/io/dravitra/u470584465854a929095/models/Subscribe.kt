/*
 * Wraps a value of any type as an Otto event that SubscribeListener receives.
 */
package io.dravitra.u470584465854a929095.models

data class Subscribe<R>(val value: R)
