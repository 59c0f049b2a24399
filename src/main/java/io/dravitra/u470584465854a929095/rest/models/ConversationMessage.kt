/*
 * Message with optional text and photo, plus mutable tag entities.
 */
package io.dravitra.u470584465854a929095.rest.models

data class ConversationMessage(
    val message: String? = null,
    val photo: Photo? = null
) : Base(), Taggable {
    override var tagEntities: TagEntities? = null
}
