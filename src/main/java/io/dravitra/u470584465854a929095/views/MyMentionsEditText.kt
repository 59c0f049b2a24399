/*
 * Adds user-mention suggestions to a Spyglass mentions editor: an "@" query is matched against
 * local mentions, cached friends and, when it has keywords, a server user search, and each stage's
 * list is shown in an attached RecyclerView. Every stage calls onReceiveSuggestionsResult, which
 * rebuilds the adapter and shows or hides the list. Tapping a row inserts the mention, hides the
 * list and appends it to selectedMentions, which tagEntities turns into tags with text positions.
 * usersToMention must be assigned before recyclerView is set or a query arrives, because both read
 * it.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

import com.linkedin.android.spyglass.mentions.MentionSpanConfig
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.linkedin.android.spyglass.ui.MentionsEditText

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.MentionAdapter
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.removeAccents
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.models.Mention
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.UserMentionTag

import rx.Observable
import rx.Subscription

class MyMentionsEditText : MentionsEditText, QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {

    /**
     * Holds the running Rx chain for the latest query so the next query can cancel it before stale
     * results replace newer ones.
     */
    private var userSubscription: Subscription? = null
    lateinit var usersToMention: Set<Mention>
    /**
     * Assigning a list wires a single-column layout, a divider and the current adapter onto it;
     * reading the adapter here needs usersToMention to be initialised.
     */
    var recyclerView: RecyclerView? = null
        set(value) {
            field = value
            field?.layoutManager = gridLayoutManager
            field?.addItemDecoration(SimpleDividerItemDecoration(context, R.drawable.line_divider_4))
            field?.adapter = mentionAdapter
        }
    /**
     * Built on first use, which is the first "@" query, from the persisted data.
     */
    private val backend by lazy { Backend(context, AppPersistence(context).find()) }
    private val gridLayoutManager: GridLayoutManager by lazy { GridLayoutManager(context, 1) }
    /**
     * The getter builds an adapter from usersToMention on first read and caches it in
     * mMentionAdapter; each suggestion result replaces it.
     */
    private var mentionAdapter: MentionAdapter
        get() = mMentionAdapter ?: MentionAdapter(context, usersToMention).also { mMentionAdapter = it }
        set(value) { mMentionAdapter = value }
    private var mMentionAdapter: MentionAdapter? = null
    /**
     * Grows by one on every tapped suggestion, duplicates included; tagEntities removes repeats by
     * id.
     */
    val selectedMentions : MutableList<Mention> = mutableListOf()

    /**
     * All three constructors run the same setup, registering this view as the query receiver and
     * visibility manager so the library calls back into the methods below.
     */
    constructor(context: Context): super(context) {
        setQueryTokenReceiver(this)
        setSuggestionsVisibilityManager(this)

        // "@" and "#" start explicit queries, a query holds one keyword, and space or . , ? ! ends
        // a word.
        val tokenizerConfig = WordTokenizerConfig.Builder()
                .setWordBreakChars(" .,?!")
                .setExplicitChars("@#")
                .setMaxNumKeywords(1)
                .setThreshold(3)
                .build()
        // The primary colour is used for mention text and for the selected background, so a
        // selected mention shows as colorSeventh text on a primary fill.
        val mentionStyle = context.resources.getColor(R.color.colorPrimary)
        val mentionSpanConfig = MentionSpanConfig.Builder()
                .setMentionTextColor(mentionStyle)
                .setSelectedMentionTextColor(context.resources.getColor(R.color.colorSeventh))
                .setSelectedMentionTextBackgroundColor(mentionStyle)
                .build()
        tokenizer = WordTokenizer(tokenizerConfig)
        setMentionSpanConfig(mentionSpanConfig)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        setQueryTokenReceiver(this)
        setSuggestionsVisibilityManager(this)

        val tokenizerConfig = WordTokenizerConfig.Builder()
                .setWordBreakChars(" .,?!")
                .setExplicitChars("@#")
                .setMaxNumKeywords(1)
                .setThreshold(3)
                .build()
        val mentionStyle = context.resources.getColor(R.color.colorPrimary)
        val mentionSpanConfig = MentionSpanConfig.Builder()
                .setMentionTextColor(mentionStyle)
                .setSelectedMentionTextColor(context.resources.getColor(R.color.colorSeventh))
                .setSelectedMentionTextBackgroundColor(mentionStyle)
                .build()
        tokenizer = WordTokenizer(tokenizerConfig)
        setMentionSpanConfig(mentionSpanConfig)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        setQueryTokenReceiver(this)
        setSuggestionsVisibilityManager(this)

        val tokenizerConfig = WordTokenizerConfig.Builder()
                .setWordBreakChars(" .,?!")
                .setExplicitChars("@#")
                .setMaxNumKeywords(1)
                .setThreshold(3)
                .build()
        val mentionStyle = context.resources.getColor(R.color.colorPrimary)
        val mentionSpanConfig = MentionSpanConfig.Builder()
                .setMentionTextColor(mentionStyle)
                .setSelectedMentionTextColor(context.resources.getColor(R.color.colorSeventh))
                .setSelectedMentionTextBackgroundColor(mentionStyle)
                .build()
        tokenizer = WordTokenizer(tokenizerConfig)
        setMentionSpanConfig(mentionSpanConfig)
    }

    /**
     * Rebuilt on every read: mentions are deduplicated by idStr, only User bases are kept, and
     * each gets the position of the first occurrence of its displayed name in the current text. A
     * null displayed name throws here.
     */
    val tagEntities get() = TagEntities(
            selectedMentions
                    .distinctBy { it.base.idStr }
                    .map {
                        if (it.base is User)
                            UserMentionTag(it.base as User, getIndices(text.toString(), it.base.displayedName!!))
                        else
                            null }
                    .filterNotNull(),
            null,
            null)

    /**
     * Returns start and end-exclusive offsets, or null if the name is absent. For "hey Bob!" and
     * "Bob", indexOf gives 4, so the result is [4, 7]; the clamp keeps the end within the sentence
     * length.
     */
    private fun getIndices(fullSentence: String, tagEntity: String): IntArray? {
        val startIndice = fullSentence.indexOf(tagEntity)
        if (startIndice == -1) return null
        return intArrayOf(startIndice, kotlin.math.min(startIndice + tagEntity.length, fullSentence.length))
    }

    /**
     * Answers in up to three rounds for '@' queries: local matches at once, then cached friends,
     * then an optional server search, each round pushing a fuller list to the same bucket.
     */
    override fun onQueryReceived(queryToken: QueryToken): MutableList<String> {
        val buckets = mutableListOf<String>()
        if (queryToken.isExplicit && queryToken.explicitChar == '@') {
            val validUsersToMe = usersToMention
                    .filter {
                        // The lowercased name is tested for containing the keywords as given;
                        // unlike the friends stage, accents are not removed here.
                        it.base.displayedName?.toLowerCase()?.contains(queryToken.keywords) ?: false
                    }
                    .distinctBy { it.base.idStr }
                    .toMutableList()
            buckets.add(USERS_BUCKET)
            onReceiveSuggestionsResult(SuggestionsResult(queryToken, validUsersToMe), USERS_BUCKET)
            // Cancels the previous query's chain so its late results cannot overwrite this one.
            userSubscription?.unsubscribe()
            // Cached friends are filtered, appended after the local matches and deduplicated, so
            // on a shared id the local entry is kept because distinctBy keeps the first. The list
            // is also pushed to the UI inside map.
            userSubscription = backend.friendsGetFromCache
                    .map {
                        val toMentions = it
                                .filter { it.displayedName?.toLowerCase()?.removeAccents()?.contains(queryToken.keywords) ?: false }
                                .map { Mention(it) }
                        val toMentionsFinal = (validUsersToMe + toMentions)
                                .distinctBy { it.base.idStr }
                                .toMutableList()
                        onReceiveSuggestionsResult(SuggestionsResult(queryToken, toMentionsFinal), USERS_BUCKET)
                        toMentionsFinal }
                    .flatMap {
                        // with keywords, the server-side user search is appended to the cached friends
                        if (queryToken.keywords.isNotEmpty()) {
                            // For keywords "ann" this asks for up to 200 users whose full_name
                            // matches "*ann*", dropping the listed fields; results go after the
                            // cached list and a null users list counts as empty.
                            backend.user
                                .list(mapOf(
                                        "size" to "200",
                                        "full_name" to String.format("*%s*", queryToken.keywords),
                                        "excludeFields" to "common_friends,current_status,living_loc,living_location,profile_photo,profile_cover_photo,distance,is_requested_as_friend,driving_license_date,last_name,first_name,presentation,timezone,date_of_birth,gender,is_friend,user_level,full_name"
                                ))
                                .map { users ->
                                    it.plus((users
                                            .users ?: listOf())
                                            .map { Mention(it) }) }
                                .prepareAsync()
                        } else {
                            // A bare "@" with no keywords skips the server and passes the cached
                            // list on unchanged.
                            Observable.just(it)
                        } }
                    .subscribeAsync({
                        // Deduplicates again, because server users can repeat ones already listed.
                        onReceiveSuggestionsResult(SuggestionsResult(queryToken, it.distinctBy { it.base.idStr }), USERS_BUCKET) })
        } else {
            // '#' and implicit tokens get this bucket and no result, so the list keeps whatever it
            // last showed.
            buckets.add(NONE_BUCKET)
        }
        return buckets
    }

    override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
        // The click handler inserts the tapped mention, clears the list with an empty adapter,
        // hides it and records the mention for tagEntities.
        mentionAdapter = MentionAdapter(context,result.suggestions
                .toSet() as Set<Mention>, { position ->
            val clickedItem = result.suggestions[position] as Mention
            insertMention(clickedItem)
            recyclerView?.swapAdapter(MentionAdapter(context,setOf()), true)
            displaySuggestions(false)
            selectedMentions.add(clickedItem)
        })
        recyclerView?.swapAdapter(mentionAdapter, true)
        // The list is shown only when the result holds at least one suggestion.
        displaySuggestions(result.suggestions != null && result.suggestions.size > 0)
    }

    override fun displaySuggestions(display: Boolean) {
        if (display) {
            recyclerView?.visibility = View.VISIBLE
        }
        else {
            recyclerView?.visibility = View.GONE
        }
    }

    override fun isDisplayingSuggestions(): Boolean {
        // Derived from the list's visibility, so with no list attached this is false.
        return recyclerView?.visibility == View.VISIBLE
    }

    companion object {
        const val NONE_BUCKET = "none"
        const val USERS_BUCKET = "users"
    }

}
