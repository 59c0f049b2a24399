package io.dravitra.u470584465854a929095.activities

/**
 * Roadbook type.
 * Available roadbook types
 */
enum class RoadbookType {
    /**
     * Normal roadbook
     */
    NORMAL,

    /**
     * Round trip roadbook
     */
    ROUND_TRIP
}
