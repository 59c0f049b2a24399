/*
 * Groups an image's type and URL variants; every field is optional and defaults to null.
 */
package io.dravitra.u470584465854a929095.rest.models

data class Image (
        val type: String? = null,
        val providedURL: String? = null,
        val small: String? = null,
        val medium: String? = null,
        val large: String? = null
)
