/*
 * Serializable BaseLocation made of a latitude and longitude pair, with data-class value equality.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

data class SimpleLocation(
        override var latitude: Double,
        override var longitude: Double
) : Serializable, BaseLocation
