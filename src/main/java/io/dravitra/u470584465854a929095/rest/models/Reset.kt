/*
 * Mutable, nullable username and email pair; both default to null.
 */
package io.dravitra.u470584465854a929095.rest.models

class Reset(
    var username: String? = null,
    var email: String? = null
)
