/*
 * Parses a link into a resource name and an id, then builds an Intent for the matching screen. The
 * constructor lowercases the URL, adds an https scheme when it is missing, splits the path, and
 * sets wantedResource, resourceId and subId once. getIntent(context) maps the resource name to an
 * activity and attaches the id as an extra through the private helper. Unknown names yield null.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import android.content.Intent
import io.dravitra.u470584465854a929095.activities.ConversationActivity
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.FeedActivity
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.activities.NotificationActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.activities.RideShareActivity
import io.dravitra.u470584465854a929095.activities.RideSharePointOfInterestActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import java.net.URL

data class URLHandler(private val completeURL: String) {
    var wantedHomeFragment: Int? = null
        private set

    private val wantedResource: String
    private var subId = false
    private val resourceId: Any

    init {
        // Lowercasing happens before parsing, so string ids are passed on in lower case as well.
        completeURL.toLowerCase().let {
            val completeStringURL = if (it.startsWith("https://") || it.startsWith("http://")) {
                it
            } else {
                "https://$it"
            }
            // URL throws MalformedURLException for input it cannot parse, so construction fails
            // instead of producing a handler.
            val uri = URL(completeStringURL)
            val path = uri.path
            // The path starts with a slash, so names[0] is empty. For example, /group/42 splits
            // into "", "group" and "42".
            val names = path.split("/")

            wantedResource = names.getOrElse(1) { "" }
            resourceId =
                when {
                    // A numeric fifth segment, as in /group/42/post/7, overrides the earlier id
                    // and sets subId.
                    names.size > 4 && getOrNullLong(names[4]) != null -> {
                        subId = true
                        getOrNullLong(names[4])!!
                    }
                    // A non-numeric id is kept as a string. With no id segment, resourceId is the
                    // Int 0, which the helper does not attach.
                    names.size > 2 -> getOrNullLong(names[2]) ?: names[2]
                    else -> 0
                }
        }
    }

    private fun getOrNullLong(str: String): Long? {
        return try {
            str.toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }

    private fun getIntent(idName: String, i: Intent): Intent {
        // NEW_TASK lets the intent start from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (resourceId is Long) {
            i.putExtra(idName, resourceId)
        } else if (resourceId is String) {
            i.putExtra(idName, resourceId)
        }
        return i
    }

    fun getIntent(context: Context): Intent? {
        // A sub-id sends every resource name to the feed screen with that id.
        if (subId) {
            return getIntent(FeedActivity.ID, Intent(context, FeedActivity::class.java))
        }
        return when (wantedResource) {
            "group", "groups" -> getIntent("id", Intent(context, GroupActivity::class.java))
            "event", "events" -> getIntent("id", Intent(context, EventActivity::class.java))
            "roadbook", "ride" -> getIntent("id", Intent(context, RideActivity::class.java))
            "rideshare", "follow" -> getIntent(RideShareActivity.ID, Intent(context, RideShareActivity::class.java))
            "poi" -> getIntent(RideSharePointOfInterestActivity.ID, Intent(context, RideSharePointOfInterestActivity::class.java))
            "user", "users" -> getIntent(UserActivity.ID, Intent(context, UserActivity::class.java))
            "messenger", "messengers" -> getIntent("id", Intent(context, ConversationActivity::class.java))
            "feed" -> getIntent(FeedActivity.ID, Intent(context, FeedActivity::class.java))
            "notification", "notifications" -> Intent(context, NotificationActivity::class.java)
            "search" -> getIntent("search", Intent(context, SearchActivity::class.java))
            else -> null
        }
    }
}
