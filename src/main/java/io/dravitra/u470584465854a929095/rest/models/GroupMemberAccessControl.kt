package io.dravitra.u470584465854a929095.rest.models

/**
 * PUBLIC groups take anyone who joins; PRIVATE ones wait for the owner's approval.
 */
enum class GroupMemberAccessControl {
    PUBLIC, PRIVATE
}
