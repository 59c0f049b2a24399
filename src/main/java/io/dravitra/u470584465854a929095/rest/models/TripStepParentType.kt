/*
 * Kinds of trip step parent; only ROADBOOK and EVENT map to models.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class TripStepParentType {
    ROADBOOK,
    EVENT,
    FREE
}
