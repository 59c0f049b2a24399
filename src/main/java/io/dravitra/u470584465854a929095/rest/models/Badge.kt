/*
 * Value object holding a badge's optional type, hex colour and text.
 */
package io.dravitra.u470584465854a929095.rest.models

data class Badge(
        val type: String? = null,
        val colorHex: String? = null,
        val text: String? = null)
