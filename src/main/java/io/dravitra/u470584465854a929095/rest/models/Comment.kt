/*
 * A comment built from a message and an owner, stamped with the current time.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.net.Uri
import java.util.Date

class Comment(message: String?, owner: User?) : Base(), Taggable {
    var message: String? = null
    var photo: Photo? = null

    /**
     * As a transient field, this local image URI is skipped by serialization that honours
     * transient.
     */
    @Transient
    var fakeImageUri: Uri? = null
    override var tagEntities: TagEntities? = null

    /**
     * Runs after the property initializers above; if moved before them, message would be reset to
     * null.
     */
    init {
        this.message = message
        this.owner = owner
        this.createdDate = Date()
    }
}
