/*
 * The user model filled from the server's JSON, with equality by id and the photo's best URL
 * picked by bodyImageURL.
 */
package io.dravitra.client.models

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * A user as the client reads it; two users with the same id are equal.
 */
open class User {
    var id: Long? = null
    var firstName: String? = null
    var lastName: String? = null
    var displayedName: String? = null
    var displayedPhoto: Photo? = null

    class Photo {
        var mediumURL: String? = null
        var highURL: String? = null

        /**
         * Prefers the high URL, else the medium one; JsonIgnore keeps this value out of serialised
         * JSON.
         */
        val bodyImageURL: String?
            @JsonIgnore get() = highURL ?: mediumURL
    }

    override fun equals(other: Any?) = other is User && id != null && id == other.id

    /**
     * A null id hashes to 0; equal users share an id and so share a hash.
     */
    override fun hashCode() = id?.hashCode() ?: 0
}
