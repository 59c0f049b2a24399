/*
 * Wraps a value of any type as an Otto event that UnsubscribeListener receives.
 */
package io.dravitra.u470584465854a929095.models

data class Unsubscribe<R>(val value: R)
