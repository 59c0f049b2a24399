package io.dravitra.u470584465854a929095.rest.models

/**
 * A member's standing in a group.
 */
enum class GroupStatus {
    MEMBER, WAITING_FOR_APPROVAL
}
