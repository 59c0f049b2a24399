/*
 * Maps a feed to the idStr of its object, or null when the feed has no object.
 */
package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.Feed
import rx.functions.Func1

internal object FeedObjectIdExtractor : Func1<Feed, String?> {
    override fun call(feed: Feed) = feed.`object`?.idStr
}
