/*
 * Int helpers that turn a code point into a string and darken a colour.
 */
package io.dravitra.u470584465854a929095.extensions

import android.graphics.Color

fun Int.toEmoji(): String {
    return String(Character.toChars(this))
}

fun Int.darkenColor(): Int {
    val hsv = FloatArray(3)
    Color.colorToHSV(this, hsv)
    // Scaling brightness by 0.8 takes 1.0 down to 0.8, and hue and saturation stay unchanged.
    hsv[2] *= 0.8f // value component
    return Color.HSVToColor(hsv)

}
