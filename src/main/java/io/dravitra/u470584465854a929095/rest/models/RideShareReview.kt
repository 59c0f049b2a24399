/*
 * Holds one ride-share review as a SimpleComment with a String id, adding parent and user ids;
 * equality and hashing use only id, and toString lists every field.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.util.Date

class RideShareReview(
        override var id: String? = null,
        override var createdDate: Date? = null,
        var parentId: String? = null,
        var userId: Long? = null,
        override var owner: User? = null,
        override var message: String? = null,
        override var rate: Int? = null) : SimpleComment<String> {
    // Reviews are identified by their id only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance never equals a RideShareReview.
        if (javaClass != other?.javaClass) return false
        if (id != (other as RideShareReview).id) return false
        return true
    }

    override fun hashCode(): Int {
        // A null id hashes to 0, so all id-less reviews share a hash and compare equal.
        return id.hashCode()
    }

    override fun toString(): String {
        return "RideShareReview(id=$id, createdDate=$createdDate, parentId=$parentId, userId=$userId, owner=$owner, message=$message, rate=$rate)"
    }
}
