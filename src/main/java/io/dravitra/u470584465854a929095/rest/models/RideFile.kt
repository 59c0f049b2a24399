/*
 * Carries the content of a file as one string in an immutable data class.
 */
package io.dravitra.u470584465854a929095.rest.models

data class RideFile(
        val fileContent: String
)
