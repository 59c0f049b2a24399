/*
 * Wraps one value as an event that BusType1Listener receives from an Otto bus.
 */
package io.dravitra.u470584465854a929095.models

data class BusType1<out R>(val value: R)
