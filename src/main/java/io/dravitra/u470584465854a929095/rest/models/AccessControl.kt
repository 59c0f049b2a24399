/*
 * Lists the three access levels that Base stores in accessControl.
 */
package io.dravitra.u470584465854a929095.rest.models

enum class AccessControl {
    PUBLIC,
    PRIVATE,
    FRIEND
}
