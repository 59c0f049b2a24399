/*
 * Lets a type expose its locality, which may be null.
 */
package io.dravitra.u470584465854a929095.rest.models

interface Localizable {
    fun getLocality(): BaseLocation?
}
