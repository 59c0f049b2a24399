/*
 * Builds and parses ride-tracking identifiers of the form deviceId-userId-rideId, and turns them
 * into a follow URL, share text or clipboard copy; the companion's encode and decode functions
 * return null instead of a Track when their input does not fit.
 */
package io.dravitra.u470584465854a929095.models

import android.content.Context
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.copyToClipboard
import io.dravitra.u470584465854a929095.extensions.toEmoji
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.User
import java.net.URL

data class Track(
    val deviceId: String,
    val userId: Long,
    val rideId: String
) {

  /**
   * Joined with hyphens, so deviceId "abc", userId 42 and rideId "r1" give "abc-42-r1", which
   * decode splits back apart.
   */
  val trackingId: String = deviceId + "-" + userId + "-" + rideId

  /**
   * The base comes from sharedApp's webSiteURL, falling back to the setting_root_url string
   * resource when that chain yields null.
   */
  fun getURL(context: Context, sharedApp: App?) =
      URL("${sharedApp?.webSiteURL ?: context.getString(R.string.setting_root_url)}/follow/" + trackingId)

  fun getShareText(context: Context, user: User, sharedApp: App?) =
      context.getString(R.string.follow_in_real_time) + " " + user.getFirstNameFromDisplayedName() + " " + context.getString(R.string.riding_its_motorcycle) + " " + getURL(
          context,
          sharedApp
      ) + " " + 0x1F44D.toEmoji() + 0x1F44D.toEmoji()

  fun copyLinkToClipboard(context: Context, sharedApp: App?) = getURL(
      context,
      sharedApp
  ).toString().copyToClipboard(context)

  companion object {
    // Returns null if any part is null or if deviceId or rideId is blank; a userId of zero still
    // passes.
    fun encode(deviceId: String?, userId: Long?, rideId: String?) =
        if (deviceId != null && deviceId.isNotBlank() && userId != null && rideId != null && rideId.isNotBlank())
          Track(
              deviceId,
              userId,
              rideId
          ) else null

    // Needs at least three hyphen-separated segments, else null; extra segments are ignored, and a
    // non-numeric second segment makes toLong throw.
    @Throws
    fun decode(trackingId: String?) =
        if (trackingId != null && trackingId.split("-").size >= 3) trackingId.split("-")
            .let {
              Track(it[0], it[1].toLong(), it[2])
            } else null

    // Keeps only the text after the last slash, so ".../follow/abc-42-r1" decodes as "abc-42-r1";
    // null or blank input gives null.
    @Throws
    fun decodeURL(trackingURL: String?) =
        if (trackingURL != null && trackingURL.isNotBlank()) trackingURL.split("/").last()
            .let { decode(it) } else null
  }
}
