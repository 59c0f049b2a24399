package io.dravitra.u470584465854a929095.rest.models

/**
 * A member's answer to an event and where it stands with the free seats.
 */
enum class EventStatus {
    NO_RESPONSE,
    WANT_TO_PARTICIPATE,
    WAITING_CONFIRMATION,
    WAITING_FOR_FREE_SEAT,
    CONFIRMED,
    NOT_AVAILABLE,
    HAS_CANCELLED,
    HAS_CANCELLED_AFTER_HAVING_CONFIRMED
}
