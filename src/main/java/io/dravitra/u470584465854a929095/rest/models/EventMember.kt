package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

/**
 * A user's answer to an event; two memberships are the same when they are the same user's.
 */
class EventMember(var user: User?, var status: EventStatus) : Serializable {

    override fun equals(other: Any?): Boolean = other is EventMember && other.user?.idStr == user?.idStr

    override fun hashCode(): Int = user?.idStr?.hashCode() ?: 0
}
