package io.dravitra.u470584465854a929095.activities

import io.dravitra.u470584465854a929095.rest.models.Feed
import rx.functions.Func2

// Orders feeds newest first; yields null when the second feed has no date.
internal object FeedCreatedDateComparator : Func2<Feed, Feed, Int?> {
    /**
     * Reversed arguments give descending order; a missing first date compares as below any date.
     */
    override fun call(t1: Feed, t2: Feed): Int? = t2.createdDate?.let { d2 ->
        t1.createdDate?.let { d2.compareTo(it) } ?: 1
    }
}
