/*
 * Generic immutable triple; data class gives equality, copy and destructuring.
 */
package io.dravitra.u470584465854a929095.utils

data class Tuple3<T, X, V>(val first: T, val second: X, val third: V)
