package io.dravitra.u470584465854a929095.rest.models

/**
 * Optional parts of the app that an App configuration turns on.
 */
enum class Feature {
    RIDE, RIDESHARE
}
