/*
 * Links a user to an app with a creation date, and any part may be null.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.util.Date

data class MultiAppUser(
        val createdDate: Date? = null,
        val user: User? = null,
        val app: App? = null
)
