package io.dravitra.u470584465854a929095.rest.models

/**
 * PUBLIC events take anyone who joins; PRIVATE ones wait for the owner's confirmation.
 */
enum class EventMemberAccessControl {
    PUBLIC, PRIVATE
}
