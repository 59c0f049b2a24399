/*
 * Wraps one nullable quantity, with equality and copying supplied by the data class.
 */
package io.dravitra.u470584465854a929095.rest.models

data class Motivate(
    val quantity: Int?
)
