/*
 * Models a conversation that updates and deletes itself through the backend's conversation
 * service, using idStr parsed as a Long for the id.
 */
package io.dravitra.u470584465854a929095.rest.models

import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.Backend
import rx.Observable

data class Conversation(
    var name: String? = null,
    var members: List<User>? = null,
    val messages: ConversationMessages? = null
) : Base() {

    override fun update(backend: Backend): Observable<*> {
        // The update body carries only name and members, so messages are never sent; a null idStr
        // yields a null id.
        return backend.conversation.update(
            idStr?.toLong(),
            Conversation(name = name, members = members)
        ).prepareAsync()
    }

    override fun delete(backend: Backend) {
        backend.conversation.delete(idStr?.toLong()).subscribeAsync()
    }
}
