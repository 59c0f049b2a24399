/*
 * Serializable like summary of total, whether a like exists and sample likes, all nullable and
 * mutable.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

data class LikeBlob(
        var total: Int?,
        var hasLike: Boolean?,
        var samples: List<Like>?
): Serializable
