/*
 * Reuses WallFragment's feed list to show feed search results for one suggestion, with matches
 * highlighted. It supplies the search observable page by page and taps each page to report through
 * the optional callback whether it had results. Publishing, photo upload and the FAB are switched
 * off.
 */
package io.dravitra.u470584465854a929095.fragments.search

import android.content.Intent
import android.graphics.drawable.Drawable

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.mikepenz.fontawesome_typeface_library.FontAwesome

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity.QuerySuggestion
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.fragments.WallFragment
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.WallTextable
import io.dravitra.u470584465854a929095.utils.IconUtils

import rx.Observable

class SearchFeedFragment(private val searchSuggestion: SearchSuggestion = QuerySuggestion(""), private val onResultCallback: ((hasResult: Boolean) -> Unit)? = null) : WallFragment() {

    private val searchActivity: SearchActivity by lazy {
        activity as SearchActivity
    }

    override val wallTextableObservable: Observable<WallTextable> get() {
        // Each access builds a new cached observable, so the cache only dedupes subscribers of
        // that one instance.
        return (searchActivity.backend.accountGetFromCache as Observable<WallTextable>).cache()
    }

    override fun getFeedsObservable(wallTextable: WallTextable, page: Int): Observable<List<Feed>> {
        // The highlight is set before the page is returned, so items bound from it are
        // highlighted.
        adapter.highlightText = searchSuggestion.getBody()
        // cache() lets this callback subscription and WallFragment's own subscription share one
        // request instead of running the search twice.
        return searchActivity.getFeedSearchObservable(searchSuggestion, page, 10).cache().also {
            subscribeAsync(it, onNext = {
                onResultCallback?.invoke(it.isNotEmpty())
            })
        }
    }

    /**
     * The given intent and wall item are ignored, and HomeActivity is always opened.
     */
    override fun getPublishActivityIntent(wallTextable: WallTextable, intent: Intent): Intent = Intent(context, HomeActivity::class.java)

    override val emptyText: String get() = getString(R.string.no_results)

    override val emptyTextIcon: Drawable? get() = IconUtils.getIcon(context, FontAwesome.Icon.faw_frown, R.color.colorFifth).sizeDp(42)

    override fun getPhotoUploadSelector(): Int {
        return -1
    }

    override fun showFABButton(): Boolean {
        return false
    }

}
