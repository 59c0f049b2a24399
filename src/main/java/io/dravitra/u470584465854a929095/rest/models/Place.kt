/*
 * Holds an address split into optional parts, with a location and formatted address strings.
 */
package io.dravitra.u470584465854a929095.rest.models

data class Place (
    val country: String?,
    val district: String?,
    val state: String?,
    val postalCode: String?,
    val city: String?,
    val streetName: String?,
    val streetNumber: String?,
    val location: SimpleLocation?,
    val completeAddress: String?,
    val completeCityAddress: String?
) {
    /**
     * Gives the text before the first comma, so "Rome, Italy" yields "Rome". It gives the whole
     * string when there is no comma, and null only when completeCityAddress is null.
     */
    fun getFirstCompleteAddressElement(): String? {
        return completeCityAddress?.split(",")?.firstOrNull()
    }
}
