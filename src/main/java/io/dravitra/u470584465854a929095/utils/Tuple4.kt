/*
 * Generic immutable four-value holder with data-class equality, copy and destructuring.
 */
package io.dravitra.u470584465854a929095.utils

data class Tuple4<T, X, V, W>(val first: T, val second: X, val third: V, val fourth: W)
