/*
 * Holds a text's tags by kind and merges them into one list on demand.
 */
package io.dravitra.u470584465854a929095.rest.models

import java.io.Serializable

/**
 * The tags found in a text, by kind.
 */
class TagEntities(
        var userMentionTags: List<UserMentionTag>? = null,
        var hashTags: List<HashTag>? = null,
        var urlTags: List<URLTag>? = null
) : Serializable {

    /**
     * Built anew on each read, with mentions first, then hashtags, then links; a null list counts
     * as empty.
     */
    val allTagEntities: ArrayList<TagEntity>
        get() = ArrayList<TagEntity>(userMentionTags.orEmpty() + hashTags.orEmpty() + urlTags.orEmpty())
}
