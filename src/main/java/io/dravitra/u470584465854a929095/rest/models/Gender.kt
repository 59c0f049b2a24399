/*
 * An enum of just two values, MALE and FEMALE, with no members.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class Gender {
    MALE, FEMALE
}
