package io.dravitra.u470584465854a929095.dialogs.fragments

import java.io.Serializable

/**
 * Serializable so a filter can be put into a Bundle; queryMap holds string name-value pairs.
 */
interface QueryFilter : Serializable {
    val queryMap: Map<String, String>

}
