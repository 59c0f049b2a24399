/*
 * Reads a whole stream into one string, with the lines joined and no separators between them.
 */
package io.dravitra.u470584465854a929095.extensions

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

fun InputStream.getText(): String {
    return BufferedReader(InputStreamReader(this)).getText()
}

fun BufferedReader.getText(): String {
    val sb = StringBuilder()
    // readLines drops line terminators, so "a\nb" becomes "ab".
    for (element in readLines())
        sb.append(element)
    return sb.toString()
}
