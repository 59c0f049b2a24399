/*
 * Holds one mutable value so it can be replaced through a shared reference.
 */
package io.dravitra.u470584465854a929095.models

data class Box<T>(var value: T)
