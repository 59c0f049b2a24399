/*
 * A Serializable contract that exposes a non-null latitude and longitude as doubles.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

interface BaseLocation : Serializable {
    val latitude: Double
    val longitude: Double
}
