/*
 * Models the account settings sent to and received from the server: two language choices, a
 * notification block and a stat status flag, all nullable. The Notification block can also copy
 * itself into MySharedPrefs, so the stored preferences follow the account.
 */
package io.dravitra.u470584465854a929095.rest.models

import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import java.io.Serializable

/**
 * Account settings; a null field is left unchanged by the server on update.
 */
class UserSettings(
        var interfaceLanguage: InterfaceLanguage? = null,
        var notification: Notification? = null,
        var languageZone: LanguageZone? = null,
        var statStatusEnabled: Boolean? = null
) : Serializable {

    /**
     * Both enums hold the same three codes but are separate types, so a value of one cannot be
     * assigned to the other.
     */
    enum class InterfaceLanguage {
        EN, FR, DE
    }

    enum class LanguageZone {
        EN, FR, DE
    }

    /**
     * All values are read-only, so changing a notification choice means building a new
     * Notification, with null for every choice that should stay as it is.
     */
    class Notification(
            val isEnabled: Boolean? = null,
            val isMailNotificationsEnabled: Boolean? = null,
            val isNewEventNotificationEnabled: Boolean? = null,
            val isMentionNotificationEnabled: Boolean? = null,
            val isPrivateMessageNotificationEnabled: Boolean? = null,
            val isCommentPostNotificationEnabled: Boolean? = null,
            val isLikePostNotificationEnabled: Boolean? = null,
            val isNotificationsSoundEnabled: Boolean? = null,
            val isSpecialOfferNotificationEnabled: Boolean? = null,
            val isNewsletterNotificationEnabled: Boolean? = null,
            val proximityNotifications: Int? = null
    ) : Serializable {

        /**
         * Copies the account's values into the local preferences; values the server left null keep
         * the stored ones.
         */
        fun persistLocally(prefs: MySharedPrefs) {
            // Each assignment runs only for a non-null value. For example, a Notification with
            // only isEnabled set to false changes one preference and leaves the other ten alone.
            isEnabled?.let { prefs.isNotificationEnabled = it }
            isMailNotificationsEnabled?.let { prefs.isMailNotificationEnabled = it }
            isNewEventNotificationEnabled?.let { prefs.isNewEventNotificationEnabled = it }
            isMentionNotificationEnabled?.let { prefs.isMentionNotificationEnabled = it }
            isPrivateMessageNotificationEnabled?.let { prefs.isPrivateMessageNotificationEnabled = it }
            isCommentPostNotificationEnabled?.let { prefs.isCommentPostNotificationEnabled = it }
            isLikePostNotificationEnabled?.let { prefs.isLikePostNotificationEnabled = it }
            isNotificationsSoundEnabled?.let { prefs.isNotificationsSoundEnabled = it }
            isSpecialOfferNotificationEnabled?.let { prefs.isSpecialOfferNotificationEnabled = it }
            isNewsletterNotificationEnabled?.let { prefs.isNewsletterNotificationEnabled = it }
            // proximityNotifications is stored as the Int received, with no range check.
            proximityNotifications?.let { prefs.proximityNotifications = it }
        }
    }
}
