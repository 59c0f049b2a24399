/*
 * A conversation as sent and received, with a Builder for new ones. Those read through a Session
 * carry it and can write themselves back with save; others get an error Observable.
 */
package io.dravitra.client.models

import com.fasterxml.jackson.annotation.JsonIgnore
import io.dravitra.client.Session
import rx.Observable

class Conversation {
    var id: Long? = null
    var name: String? = null
    var members: Set<User>? = null

    /**
     * Set on conversations read through a session, so that save can write them back.
     */
    @get:JsonIgnore @set:JsonIgnore
    internal var session: Session? = null

    /**
     * Sends the name and members back to the server.
     */
    fun save(): Observable<Conversation> = session?.conversation?.update(this)
            ?: Observable.error(IllegalStateException("conversation not read through a session"))

    /**
     * The set keeps the order of adding and drops users equal by id, so adding the same user twice
     * keeps one. The built conversation has no id until the server gives one.
     */
    class Builder {
        private var name: String? = null
        private val members = LinkedHashSet<User>()

        fun setName(name: String) = apply { this.name = name }

        fun addMembers(members: Collection<User>) = apply { this.members.addAll(members) }

        fun build() = Conversation().also {
            it.name = name
            // The conversation holds the builder's own set, not a copy.
            it.members = members
        }
    }
}
