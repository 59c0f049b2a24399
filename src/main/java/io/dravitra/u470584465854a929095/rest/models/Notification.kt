/*
 * Carries a notification from a push payload or a list. It derives the site root and numeric ids
 * from its url, and a click opens the url outside the app. from turns Bundle extras into JSON and
 * lets Gson map them. doAck reports delivery or opening to the server.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.SerializedName
import io.dravitra.u470584465854a929095.extensions.openAsExternalURL
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.utils.GsonUtils
import java.net.URL

/**
 * A notification, from a push payload or from the notification lists; url is the web page it is
 * about.
 */
class Notification : Base() {
    var configId: String? = null
    var notificationKey: String? = null
    var title: String? = null
    var description: String? = null
    @SerializedName("image_url")
    var imageURL: String? = null
    var url: String? = null
    var recipientUserId: String? = null
    var recipientDeviceId: String? = null
    var requestAck: Boolean? = null
    var forceNotificationSound: Boolean? = null
    var showNotification: Boolean? = null

    /**
     * Scheme and host of url, e.g. "https://example.org" for "https://example.org/event/12".
     */
    val rootUrl: String?
        get() = url?.let {
            val u = URL(it)
            // The port is added only when the URL gives one explicitly; java.net.URL returns -1
            // otherwise. A malformed url makes the URL constructor throw MalformedURLException.
            u.protocol + "://" + u.host + (if (u.port != -1) ":" + u.port else "")
        }

    /**
     * The id that follows "/{name}/" in url, e.g. getId("event") is 12 for ".../event/12/wall";
     * null when url has no such segment.
     */
    fun getId(name: String): Long? {
        // Splitting on "/" and "?" also cuts off a query. For example, ".../event/12?x=1" gives
        // 12, while a non-numeric segment gives null.
        return url?.split("/$name/")?.getOrNull(1)?.split("/", "?")?.firstOrNull()?.toLongOrNull()
    }

    override fun onClick(context: Context) {
        url?.openAsExternalURL(context)
    }

    override fun toString(): String {
        return "Notification(type=$type, key=$notificationKey, title=$title, url=$url)"
    }

    companion object {

        /**
         * Reads a push payload: each extra is a string, JSON objects (such as owner) included.
         */
        @JvmStatic
        fun from(extras: Bundle): Notification {
            val json = JsonObject()
            for (key in extras.keySet()) {
                // Extras that are not Strings are skipped.
                val value = extras.get(key) as? String ?: continue
                // A value starting with "{" is parsed as a JSON object, and malformed JSON makes
                // the parser throw; every other value stays a string primitive.
                json.add(key, if (value.startsWith("{")) JsonParser.parseString(value) else JsonPrimitive(value))
            }
            return GsonUtils.gson.fromJson(json, Notification::class.java)
        }

        /**
         * Tells the server the notification was RECEIVED or OPENED; a failure is only logged.
         */
        @JvmStatic
        fun doAck(notificationKey: String?, status: String, backend: Backend) {
            // Nothing is sent when the key is null.
            notificationKey ?: return
            backend.notificationAck.post(notificationKey, status).subscribeAsync({ it.printStackTrace() }, {})
        }
    }
}
