/*
 * Holds a user flag's text, image, link and description; Serializable for Java serialization.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

data class UserFlag(
    val text: String?,
    val imageUrl: String?,
    val link: String?,
    val linkText: String?,
    val description: String?

) : Serializable
