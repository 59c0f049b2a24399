/*
 * All fields default to null, so any subset can be set, including a total and the last
 * Notification.
 */
package io.dravitra.u470584465854a929095.rest.models

data class PreviewNotification(
    val configId: String? = null,
    val type: String? = null,
    val id: Long? = null,
    val idStr: String? = null,
    val total: Int? = null,
    val lastNotification: Notification? = null
)
