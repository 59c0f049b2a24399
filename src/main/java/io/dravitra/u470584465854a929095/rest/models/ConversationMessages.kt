/*
 * Serializable pair of a mutable unread total and read-only sample messages.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

data class ConversationMessages(
    var totalUnreads: Int? = null,
    val samples: List<ConversationMessage>? = null
) : Serializable
