/*
 * Read-only, nullable fields shared by comments whose id type is T.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.util.Date

interface SimpleComment<T> {

    val id: T?
    val createdDate: Date?
    val owner: User?
    val message: String?
    val rate: Int?

}
