/*
 * Trip states: unknown, not ready, finished, in progress, and time buckets that Trip maps to
 * display text and colors.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class TripStatus {
    UNKNOWN
    ,NOT_READY
    ,FINISH
    ,IN_PROGRESS
    ,IN_LESS_THAN_ONE_DAY
    ,IN_LESS_THAN_THREE_DAYS
    ,IN_LESS_THAN_ONE_WEEK
    ,IN_LESS_THAN_TWO_WEEKS
    ,IN_LESS_THAN_ONE_MONTH
    ,IN_MORE_THAN_ONE_MONTH
    ,IN_MORE_THAN_SIX_MONTHS
}
