/*
 * Enumerates ten activity kinds, from PUBLISH and EDIT through JOIN, LEAVE and REMOVE.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class ActivityType {
    PUBLISH,
    EDIT,
    DELETE,
    LIKE,
    DISLIKE,
    JOIN,
    LEAVE,
    MENTION,
    ADD,
    REMOVE
}
