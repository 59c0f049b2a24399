/*
 * Sends context to Crashlytics: the user's identity fields, non-fatal exceptions, and a custom
 * rideshare_service event built from a RideIdGenerator.
 */
package io.dravitra.u470584465854a929095.utils

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.CustomEvent
import io.dravitra.u470584465854a929095.rest.RideIdGenerator
import io.dravitra.u470584465854a929095.rest.models.User

object Fabric {

  enum class ConnectionWay {
    BASIC, FACEBOOK
  }

  /**
   * Attaches the user's id, displayed name and email to later crash reports.
   */
  fun logUserInfo(user: User) {
    Crashlytics.setUserIdentifier(user.idStr)
    Crashlytics.setUserName(user.displayedName)
    Crashlytics.setUserEmail(user.email)
  }

  fun logException(throwable: Throwable) {
    Crashlytics.logException(throwable)
  }

  fun logSignup(connectionWay: ConnectionWay, user: User?, success: Boolean) {
  }

  fun logLogin(connectionWay: ConnectionWay, username: String, success: Boolean) {
  }

  fun logRideShareStart(userIdGenerator: RideIdGenerator?, startingService: Boolean) {
    // A null generator logs nothing; otherwise the flag is sent in its string form, "true" or
    // "false".
    if (userIdGenerator == null) return
    Crashlytics.getInstance().answers.logCustom(
        CustomEvent("rideshare_service")
            .putCustomAttribute("url", userIdGenerator.url)
            .putCustomAttribute("id", userIdGenerator.id)
            .putCustomAttribute("starting_service", startingService.toString()))
  }

}
