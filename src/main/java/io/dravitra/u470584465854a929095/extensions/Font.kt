/*
 * Enum with one constant, which names the condensed Roboto typeface.
 */
package io.dravitra.u470584465854a929095.extensions

enum class Font {
    ROBOTO_CONDENSED
}
