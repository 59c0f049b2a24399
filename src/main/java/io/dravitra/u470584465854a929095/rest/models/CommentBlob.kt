/*
 * A Serializable comment count plus a sample list, both nullable.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

data class CommentBlob(
    var total: Int?,
    var samples: MutableList<Comment>?
):Serializable
