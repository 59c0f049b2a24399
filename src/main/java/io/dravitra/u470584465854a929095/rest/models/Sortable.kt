/*
 * Contract for types that expose an optional string to sort by.
 */
package io.dravitra.u470584465854a929095.rest.models

interface Sortable {

    val sortString: String?
}
