/*
 * An Android search screen where a floating search bar suggests matches as the user types, and
 * choosing or submitting one runs a search whose results fill a tabbed pager. Typing calls
 * doSuggest, which joins cached friends and groups, filtered by name, with remote user, hashtag
 * and place lookups into one suggestion list; an empty query shows the stored history instead.
 * Submitting goes through doSearchAndSaveQuery, which stores the choice in shared preferences as a
 * "body|type|id" string and then rebuilds the pager, with a feed page first and, unless the screen
 * was opened for one source, user, group, event and ride pages. The public get...SearchObservable
 * methods turn a suggestion into backend list requests, and the suggestion's class picks filters
 * such as coordinates, owner id or member id. State shared across these paths includes
 * searchFromId, the collected validSuggestions and localDataSuggestionsSet, which marks
 * suggestions that came from the local cache.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.SearchFragmentPagerAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.copyToClipboard
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.removeAccents
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.fragments.search.EventFragment
import io.dravitra.u470584465854a929095.fragments.search.GroupFragment
import io.dravitra.u470584465854a929095.fragments.search.RideFragment
import io.dravitra.u470584465854a929095.fragments.search.SearchFeedFragment
import io.dravitra.u470584465854a929095.fragments.search.UserFragment
import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.HashTag
import io.dravitra.u470584465854a929095.rest.models.Place
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.DateParser
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.Date

import rx.Observable
import rx.Subscription

class SearchActivity : BaseActivity() {

    /**
     * Intent extra keys read in onCreate and the lazy fields. SEARCH carries a URL-encoded query
     * that runs at start, SEARCH_HINT_TEXT fills the empty-state text, SEARCH_FROM_ID and
     * SEARCH_FROM_TYPE limit the search to one source, and SEARCH_LIST opens a single group or
     * event list.
     */
    companion object {
        const val SEARCH = "search"
        const val SEARCH_HINT_TEXT = "searchHintText"
        const val SEARCH_FROM_ID = "searchFromId"
        const val SEARCH_FROM_TYPE = "searchFromType"
        const val SEARCH_LIST = "searchList"
    }

    /**
     * Wraps a raw typed query so the search helpers can read it through body. Every suggestion
     * writes its body to the parcel, and each CREATOR reads it back as a QuerySuggestion.
     */
    data class QuerySuggestion(val query: String) : SearchSuggestion {

        constructor(parcel: Parcel) : this(parcel.readString())

        override fun getBody() = query

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(body)
        }

        companion object CREATOR : Parcelable.Creator<QuerySuggestion> {
            override fun createFromParcel(parcel: Parcel): QuerySuggestion {
                return QuerySuggestion(parcel)
            }

            override fun newArray(size: Int): Array<QuerySuggestion?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Wraps a backend entity, such as a cached friend or group or a remote user, so the bar shows
     * its displayed name. Equality and hash use only base.idStr, so two wrappers of the same
     * entity match, and localDataSuggestionsSet.contains finds an item that was rebuilt from a
     * later emission.
     */
    class DataSuggestion(val base: Base) : SearchSuggestion {

        /**
         * An entity without a displayed name shows an empty body, and doShowSearchSuggestions
         * removes duplicates by body, so several nameless entries collapse into one row.
         */
        override fun getBody() = base.displayedName ?: ""

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(body)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false
            return base.idStr == (other as DataSuggestion).base.idStr
        }

        override fun hashCode(): Int {
            return base.idStr.hashCode()
        }

        companion object CREATOR : Parcelable.Creator<QuerySuggestion> {
            override fun createFromParcel(parcel: Parcel): QuerySuggestion {
                return QuerySuggestion(parcel)
            }

            override fun newArray(size: Int): Array<QuerySuggestion?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The body puts the "#" back, so getSearchSuggestion("#bike") yields hashTag "bike" and body
     * "#bike". Data class equality compares the tag text.
     */
    data class HashTagSuggestion(val hashTag: String) : SearchSuggestion {

        override fun getBody() = "#${hashTag}"

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(body)
        }

        companion object CREATOR : Parcelable.Creator<QuerySuggestion> {
            override fun createFromParcel(parcel: Parcel): QuerySuggestion {
                return QuerySuggestion(parcel)
            }

            override fun newArray(size: Int): Array<QuerySuggestion?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Built from remote place results. The body is the trimmed city address, or the "undefined"
     * string when the address is null. A place with a location switches the search helpers to
     * coordinate filters, and saveQueryInHistory never stores a place.
     */
    private data class PlaceSuggestion(val context: Context, val place: Place) : SearchSuggestion {

        override fun getBody() = place.completeCityAddress?.trim() ?: context.getString(R.string.undefined)

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(body)
        }

        companion object CREATOR : Parcelable.Creator<QuerySuggestion> {
            override fun createFromParcel(parcel: Parcel): QuerySuggestion {
                return QuerySuggestion(parcel)
            }

            override fun newArray(size: Int): Array<QuerySuggestion?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Parses a stored history line written by SearchHistory.toString. For example, "Alice|User|42"
     * gives body "Alice", type "User" and id "42", while "bike|null|null" gives body "bike" with a
     * null type and id, because the literal "null" produced by string interpolation is turned back
     * into null.
     */
    private class HistoryQuerySuggestion(val query: String) : SearchSuggestion {

        override fun getBody() = values.getOrNull(0) ?: "None"

        /**
         * The second field decides the row icon in the bind callback and the eventMembers filter
         * in getEventSearchObservable.
         */
        val type
            get() = values.getOrNull(1).let { if (it.isNullOrEmpty() || it == "null") null else it }
        val id
            get() = values.getOrNull(2).let { if (it.isNullOrEmpty() || it == "null") null else it }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(body)
        }

        /**
         * Equality uses the body alone, so two history entries with the same text but different
         * types count as one, and the toSet in saveQueryInHistory keeps only the first.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false
            return body == (other as HistoryQuerySuggestion).body
        }

        override fun hashCode(): Int {
            return body.hashCode()
        }

        /**
         * Parsed once during construction. The getters above read it only after construction has
         * finished, so its place after them does not matter.
         */
        private val values = SearchHistory.fromString(query)

        companion object CREATOR : Parcelable.Creator<QuerySuggestion> {
            override fun createFromParcel(parcel: Parcel): QuerySuggestion {
                return QuerySuggestion(parcel)
            }

            override fun newArray(size: Int): Array<QuerySuggestion?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Converts between suggestions and the pipe-separated strings kept in the preference array.
     * fromString splits on every "|".
     */
    object SearchHistory {
        fun fromString(string: String): Array<String> {
            return string.split("|").toTypedArray()
        }

        /**
         * A DataSuggestion stores its body, entity type and idStr. A HistoryQuerySuggestion
         * returns its original line unchanged, so choosing a history entry again keeps its type
         * and id. Any other suggestion stores its body with two nulls, so
         * HashTagSuggestion("bike") becomes "#bike|null|null".
         */
        fun toString(searchSuggestion: SearchSuggestion): String {
            val values = if (searchSuggestion is DataSuggestion) {
                arrayOf<String?>(searchSuggestion.body, searchSuggestion.base.type, searchSuggestion.base.idStr)
            } else if (searchSuggestion is HistoryQuerySuggestion) {
                return searchSuggestion.query
            } else {
                arrayOf<String?>(searchSuggestion.body, null, null)
            }
            return "${values[0]}|${values[1]}|${values[2]}"
        }
    }

    /**
     * Every view is bound as optional and used through safe calls, so a view missing from the
     * layout is skipped rather than causing a crash.
     */
    private val coordinatorLayout by bindOptionalView<CoordinatorLayout>(R.id.coordinator_layout)
    private val viewPager by bindOptionalView<ViewPager>(R.id.pager)
    private val tabLayout by bindOptionalView<TabLayout>(R.id.tab_layout)
    private val rootRelativeLayout by bindOptionalView<RelativeLayout>(R.id.root_relative_layout)
    private val floatingSearchView by bindOptionalView<FloatingSearchView>(R.id.floating_search_view)
    private val emptyContentTextView by bindOptionalView<TextView>(R.id.empty_content)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)

    /**
     * The adapter's fragments list is changed directly by onCreate, doSearch and
     * removeAllFragments, and each change is followed by notifyDataSetChanged.
     */
    private val searchPagerAdapter by lazy {
        SearchFragmentPagerAdapter(supportFragmentManager)
    }

    private val mySharedPrefs by lazy {
        MySharedPrefs(applicationContext)
    }

    /**
     * Collects suggestions from the local and remote streams for the current query. It is cleared
     * at each doSuggest, and both streams append to it through doShowSearchSuggestions, which is
     * why it uses a synchronized wrapper.
     */
    private val validSuggestions: MutableList<SearchSuggestion> = Collections.synchronizedList(mutableListOf())
    /**
     * cache() replays the first result of the zipped stream, so the backend cache is read once and
     * each later doSuggest only filters the replayed items.
     */
    private val suggestions: Observable<Base> by lazy {
        // cached friends and groups, emitted one by one
        Observable.zip(backend.friendsGetFromCache, backend.myGroupsGetFromCache, SuggestionsMerger)
            .flatMap(SuggestionsFlattener).cache() as Observable<Base>
    }

    /**
     * Reads 0 when the extra is missing. Any positive value limits the search to one source: tabs
     * stay hidden, doSearch adds only the feed page, and feed, ride and event requests use it as a
     * filter.
     */
    private val searchFromId: Long by lazy {
        intent.getLongExtra(SEARCH_FROM_ID, 0L)
    }

    private val searchFromType: String? by lazy {
        intent.getStringExtra(SEARCH_FROM_TYPE)
    }

    private var localSuggestionsSubscription: Subscription? = null
    private var remoteSuggestionsSubscription: Subscription? = null

    /**
     * Holds the local-cache matches for the latest query and stays null until the first local
     * result arrives. It makes matching rows bold and adds q_show_private_content to feed
     * searches.
     */
    private var localDataSuggestionsSet: Set<SearchSuggestion>? = null
    private var localHistoryDataSuggestionsSet: Set<SearchSuggestion>? = null

    /**
     * Each icon is built lazily, tinted and sized to 24dp, and then reused for every suggestion
     * row and as a Picasso placeholder.
     */
    private val userIcon by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_person, R.color.colorFourth).sizeDp(24)
    }
    private val eventIcon by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_event, R.color.colorFourth).sizeDp(24)
    }
    private val groupIcon by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_forum, R.color.colorFourth).sizeDp(24)
    }
    private val locationIcon by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_location_on, R.color.colorFourth).sizeDp(24)
    }
    private val historyIcon by lazy {
        IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_history, R.color.colorFourth).sizeDp(24)
    }
    private val hashTagIcon by lazy {
        IconUtils.getIcon(this, FontAwesome.Icon.faw_hashtag, R.color.colorFourth).sizeDp(24)
    }

    /**
     * All listeners are wired before the intent extras are read, so a SEARCH extra can run
     * doSearchAndSaveQuery with the pager and search bar ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_search)
        initSnackNotification(coordinatorLayout)
        // Shown on every creation before any other setup. It can be cancelled, and its OK button
        // does nothing beyond closing the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.search_not_active_title)
            .setMessage(R.string.search_not_active_message)
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok) { dialogInterface, i -> }
            .show()
        //
        // init design
        //
        sharedApp.let {
            // The theme and primary color are applied only when sharedApp and its color are
            // present. Otherwise the layout keeps its own colors.
            it?.changeTheme(this)
            it?.primaryColor?.toColor()?.let { color ->
                rootRelativeLayout?.setBackgroundColor(color)
                tabLayout?.let {
                    it.setSelectedTabIndicatorColor(color)
                    it.setTabTextColors(ColorStateList.valueOf(color))
                }
            }
        }
        viewPager?.let {
            it.adapter = searchPagerAdapter
            // A limit of 5 keeps the feed, users, groups, events and rides pages alive together,
            // so switching tabs does not recreate them.
            it.offscreenPageLimit = 5
        }
        // Tabs and pages are kept in step in both directions: choosing a tab scrolls the pager,
        // and swiping a page selects the tab at the same position.
        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.setCurrentItem(tab.position, true)
            }
        })
        viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                tabLayout?.getTabAt(position)?.select()
            }
        })
        // Tapping the empty-state text focuses the bar. That fires onFocus, which runs doSuggest
        // with any text already present.
        emptyContentTextView?.setOnClickListener {
            floatingSearchView?.setSearchFocused(true)
        }
        with(emptyContentTextView) {
            this?.setText(getString(R.string.search_description))
            this?.setCompoundDrawablesWithIntrinsicBounds(null,
                IconUtils.getIcon(this@SearchActivity, GoogleMaterial.Icon.gmd_search, R.color.colorSeventh)
                    .sizeDp(42),
                null,
                null)
        }
        // Clearing passes null, which doSuggest treats like an empty query: the pager is emptied
        // and the history list is shown.
        floatingSearchView?.setOnClearSearchActionListener {
            doSuggest(null)
        }
        floatingSearchView?.setOnQueryChangeListener { oldQuery, newQuery ->
            // recherche suggest
            doSuggest(newQuery)
        }
        floatingSearchView?.setOnFocusChangeListener(object : FloatingSearchView.OnFocusChangeListener {
            override fun onFocusCleared() {
            }

            override fun onFocus() {
                floatingSearchView?.query?.let {
                    doSuggest(it)
                }
            }
        })
        // Rows are reused, so the icon and typeface are reset before each bind. The icon is chosen
        // by class, and for history entries by their stored type. The specific history types are
        // tested before the generic history case, which would otherwise take them all.
        floatingSearchView?.setOnBindSuggestionCallback { suggestionView, leftIcon, textView, item, itemPositionBackend ->
            leftIcon.setImageDrawable(null)
            textView.typeface = Typeface.DEFAULT
            if (item is PlaceSuggestion) {
                leftIcon.setImageDrawable(locationIcon)
            } else if (item is HistoryQuerySuggestion && item.type == "User") {
                leftIcon.setImageDrawable(userIcon)
            } else if (item is HistoryQuerySuggestion && item.type == "Group") {
                leftIcon.setImageDrawable(groupIcon)
            } else if (item is HistoryQuerySuggestion && item.type == "Event") {
                leftIcon.setImageDrawable(eventIcon)
            } else if (item is HistoryQuerySuggestion) {
                leftIcon.setImageDrawable(historyIcon)
            } else if (item is HashTagSuggestion) {
                leftIcon.setImageDrawable(hashTagIcon)
            } else if (item is QuerySuggestion) {
                // A suggestion restored from saved state carries only its text, so no icon is drawn.
            } else {
                // Every suggestion not matched above is treated as a DataSuggestion, and the cast
                // throws for any other SearchSuggestion type.
                item as DataSuggestion
                item.base.apply {
                    // Users and every type other than "Event" load the entity's medium photo
                    // through Picasso, with the matching icon as placeholder and error image.
                    // Without a photo URL, only the icon is shown.
                    when (type) {
                        "User" -> {
                            if (displayedPhoto?.mediumURL != null) {
                                Picasso.with(this@SearchActivity)
                                    .load(displayedPhoto!!.mediumURL!!)
                                    .fit()
                                    .centerCrop()
                                    .placeholder(userIcon)
                                    .error(userIcon)
                                    .into(leftIcon)
                            } else {
                                leftIcon.setImageDrawable(userIcon)
                            }
                        }
                        "Event" -> leftIcon.setImageDrawable(eventIcon)
                        else -> {
                            if (displayedPhoto?.mediumURL != null) {
                                Picasso.with(this@SearchActivity)
                                    .load(displayedPhoto?.mediumURL!!)
                                    .fit()
                                    .centerCrop()
                                    .placeholder(groupIcon)
                                    .error(groupIcon)
                                    .into(leftIcon)
                            } else {
                                leftIcon.setImageDrawable(groupIcon)
                            }
                        }
                    }
                }
                // Bold marks rows that came from the local friends and groups cache, matched by
                // idStr.
                if (localDataSuggestionsSet?.contains(item) == true) {
                    textView.typeface = Typeface.DEFAULT_BOLD
                }
            }
        }
        // The keyboard search action passes the raw text, which getSearchSuggestion parses. A
        // clicked suggestion is passed as an object, so its class, type and id carry into the
        // search.
        floatingSearchView?.setOnSearchListener(object : FloatingSearchView.OnSearchListener {
            override fun onSearchAction(currentQuery: String?) {
                doSearchAndSaveQuery(currentQuery)
            }

            override fun onSuggestionClicked(searchSuggestion: SearchSuggestion?) {
                doSearchAndSaveQuery(searchSuggestion)
            }
        })

        floatingSearchView?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.clear_history -> {
                    // Storing an empty array empties the history that doSuggest shows for an empty
                    // query.
                    mySharedPrefs.searchHistory = arrayOf()
                }
                R.id.copy_link -> {
                    // Copies the URL built from the text currently in the bar; see getSearchURL.
                    getSearchURL().copyToClipboard(this@SearchActivity)
                }
                R.id.create -> startActivity(Intent(this, NewGroupActivity::class.java))
            }
        }
        // The hint text replaces the search description set above.
        intent.getStringExtra(SEARCH_HINT_TEXT)?.let {
            val text = "${getString(R.string.wall_search_for)} \"$it\""
            emptyContentTextView?.setText(text)
        }
        intent.getStringExtra(SEARCH)?.let {
            // The single-argument URLDecoder.decode uses the platform default charset. The decoded
            // text is placed in the bar, searched and saved to history.
            val query = URLDecoder.decode(it)
            floatingSearchView?.setSearchText(query)
            doSearchAndSaveQuery(query)
        }
        // A list of all groups (with an entry to create one) or all events, on its page alone.
        intent.getStringExtra(SEARCH_LIST)?.let {
            emptyContentTextView?.visibility = View.GONE
            tabLayout?.visibility = View.GONE
            rootRelativeLayout?.setBackgroundColor(resources.getColor(R.color.colorEight))
            // In list mode, the pager holds a single group or event page built from an empty
            // QuerySuggestion, and the tabs stay hidden.
            searchPagerAdapter.fragments.add(if (it == "Group") GroupFragment(QuerySuggestion("")) else EventFragment(QuerySuggestion("")))
            searchPagerAdapter.notifyDataSetChanged()
            // Only the group list inflates the search_groups overflow menu, and the menu listener
            // above handles its clicks.
            if (it == "Group") floatingSearchView?.inflateOverflowMenu(R.menu.search_groups)
        }
    }

    /**
     * Returns early when tabs already exist, so repeated showSearchResults calls add no
     * duplicates. The five tabs follow the order of the pages added in doSearch, which keeps tab
     * and page positions in step.
     */
    private fun loadTabs() {
        tabLayout?.let {
            if (it.tabCount > 0) {
                return
            }
            if (searchFromId > 0L) {
                it.visibility = View.GONE
                return
            }
            it.addTab(it.newTab()
                .setText(getString(R.string.title_feeds).toUpperCase()))
            it.addTab(it.newTab()
                .setText(getString(R.string.title_users).toUpperCase()))
            it.addTab(it.newTab().setText(getString(R.string.groups).toUpperCase()))
            it.addTab(it.newTab().setText(getString(R.string.events).toUpperCase()))
            it.addTab(it.newTab().setText(getString(R.string._rides).toUpperCase()))

            it.visibility = View.VISIBLE
        }
    }

    /**
     * Removing the tabs lets the next loadTabs call build them again, after its tabCount check.
     */
    private fun removeTabs() {
        tabLayout?.visibility = View.GONE
        tabLayout?.removeAllTabs()
    }

    /**
     * Builds the root URL followed by "/search/", the encoded query and a trailing "/". For
     * example, "bike ride" ends as ".../search/bike+ride/", because URLEncoder turns spaces into
     * "+".
     */
    private fun getSearchURL(): String {
        return "${getString(R.string.setting_root_url)}/search/${URLEncoder.encode(
            floatingSearchView?.query)}/"
    }

    /**
     * Needs a non-empty query, since first() throws on an empty string. Callers check for empty
     * text first. Text starting with "#" becomes a hashtag, and any other text is read as a
     * history line, so typed "bike" gives body "bike" with a null type and id.
     */
    private fun getSearchSuggestion(query: String): SearchSuggestion {
        return if (query.first() == '#') {
            HashTagSuggestion(query.substring(1))
        } else {
            HistoryQuerySuggestion(query)
        }
    }

    private fun doSearchAndSaveQuery(query: String?) {
        if (query.isNullOrEmpty())
            return
        doSearchAndSaveQuery(getSearchSuggestion(query!!))
    }

    /**
     * The history is updated before the search starts, so it already holds the entry while the
     * results load.
     */
    private fun doSearchAndSaveQuery(searchSuggestion: SearchSuggestion?) {
        if (searchSuggestion == null) return
        saveQueryInHistory(searchSuggestion)
        doSearch(searchSuggestion)
    }

    /**
     * Stops both suggestion streams, so late suggestions do not reappear over the results, and
     * then empties the pager and tabs. The feed page is always added first, and its callback calls
     * showSearchResults, which builds the tabs. A search limited to one source stops after the
     * feed page.
     */
    private fun doSearch(searchSuggestion: SearchSuggestion) {
        remoteSuggestionsSubscription?.unsubscribe()
        localSuggestionsSubscription?.unsubscribe()
        removeAllFragments()
        showProgress()
        searchPagerAdapter.fragments.add(SearchFeedFragment(searchSuggestion) {
            showSearchResults()
        })
        if (searchFromId > 0L) {
            searchPagerAdapter.notifyDataSetChanged()
            return
        }
        searchPagerAdapter.fragments.add(UserFragment(searchSuggestion, DoSearchResultHandler))
        searchPagerAdapter.fragments.add(GroupFragment(searchSuggestion))
        searchPagerAdapter.fragments.add(EventFragment(searchSuggestion))
        searchPagerAdapter.fragments.add(RideFragment(searchSuggestion))
        searchPagerAdapter.notifyDataSetChanged()
    }

    /**
     * Hides the empty-state text and shows both spinners. The background uses the app's primary
     * color, or colorPrimary when none is set.
     */
    private fun showProgress() {
        emptyContentTextView?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        floatingSearchView?.showProgress()
        rootRelativeLayout?.let {
            it.setBackgroundColor(sharedApp?.primaryColor?.toColor()
                ?: resources.getColor(R.color.colorPrimary))
        }
    }

    /**
     * Restores the empty-state text and the primary-color background used when no results are
     * shown.
     */
    private fun hideProgress() {
        emptyContentTextView?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        floatingSearchView?.hideProgress()
        rootRelativeLayout?.let {
            it.setBackgroundColor(sharedApp?.primaryColor?.toColor()
                ?: resources.getColor(R.color.colorPrimary))
        }
    }

    /**
     * Results use the colorEight background. The tabs appear only here, after the feed page
     * reports back.
     */
    private fun showSearchResults() {
        emptyContentTextView?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        floatingSearchView?.hideProgress()
        rootRelativeLayout?.setBackgroundColor(resources.getColor(R.color.colorEight))
        loadTabs()
    }

    /**
     * Tabs are removed before the fragments are cleared, and the adapter gets
     * notifyChangeInPosition before the data-set change notice.
     */
    private fun removeAllFragments() {
        removeTabs()
        searchPagerAdapter.fragments.clear()
        searchPagerAdapter.notifyChangeInPosition()
        searchPagerAdapter.notifyDataSetChanged()
    }

    /**
     * The new entry goes first, then the list is cut to 8 and duplicates are removed. Because the
     * cut comes before duplicate removal, repeats can leave fewer than 8 entries. For example,
     * saving A onto [A, B] gives [A, A, B] and then [A, B]. toSet keeps the first occurrence, so
     * the newest entry stays first.
     */
    private fun saveQueryInHistory(searchSuggestion: SearchSuggestion) {
        if (searchSuggestion is PlaceSuggestion) {
            return
        }
        mySharedPrefs.searchHistory =
            (arrayOf(SearchHistory.toString(searchSuggestion)) + mySharedPrefs.searchHistory)
                .take(8)
                .toSet().toTypedArray()
        localHistoryDataSuggestionsSet =
            mySharedPrefs.searchHistory.toList().map { HistoryQuerySuggestion(it) }.toSet()
    }

    /**
     * Each call clears the collected suggestions and cancels both streams, so results from an
     * older query are never mixed in. An empty or null query shows the history reversed, which
     * puts the newest entry last. Any other query starts a local and a remote stream, and each
     * adds its results when it arrives.
     */
    private fun doSuggest(query: String?) {
        validSuggestions.clear()
        localSuggestionsSubscription?.unsubscribe()
        remoteSuggestionsSubscription?.unsubscribe()
        if (query.isNullOrEmpty()) {
            removeAllFragments()
            hideProgress()
            floatingSearchView?.let {
                it.swapSuggestions(mySharedPrefs.searchHistory.map { HistoryQuerySuggestion(it) }
                    .reversed())
            }
            return
        }
        floatingSearchView?.showProgress()
        // The query is lower-cased and its accents removed before it reaches the name matcher. The
        // matching local items are gathered into one list before they are shown.
        localSuggestionsSubscription = suggestions.filter(SuggestionNameMatcher(query!!.toLowerCase().removeAccents()))
            .map(DataSuggestionFactory)
            .toList()
            .subscribeAsync {
                localDataSuggestionsSet = it.toSet()
                doShowSearchSuggestions(it)
            }

        // The error handler comes first: a failure only stops the spinner, and any local
        // suggestions already shown stay.
        remoteSuggestionsSubscription = getRemoteSearchSuggestionsObservables(query)
            .subscribeAsync({
                it.printStackTrace()
                floatingSearchView?.hideProgress()
            }, {
                floatingSearchView?.hideProgress()
                doShowSearchSuggestions(it)
            })
    }

    /**
     * Rows are appended, then duplicates are removed by body, keeping the entry that arrived
     * first, and the rest is sorted with SuggestionBodyComparator. The shown list grows as each
     * stream answers.
     */
    private fun doShowSearchSuggestions(dataSuggestions: List<SearchSuggestion>) {
        validSuggestions.addAll(dataSuggestions)
        floatingSearchView?.let {
            it.swapSuggestions(validSuggestions.distinctBy { it.body }
                .sortedWith(SuggestionBodyComparator()))
        }
    }

    /**
     * The first character picks the sources. With the default size of 10, "#" asks only for
     * hashtags (200) and "@" only for users (200). Other text merges users (100), hashtags (10)
     * and places (10), and each list is shown as it arrives. The query must be non-empty.
     */
    private fun getRemoteSearchSuggestionsObservables(query: String,
                                                      page: Int = 0,
                                                      size: Int = 10): Observable<List<SearchSuggestion>> {
        return if (query.first() == '#') {
            getHashTagSearchObservable(QuerySuggestion(query), page, size * 20).map(HashTagSuggestionMapper)
        } else if (query.first() == '@') {
            getUserSearchObservable(QuerySuggestion(query), page, size * 20).map(DataSuggestionMapper)
        } else {
            Observable.merge(getUserSearchObservable(QuerySuggestion(query), page, size * 10).map(DataSuggestionMapperAlt),
                getHashTagSearchObservable(QuerySuggestion(query), page, size).map(HashTagSuggestionMapperAlt),
                getPlaceSearchObservable(QuerySuggestion(query), size).map {
                    it.map {
                        PlaceSuggestion(this, it)
                    }
                })
        }
    }

    /**
     * Strips one leading "@" or "#". If nothing remains, it returns an empty observable, which
     * emits no list. A place with a location searches by its coordinates alone. Otherwise
     * showDetails chooses between a broad text search and a search by full_name only.
     */
    fun getUserSearchObservable(searchSuggestion: SearchSuggestion,
                                page: Int = 0,
                                size: Int = 100,
                                showDetails: Boolean = false): Observable<List<User>> {
        var query = searchSuggestion.body
        // An empty body, or a lone "@" or "#" that becomes empty, returns no request.
        if (query.firstOrNull() in mutableListOf('@', '#')) {
            query = query.substring(1)
        }
        if (query.isEmpty()) {
            return Observable.empty()
        }
        // Compared with the plain list, the detailed field list leaves out common_friends,
        // distance, is_requested_as_friend, is_friend and presentation, so those fields come back.
        val params = if (showDetails) {
            mutableMapOf(
                "excludeFields" to "current_status,living_loc,profile_photo,profile_cover_photo,driving_license_date,last_name,first_name,timezone,date_of_birth,gender,user_level,full_name"
            )
        } else {
            mutableMapOf(
                "excludeFields" to "common_friends,current_status,living_loc,profile_photo,profile_cover_photo,distance,is_requested_as_friend,driving_license_date,last_name,first_name,presentation,timezone,date_of_birth,gender,is_friend,user_level,full_name"
            )
        }
        if (searchSuggestion is PlaceSuggestion && searchSuggestion.place.location != null) {
            return backend.user.list(page,
                size,
                params + mapOf(
                    "latitude" to searchSuggestion.place.location!!.latitude.toString(),
                    "longitude" to searchSuggestion.place.location!!.longitude.toString()))
                .map(UsersToUserList)
                .prepareAsync()
        }
        // The same text is sent as full_name, presentation and living address, with must_match set
        // to "false".
        return if (showDetails) {
            backend.user.list(page,
                size,
                params +
                    mapOf("full_name" to query,
                        "presentation" to query,
                        "living_location.address.complete_address" to query,
                        "must_match" to false.toString()))
                .map(UsersToUserListAlt)
                .prepareAsync()
        } else {
            backend.user.list(page, size, params +
                mapOf("full_name" to query))
                .map(UsersToUserListAltTwo)
                .prepareAsync()
        }
    }

    /**
     * Strips a leading "#" but not "@", and it does not return early on an empty body. The text
     * filters are always sent, and a place with a location adds coordinates with max_distance
     * 100000.
     */
    fun getGroupSearchObservable(searchSuggestion: SearchSuggestion,
                                 page: Int = 0,
                                 size: Int = 100): Observable<List<Group>> {
        var query = searchSuggestion.body
        if (query.startsWith('#')) {
            query = query.substring(1)
        }
        val params = mutableMapOf("type" to "Group",
            "excludeFields" to "eventMembers,owner,photo_albums,profile_cover_photo,moderators",
            "name" to query,
            "description" to query,
            "must_match" to false.toString(),
            "headquarter_location.address.complete_address" to query)

        if (searchSuggestion is PlaceSuggestion && searchSuggestion.place.location != null) {
            params.put("latitude", searchSuggestion.place.location!!.latitude.toString())
            params.put("longitude", searchSuggestion.place.location!!.longitude.toString())
            params.put("max_distance", (1000 * 100).toString())
        }
        return backend.group.list(page, size, params)
            .prepareAsync()
    }

    /**
     * Returns an empty observable for an empty body. Otherwise it strips a leading "#" and passes
     * the page and size to the hashtag list.
     */
    fun getHashTagSearchObservable(searchSuggestion: SearchSuggestion,
                                   page: Int = 0,
                                   size: Int = 100): Observable<List<HashTag>> {
        var query = searchSuggestion.body
        if (query.isEmpty()) {
            return Observable.empty()
        }
        if (query.first() == '#') {
            query = query.substring(1)
        }
        return backend.hashTag.list(query, page, size).prepareAsync()
    }

    /**
     * The place list is flattened and cut to the first size items. With size 10 from the
     * suggestion path, at most 10 places return.
     */
    fun getPlaceSearchObservable(searchSuggestion: SearchSuggestion,
                                 size: Int = 100): Observable<List<Place>> {
        val query = searchSuggestion.body
        if (query.isEmpty()) {
            return Observable.empty()
        }
        return backend.place.list(query)
            .flatMap { Observable.from(it) }
            .take(size)
            .toList()
            .prepareAsync()
    }

    /**
     * Filters are chosen in order: a place's coordinates with a total-distance range from 10000 to
     * 1000000, then the scoped user's owner_id, then a chosen user entity's owner_id, and finally
     * q with any "#" removed. Results are always sorted by total_distance ascending.
     */
    fun getRideSearchObservable(searchSuggestion: SearchSuggestion,
                                page: Int = 0,
                                size: Int = 100): Observable<List<Ride>> {
        var query = searchSuggestion.body
        if (query.isEmpty()) {
            return Observable.empty()
        }
        val params = if ((searchSuggestion as? PlaceSuggestion)?.place?.location != null) {
            mapOf("latitude" to searchSuggestion.place.location!!.latitude.toString(),
                "longitude" to searchSuggestion.place.location!!.longitude.toString(),
                "minimum_total_distance" to (1000 * 10f).toInt().toString(),
                "maximum_total_distance" to (1000 * 1000f).toInt().toString())
        } else if (searchFromId > 0L && searchFromType == "User") {
            mapOf("owner_id" to searchFromId.toString())
        } else if ((searchSuggestion as? DataSuggestion)?.base is User) {
            mapOf("owner_id" to (searchSuggestion as DataSuggestion).base.idStr!!)
        } else {
            if (query.first() == '#') {
                query = query.substring(1)
            }
            mapOf("q" to query)
        }
        return backend.ride.list(page,
            size,
            params + mapOf("sort_order" to "ASC",
                "sort_field" to "total_distance"))
    }

    /**
     * The member filter is chosen in order: the scoped user, a chosen user entity, and then a
     * history entry of type "User", whose stored id is required. A place with a location then adds
     * coordinates with max_distance 100000; otherwise q is sent with any "#" removed. Date bounds
     * are added only when both are given.
     */
    fun getEventSearchObservable(searchSuggestion: SearchSuggestion,
                                 page: Int = 0,
                                 size: Int = 100,
                                 startEventDate: Date? = null,
                                 endEventDate: Date? = null): Observable<List<Event>> {
        var query = searchSuggestion.body
        val params = if (searchFromId > 0L && searchFromType == "User") {
            mutableMapOf("eventMembers" to searchFromId.toString())
        } else if (searchSuggestion is DataSuggestion && (searchSuggestion as? DataSuggestion)?.base is User) {
            mutableMapOf("eventMembers" to (searchSuggestion.base as User).idStr!!)
        } else if (searchSuggestion is HistoryQuerySuggestion && (searchSuggestion as? HistoryQuerySuggestion)?.type == "User") {
            mutableMapOf("eventMembers" to searchSuggestion.id!!)
        } else {
            mutableMapOf<String, String>()
        }
        if ((searchSuggestion as? PlaceSuggestion)?.place?.location != null) {
            with(searchSuggestion.place.location!!) {
                params.put("latitude", this.latitude.toString())
                params.put("longitude", this.longitude.toString())
                params.put("max_distance", (1000 * 100).toString())
            }
        } else {
            if (query.startsWith('#')) {
                query = query.substring(1)
            }
            params.put("q", query)
        }
        if (startEventDate != null && endEventDate != null) {
            params.put("start_event_date",
                DateParser.iso8601WithLocalDate(startEventDate));
            params.put("end_event_date", DateParser.iso8601WithLocalDate(endEventDate));
        }
        return backend.event.list(page, size, params).prepareAsync()
    }

    /**
     * An empty body or a lone "#" returns an empty observable. A "#tag" searches with q_type
     * hashtag, and a place searches by its first address element.
     */
    fun getFeedSearchObservable(searchSuggestion: SearchSuggestion,
                                page: Int = 0,
                                size: Int = 100): Observable<List<Feed>> {
        var query = searchSuggestion.body
        if (query.isEmpty() || query.first() == '#' && query.length <= 1) {
            return Observable.empty()
        }
        val queryMap = if (query.first() == '#') {
            mutableMapOf("q" to query.substring(1), "q_type" to "hashtag")
        } else if (searchSuggestion is PlaceSuggestion) {
            mutableMapOf("q" to searchSuggestion.place.getFirstCompleteAddressElement()!!)
        } else {
            mutableMapOf("q" to query)
        }
        // q_from_id comes from the scoped source, a chosen entity's idStr, or a history entry's
        // stored id. Local-cache suggestions also ask for private content.
        val params = if (searchFromId > 0L) {
            mutableMapOf("q_from_id" to searchFromId.toString())
        } else if (searchSuggestion is DataSuggestion) {
            mutableMapOf("q_from_id" to searchSuggestion.base.idStr!!)
        } else if (searchSuggestion is HistoryQuerySuggestion && searchSuggestion.id != null) {
            mutableMapOf("q_from_id" to searchSuggestion.id!!)
        } else {
            mutableMapOf<String, String>()
        }
        if (localDataSuggestionsSet?.contains(searchSuggestion) == true) {
            params.put("q_show_private_content", true.toString())
        }
        // A scoped search makes a single combined request, and a search with no source filter
        // makes a single text request. Otherwise the filtered and unfiltered requests are merged,
        // duplicates are removed by idStr, and the results are sorted by idStr descending as
        // strings, so "9" comes before "10".
        return if (searchFromId > 0L) {
            backend.feed.list(page, size, params + queryMap).prepareAsync()
        } else if (params.isEmpty()) {
            backend.feed.list(page, size, queryMap).prepareAsync()
        } else {
            Observable.merge(backend.feed.list(page, size, params + queryMap).prepareAsync(),
                backend.feed.list(page, size, queryMap).prepareAsync())
                .flatMap { Observable.from(it) }
                .distinct { it.idStr }
                .sorted { feed1, feed2 -> compareValues(feed2.idStr, feed1.idStr) }
                .toList()
        }
    }

    override fun finish() {
        // Every close of this screen uses the fade transition.
        super.finish()
        overridePendingTransition(R.anim.my_abc_fade_in, R.anim.my_abc_fade_out);
    }

    /**
     * Suggestions are always cleared. On a page other than the first, back returns to the first
     * page. On the first page, it first clears focus from the bar, then closes the screen through
     * the default back path when the query is empty, or through finish() when it is not.
     */
    override fun onBackPressed() {
        floatingSearchView?.clearSuggestions()
        if (viewPager?.currentItem == 0) {
            if (floatingSearchView?.isSearchBarFocused == true) {
                floatingSearchView?.clearSearchFocus()
                return
            }
            if (floatingSearchView?.query.isNullOrEmpty()) {
                super.onBackPressed()
                return
            }
            finish()
        } else {
            viewPager?.setCurrentItem(0, true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar home button takes the same steps as the back key.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
