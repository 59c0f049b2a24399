/*
 * Picks the app's interface language from the device locale by matching its language code against
 * the enum constant names, ignoring case.
 */
package io.dravitra.u470584465854a929095.utils

import io.dravitra.u470584465854a929095.rest.models.UserSettings

import java.util.Locale

object LanguageUtils {

    /**
     * The interface language matching the device language, English when the app has none for it.
     */
    val currentUserInterfaceLanguage: UserSettings.InterfaceLanguage
        @JvmName("currentUserInterfaceLanguage") get() {
            val language = Locale.getDefault().language
            return UserSettings.InterfaceLanguage.values().firstOrNull { it.name.equals(language, ignoreCase = true) }
                    ?: UserSettings.InterfaceLanguage.EN
        }

    fun getCurrentUserInterfaceLanguage(): UserSettings.InterfaceLanguage = currentUserInterfaceLanguage
}
