/*
 * Persists the app's settings, session data and cached JSON in one private SharedPreferences file
 * opened once in the constructor. Nearly every property reads its key on each get and writes it
 * with a synchronous commit on each set, so values survive restarts and no state is held in
 * memory, except the token cache and the feed flag fixed at construction. Defaults live in the
 * getters, so an absent key reads as its default. clearSettings resets the account-related keys
 * through the same setters, and the companion object holds every fixed key name.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import android.content.SharedPreferences

import io.dravitra.u470584465854a929095.rest.models.BaseLocation

/**
 * Any number of instances can exist; they all share the same file, so a write made through one is
 * seen by the others' getters, apart from the token cache.
 */
class MySharedPrefs(context: Context) {

    private val sharedPreferences: SharedPreferences

    /**
     * This init must stay above the isShowingPublicFeed initializer, because property initializers
     * run in declaration order and that one reads preferences.
     */
    init {
        sharedPreferences = context.getSharedPreferences(
            KEY,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Stored by constant name via toString and read back with valueOf, so renaming a constant
     * makes values stored under the old name throw IllegalArgumentException.
     */
    enum class FeedType {
        PUBLIC, SORT_BY_POPULARITY, PERSONAL
    }

    /**
     * In-memory copy of the token, so repeated reads skip the preferences lookup; it is filled
     * lazily by the getter.
     */
    private var myToken: String? = null
    var token: String?
        get() {
            // A null cache is refilled from preferences on each read, so a missing token costs a
            // lookup every time and a later write by another instance is picked up; a non-null
            // cache never rereads.
            if (myToken != null) {
                return myToken
            }
            myToken = sharedPreferences.getString(TOKEN, null)
            return myToken
        }
        set(tokenValue) {
            // The cache is set first, so this instance sees the new value even though the commit
            // result is ignored; setting null also removes the key, which lets clearSettings log
            // out.
            this.myToken = tokenValue
            sharedPreferences.edit().putString(TOKEN, tokenValue).commit()
        }

    /**
     * Reads the stored count and commits count + 1, for example 4 becomes 5; a missing key starts
     * from 0, giving 1.
     */
    fun incrementOpenedAppTimes() {
        openedAppTimes += 1
    }

    /**
     * Each setter here uses commit, which writes synchronously and returns a success flag that is
     * discarded.
     */
    var openedAppTimes: Long
        get() = sharedPreferences.getLong(OPENED_APP_TIMES, 0)
        set(times) { sharedPreferences.edit().putLong(OPENED_APP_TIMES,times).commit() }

    var isTutorialLaunched: Boolean
        get() = sharedPreferences.getBoolean(TUTORIAL_LAUNCHED, false)
        set(launched) { sharedPreferences.edit().putBoolean(TUTORIAL_LAUNCHED,launched).commit() }
    
    var isRoadbookTutorialLaunched: Boolean
        get() = sharedPreferences.getBoolean(ROADBOOK_TUTORIAL_LAUNCHED, false)
        set(value) { sharedPreferences.edit().putBoolean(ROADBOOK_TUTORIAL_LAUNCHED, value).commit() }

    var isEventTutorialLaunched: Boolean
        get() = sharedPreferences.getBoolean(EVENT_TUTORIAL_LAUNCHED, false)
        set(value) { sharedPreferences.edit().putBoolean(EVENT_TUTORIAL_LAUNCHED, value).commit() }

    var isRideShareEnabled: Boolean
        get() = sharedPreferences.getBoolean(RIDE_SHARE_ENABLED, false)
        set(enabled) { sharedPreferences.edit().putBoolean(RIDE_SHARE_ENABLED,enabled).commit() }

    var isRideShareTutorialLaunched: Boolean
        get() = sharedPreferences.getBoolean(RIDE_SHARE_TUTORIAL_LAUNCHED, false)
        set(launched) { sharedPreferences.edit().putBoolean(RIDE_SHARE_TUTORIAL_LAUNCHED,launched).commit() }

    var isRideSharePointOfInterestTutorialLaunched: Boolean
        get() = sharedPreferences.getBoolean(RIDE_SHARE_POINT_OF_INTEREST_TUTORIAL_LAUNCHED, false)
        set(launched) { sharedPreferences.edit().putBoolean(RIDE_SHARE_POINT_OF_INTEREST_TUTORIAL_LAUNCHED,launched).commit() }

    var isRideShareConfigured: Boolean
        get() = sharedPreferences.getBoolean(RIDE_SHARE_CONFIGURED, false)
        set(configured) { sharedPreferences.edit().putBoolean(RIDE_SHARE_CONFIGURED,configured).commit() }

    /**
     * Unlike the other ride share flags, both SMS flags default to true when never stored.
     */
    var isRideShareSMSEnabled: Boolean
        get() = sharedPreferences.getBoolean(RIDE_SHARE_SMS_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(RIDE_SHARE_SMS_ENABLED,enabled).commit() }

    var isRideShareBatterySMSEnabled: Boolean
        get() = sharedPreferences.getBoolean(RIDE_SHARE_BATTERY_SMS_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(RIDE_SHARE_BATTERY_SMS_ENABLED,enabled).commit() }

    /**
     * Returns -1 when no answer has ever been stored.
     */
    var answerToRateApp: Int
        get() = sharedPreferences.getInt(ANSWER_TO_RATE_APP, -1)
        set(appRated) { sharedPreferences.edit().putInt(ANSWER_TO_RATE_APP,appRated).commit() }

    /**
     * Every notification toggle defaults to true, so notifications are on until the user turns one
     * off.
     */
    var isNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(NOTIFICATION_ENABLED,enabled).commit() }

    var isNotificationsSoundEnabled: Boolean
        get() = sharedPreferences.getBoolean(NOTIFICATION_SOUND_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(NOTIFICATION_SOUND_ENABLED,enabled).commit() }

    var isNewEventNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(NEW_EVENT_NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(NEW_EVENT_NOTIFICATION_ENABLED,enabled).commit() }

    var isMentionNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(MENTION_NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(MENTION_NOTIFICATION_ENABLED,enabled).commit() }

    var isMailNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(MAIL_NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(MAIL_NOTIFICATION_ENABLED,enabled).commit() }

    var isCommentPostNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(COMMENT_POST_NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(COMMENT_POST_NOTIFICATION_ENABLED,enabled).commit() }

    var isLikePostNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(LIKE_POST_NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(LIKE_POST_NOTIFICATION_ENABLED,enabled).commit() }

    var isPrivateMessageNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(PRIVATE_MESSAGE_NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(PRIVATE_MESSAGE_NOTIFICATION_ENABLED,enabled).commit() }

    var isSpecialOfferNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(SPECIAL_OFFER_NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(SPECIAL_OFFER_NOTIFICATION_ENABLED,enabled).commit() }

    var isNewsletterNotificationEnabled: Boolean
        get() = sharedPreferences.getBoolean(NEWSLETTER_NOTIFICATION_ENABLED, true)
        set(enabled) { sharedPreferences.edit().putBoolean(NEWSLETTER_NOTIFICATION_ENABLED,enabled).commit() }

    /**
     * Defaults to 75000 when unset, the same value clearSettings writes back.
     */
    var proximityNotifications : Int
        get() = sharedPreferences.getInt(PROXIMITY_NOTIFICATIONS, 75000)
        set(distance) { sharedPreferences.edit().putInt(PROXIMITY_NOTIFICATIONS,distance).commit() }

    var accountJson: String?
        get() = sharedPreferences.getString(ACCOUNT_JSON, null)
        set(json) { sharedPreferences.edit().putString(ACCOUNT_JSON,json).commit() }

    var accountSyncWithFabric : Boolean
        get() = sharedPreferences.getBoolean(ACCOUNT_SYNC_WITH_FABRIC, false)
        set(value) { sharedPreferences.edit().putBoolean(ACCOUNT_SYNC_WITH_FABRIC, value).commit() }

    var currentConfigId: String?
        get() = sharedPreferences.getString(CURRENT_CONFIG_ID, null)
        set(json) { sharedPreferences.edit().putString(CURRENT_CONFIG_ID, json).commit() }

    /**
     * Cache entries are keyed by the coordinates' string forms joined with a colon, so only
     * locations whose values print identically share an entry; apply writes asynchronously, unlike
     * the other setters.
     */
    fun setGeoCodingJson(location: BaseLocation, json: String?) {
        sharedPreferences.edit().putString("${location.latitude}:${location.longitude}", json).apply()
    }
    /**
     * Returns null when the coordinates were never cached; these keys are not touched by
     * clearSettings.
     */
    fun getGeoCodingJson(location: BaseLocation): String? {
        return sharedPreferences.getString("${location.latitude}:${location.longitude}", null)
    }

    /**
     * Each assignment goes through its setter and commits separately, so the reset is a series of
     * writes rather than one transaction.
     */
    fun clearSettings() {
        // Going through the token property clears the in-memory cache as well as the stored key.
        token = null
        accountJson = null
        // An empty array is stored as an empty set, so the getter then returns an empty array.
        searchHistory = arrayOf()
        firstPhoneContact = null
        firstPhoneContactName = null
        secondPhoneContact = null
        secondPhoneContactName = null
        thirdPhoneContact = null
        thirdPhoneContactName = null
        lastRideShareTrackingId = null
        lastRideShareTrackingURL = null
        // Restores the stored defaults (60000 and 75000 below) rather than removing the keys.
        rideShareMinimumTime = 60 * 1000
        feedOriginParamValue = 0
        // Stores an empty set, so the getter afterwards returns an empty array instead of null.
        fastAccessesPosition = arrayOf()
        friendsJson = null
        myGroupsJson = null
        appJson = null
        multiAppUserJson = null
        currentConfigId = null
        // Tutorial flags, notification toggles, the rate-app answer, the feed type, the public
        // feed visibility flag and the EULA URL are left unchanged.
        accountSyncWithFabric = false
        proximityNotifications = 75000
        isRideShareBatterySMSEnabled = true
        isRideShareSMSEnabled = true
        isRideShareConfigured = false
        isRideShareEnabled = false
        openedAppTimes
    }

    /**
     * isShowingPublicFeed below takes its value from this getter once, so later sets do not change
     * it.
     */
    var publicFeedType : FeedType
        get() {
            val feedType = sharedPreferences.getString(PUBLIC_FEED_TYPE, FeedType.PUBLIC.toString())
            // Missing key falls back to PUBLIC; a stored string that matches no constant throws.
            return FeedType.valueOf(feedType)
        }
        set(feedType) { sharedPreferences.edit().putString(PUBLIC_FEED_TYPE,feedType.toString()).commit() }

    /**
     * Written through a plain method, while the read side is the read-only property below; it
     * defaults to true.
     */
    fun setShowToPublicFeed(showToPublicFeed: Boolean) {
        sharedPreferences.edit().putBoolean(SHOW_TO_PUBLIC_FEED, showToPublicFeed).commit()
    }

    val isShowingToPublicFeed : Boolean
        get() = sharedPreferences.getBoolean(SHOW_TO_PUBLIC_FEED, true)

    var firstPhoneContact: String?
        get() = sharedPreferences.getString(FIRST_PHONE_CONTACT, null)
        set(phoneNumber) { sharedPreferences.edit().putString(FIRST_PHONE_CONTACT,phoneNumber).commit() }

    var firstPhoneContactName: String?
        get() = sharedPreferences.getString(FIRST_PHONE_CONTACT_NAME, null)
        set(contactName) { sharedPreferences.edit().putString(FIRST_PHONE_CONTACT_NAME,contactName).commit() }

    var secondPhoneContact: String?
        get() = sharedPreferences.getString(SECOND_PHONE_CONTACT, null)
        set(phoneNumber) { sharedPreferences.edit().putString(SECOND_PHONE_CONTACT,phoneNumber).commit() }

    var secondPhoneContactName: String?
        get() = sharedPreferences.getString(SECOND_PHONE_CONTACT_NAME, null)
        set(contactName) { sharedPreferences.edit().putString(SECOND_PHONE_CONTACT_NAME,contactName).commit() }

    var thirdPhoneContact: String?
        get() = sharedPreferences.getString(THIRD_PHONE_CONTACT, null)
        set(phoneNumber) { sharedPreferences.edit().putString(THIRD_PHONE_CONTACT,phoneNumber).commit() }

    var thirdPhoneContactName: String?
        get() = sharedPreferences.getString(THIRD_PHONE_CONTACT_NAME, null)
        set(contactName) { sharedPreferences.edit().putString(THIRD_PHONE_CONTACT_NAME,contactName).commit() }

    var lastRideShareTrackingId: String?
        get() = sharedPreferences.getString(RIDE_SHARE_TRACKING_ID,null)
        set(trackingId) { sharedPreferences.edit().putString(RIDE_SHARE_TRACKING_ID,trackingId).commit() }

    var lastRideShareTrackingURL: String?
        get() = sharedPreferences.getString(RIDE_SHARE_TRACKING_URL,null)
        set(trackingURL) { sharedPreferences.edit().putString(RIDE_SHARE_TRACKING_URL,trackingURL).commit() }

    /**
     * Defaults to 60 * 1000 = 60000 when unset.
     */
    var rideShareMinimumTime: Long
        get() = sharedPreferences.getLong(RIDE_SHARE_MINIMUM_TIME,60 * 1000)
        set(minimumTime) { sharedPreferences.edit().putLong(RIDE_SHARE_MINIMUM_TIME,minimumTime).commit() }

    /**
     * Only written by clearSettings and only read by feedOriginParam.
     */
    private var feedOriginParamValue : Int
        get() = sharedPreferences.getInt(FEED_ORIGIN_PARAM, 0)
        set(value) { sharedPreferences.edit().putInt(FEED_ORIGIN_PARAM, value).commit() }

    // Evaluated once, when the preferences are created
    val isShowingPublicFeed : Boolean = publicFeedType == FeedType.PUBLIC

    val feedOriginParam : String
        get() {
            // The stored value is read but the origin is always the first one
            feedOriginParamValue
            return "now-0d"
        }

    /**
     * String sets have no order, so each value is prefixed with its array index and the getter
     * sorts the set and keeps the part after the dash.
     */
    var fastAccessesPosition : Array<Int?>?
        get() {
            // Example: [3, 1] is stored as {"0-3", "1-1"}, sorted back to "0-3", "1-1" and
            // returned as [3, 1]; a missing key returns null.
            sharedPreferences.getStringSet(FAST_ACCESS_POSITION, null)?.let { setStrings ->
                return setStrings.toSortedSet().map { it.split("-")[1].toInt() }.toTypedArray()
            }
            return null
        }
        set(value) {
            // Every element must be non-null, since the double-bang throws otherwise; a null array
            // maps to null, which removes the key.
            sharedPreferences.edit().putStringSet(FAST_ACCESS_POSITION, value?.mapIndexed { index, i ->
                    "$index-${i!!.toInt()}"
            }?.toSet()).commit()
        }

    var friendsJson: String?
        get() = sharedPreferences.getString(FRIENDS_JSON, null)
        set(json) { sharedPreferences.edit().putString(FRIENDS_JSON,json).commit() }

    var myGroupsJson: String?
        get() = sharedPreferences.getString(MY_GROUPS_JSON, null)
        set(json) { sharedPreferences.edit().putString(MY_GROUPS_JSON,json).commit() }


    /**
     * Entries are stored as "index;text" so duplicate texts stay distinct set members and the
     * order can be rebuilt by sorting; example: ["a", "b"] becomes {"0;a", "1;b"} and reads back
     * as ["a", "b"]; a missing key gives an empty array.
     */
    var searchHistory: Array<String>
        get() = sharedPreferences.getStringSet(SEARCH_HISTORY,null)?.toSortedSet()?.map { it.split(";")[1] }?.toTypedArray()?:arrayOf()
        set(value) { sharedPreferences.edit().putStringSet(SEARCH_HISTORY,value.mapIndexed { index, text ->
            "$index;$text"
        }.toSet()).commit() }

    var appJson: String?
        get() = sharedPreferences.getString(APP_JSON, null)
        set(json) { sharedPreferences.edit().putString(APP_JSON,json).commit() }


    var multiAppUserJson: String?
        get() = sharedPreferences.getString(MULTI_APP_USER_JSON, null)
        set(json) { sharedPreferences.edit().putString(MULTI_APP_USER_JSON,json).commit() }

    var eulaURL: String?
        get() = sharedPreferences.getString(EULA_URL, null)
        set(eulaURL) { sharedPreferences.edit().putString(EULA_URL,eulaURL).commit() }

    /**
     * These strings are the keys in the stored file; changing one makes its getter return the
     * default and leaves the old value orphaned.
     */
    companion object {
        /**
         * Name of the preferences file opened in init.
         */
        private const val KEY = "nousmotards_private"
        private const val PUBLIC_FEED_TYPE = "PublicFeedType"

        private const val FEED_ORIGIN_PARAM = "feedOriginParam"
        private const val EULA_URL = "eulaURL"
        private const val ACCOUNT_JSON = "accountJson"
        private const val TOKEN = "token"
        private const val APP_JSON = "appJson"
        private const val MY_GROUPS_JSON = "myGroupsJson"
        private const val MULTI_APP_USER_JSON = "multiAppUserJson"
        private const val FRIENDS_JSON = "friendsJson"
        private const val SEARCH_HISTORY = "searchHistory2"
        private const val FAST_ACCESS_POSITION = "fastAccessPosition"
        private const val TUTORIAL_LAUNCHED = "tutorialLaunched"
        private const val ROADBOOK_TUTORIAL_LAUNCHED = "roadbookTutorialLaunched"
        private const val EVENT_TUTORIAL_LAUNCHED = "eventTutorialLaunched"
        private const val RIDE_SHARE_TUTORIAL_LAUNCHED = "rideShareTutorialLaunched"
        private const val RIDE_SHARE_POINT_OF_INTEREST_TUTORIAL_LAUNCHED = "rideSharePointOfInterestTutorialLaunched"
        private const val RIDE_SHARE_ENABLED = "rideShareEnabled"
        private const val NOTIFICATION_ENABLED = "notificationEnabled"
        private const val NOTIFICATION_SOUND_ENABLED = "notificationSoundEnabled"
        private const val NEW_EVENT_NOTIFICATION_ENABLED = "newEventNotificationEnabled"
        private const val MENTION_NOTIFICATION_ENABLED = "mentionNotificationEnabled"
        private const val MAIL_NOTIFICATION_ENABLED = "mailNotificationEnabled"
        private const val COMMENT_POST_NOTIFICATION_ENABLED = "commentPostNotificationEnabled"
        private const val LIKE_POST_NOTIFICATION_ENABLED = "likePostNotificationEnabled"
        private const val PRIVATE_MESSAGE_NOTIFICATION_ENABLED = "privateMessageNotificationEnabled"
        private const val SPECIAL_OFFER_NOTIFICATION_ENABLED = "specialOfferNotificationEnabled"
        private const val NEWSLETTER_NOTIFICATION_ENABLED = "newsletterNotificationEnabled"
        private const val RIDE_SHARE_CONFIGURED = "rideShareConfigured"
        private const val RIDE_SHARE_SMS_ENABLED = "rideShareSMSEnabled"
        private const val RIDE_SHARE_BATTERY_SMS_ENABLED = "rideShareBatterySMSEnabled"
        private const val FIRST_PHONE_CONTACT = "firstPhoneContact"
        private const val FIRST_PHONE_CONTACT_NAME = "firstPhoneContactName"
        private const val SECOND_PHONE_CONTACT = "secondPhoneContact"
        private const val SECOND_PHONE_CONTACT_NAME = "secondPhoneContactName"
        private const val THIRD_PHONE_CONTACT = "thirdPhoneContact"
        private const val THIRD_PHONE_CONTACT_NAME = "thirdPhoneContactName"
        private const val RIDE_SHARE_TRACKING_ID = "rideShareTrackingId"
        private const val RIDE_SHARE_TRACKING_URL = "rideShareTrackingURL"
        private const val RIDE_SHARE_MINIMUM_TIME = "rideShareMinimumTime"
        private const val ANSWER_TO_RATE_APP = "answerToRateApp"
        private const val OPENED_APP_TIMES = "openedAppTimes"
        private const val PROXIMITY_NOTIFICATIONS = "proximityNotifications"

        private const val CURRENT_CONFIG_ID = "currentConfigId"

        private const val ACCOUNT_SYNC_WITH_FABRIC = "accountSyncWithFabric"

        private const val SHOW_TO_PUBLIC_FEED = "showToPublicFeed"
    }
}
