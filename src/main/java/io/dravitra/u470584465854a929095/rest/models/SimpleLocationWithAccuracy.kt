/*
 * Serializable BaseLocation that also carries a fixed accuracy, which as a data-class field takes
 * part in equality.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

data class SimpleLocationWithAccuracy(
        override var latitude: Double,
        override var longitude: Double,
        val accuracy: Float
) : Serializable, BaseLocation
