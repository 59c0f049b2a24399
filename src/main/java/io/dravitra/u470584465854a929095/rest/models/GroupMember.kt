package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

/**
 * A user's membership of a group; two memberships are the same when they are the same user's.
 */
class GroupMember(var user: User?, var status: GroupStatus) : Serializable {

    override fun equals(other: Any?): Boolean = other is GroupMember && other.user?.idStr == user?.idStr

    override fun hashCode(): Int = user?.idStr?.hashCode() ?: 0
}
