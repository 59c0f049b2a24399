/*
 * Turns push payloads into user-visible notifications. Each JobIntentService work item carries a
 * GCM intent. onHandleWork records the payload's config_id, waits for the cached account and
 * parses a Notification. It drops payloads addressed to another user or device, then dispatches on
 * the type to one handler. Each handler loads its data through the Backend for that config_id and
 * builds a style and a target intent. It then calls one of three sendNotification overloads, which
 * share channel setup, per-app colouring and getPendingIntent. Handlers may also broadcast locally
 * or post a snack message on the event bus. The backends map and notificationConfigId are state
 * shared across work items.
 */
package io.dravitra.u470584465854a929095.services

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import android.support.v4.app.JobIntentService
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.Toolbar
import android.util.Log

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.squareup.picasso.Picasso

import io.dravitra.client.ClientConfiguration
import io.dravitra.client.DraviTra
import io.dravitra.client.Session
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.ConversationActivity
import io.dravitra.u470584465854a929095.activities.CustomisableActivity
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.FriendRequestActivity
import io.dravitra.u470584465854a929095.activities.NotificationActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.extensions.prepareAsyncBackground
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsyncBackground
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.models.SnackNotificationWrapper
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.AccountEvent
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.MultiAppUser
import io.dravitra.u470584465854a929095.rest.models.Notification
import io.dravitra.u470584465854a929095.rest.models.PreviewNotification
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

import java.io.IOException
import java.util.Random

import rx.Observable

/**
 * Implements CustomisableActivity from a service, so the activity-oriented members below hold null
 * or application-context values, and backend and session are provided here.
 */
class NotificationIntentService : JobIntentService(), CustomisableActivity {

    /**
     * Mutable members required by CustomisableActivity; nothing in this class writes them.
     */
    override var mCurrentConfigId: String? = null
    override var mMultiAppUsers: List<MultiAppUser>? = null
    /**
     * Always null, since a service has no activity to expose.
     */
    override val mActivity: Activity? = null
    override var mToolbar: Toolbar? = null
    override var mSharedApp: App? = null

    /**
     * Resolved on first read, after the service is attached, because applicationContext is not
     * available while the field initialisers run.
     */
    override val mContext: Context by lazy { applicationContext }

    /**
     * The backend uses the app matching the payload's config_id when one exists, and falls back to
     * the shared app otherwise. One backend is kept per config_id; the handlers take the one of
     * their own payload, as the next work item may set notificationConfigId before they run.
     */
    private val backends = HashMap<String?, Backend>()
    /**
     * Reads notificationConfigId at the moment of access, so the result depends on which work item
     * set it last; handlers call backendFor with their own payload's configId instead.
     */
    override val backend: Backend
        get() = backendFor(notificationConfigId)

    /**
     * The lock on the map means two threads asking for the same configId get one shared Backend.
     * An unknown or null configId keys its own entry but is backed by sharedApp, because appFor
     * then returns null.
     */
    private fun backendFor(configId: String?): Backend = synchronized(backends) {
        backends.getOrPut(configId) { Backend(context, appFor(configId) ?: sharedApp) }
    }

    /**
     * Built on first access only, and blocks until the client connects with the stored token; the
     * !! throws if blockingConnect yields null. The app id comes from the shared app, not from any
     * payload.
     */
    override val session: Session by lazy {
        // Sent as the Device-Id header so requests identify this device.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        DraviTra.Builder()
                .setAppId(sharedApp?.configId ?: "")
                .setClientConfiguration(ClientConfiguration(30000L,
                        headers = mapOf("Device" to "ANDROID", "Device-Id" to androidId)))
                .build()
                .blockingConnect(mySharedPrefs.token ?: "")!!
    }

    /**
     * The app matching a payload's config_id, looked up on each use.
     */
    private fun appFor(configId: String?): App? = sharedApp?.allApps?.firstOrNull { it.configId == configId }
    /**
     * Reassigned from getSystemService on every sendNotification call before it is used.
     */
    private var mNotificationManager: NotificationManager? = null

    /**
     * Same application context as mContext, kept as a separate lazy property used by most of the
     * code.
     */
    val context: Context by lazy { applicationContext }

    private val mySharedPrefs: MySharedPrefs by lazy {
        MySharedPrefs(applicationContext)
    }

    /**
     * Lazily bound to whatever backend resolves to on first access, that is, the config_id of the
     * first work item to reach it. cache() replays the same User to every later subscriber, so the
     * account is fetched once per service instance.
     */
    val obsAccount: Observable<User> by lazy {
        backend.accountGetFromCache.cache()
    }

    /**
     * Compared with the payload's recipientDeviceId to decide whether this device is the target.
     */
    private val deviceId: String by lazy {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
    /**
     * Written at the start of each onHandleWork and read only through the backend getter.
     */
    private var notificationConfigId: String? = null

    override fun onHandleWork(intent: Intent) {
        // Must run before obsAccount is first touched, because obsAccount's first access picks its
        // backend from this value.
        notificationConfigId = intent.getStringExtra("config_id")
        subscribeAsync(obsAccount,
                { user ->
                    val extras = intent.extras
                    // Only intents that GoogleCloudMessaging classifies as "gcm" data messages are
                    // processed; other message types fall through silently.
                    val messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent)
                    // Only GCM messages meant for this user (unless multi apps are enabled) and this device are handled
                    if (extras != null) {
                        if ("gcm" == messageType) {
                            try {
                                Log.i(TAG, extras.toString())
                                // Parsing happens inside the try, so a payload that
                                // Notification.from cannot read is logged and dropped instead of
                                // crashing the work item.
                                val notification = Notification.from(extras)
                                Log.i(TAG, notification.toString())
                                // Example: with multi apps off, recipientUserId "42" and the
                                // account's idStr "7", the payload is skipped. A null
                                // recipientUserId or null recipientDeviceId matches everyone.
                                if ((sharedApp?.multiAppsEnabled == true || notification.recipientUserId == null || user.idStr == notification.recipientUserId) && (notification.recipientDeviceId == null || deviceId == notification.recipientDeviceId)) {
                                    // Any type not listed, including null, goes to
                                    // doGlobalNotification.
                                    when (notification.type) {
                                        "NEW_EVENT" -> doEventNotification(notification)
                                        "CONVERSATION_MESSAGE" -> doConversationNotification(notification)
                                        "OFFER" -> doOfferNotification(notification)
                                        "FRIEND_REQUEST" -> doFriendRequestNotification(notification)
                                        "FRIEND" -> doFriendNotification(notification)
                                        else -> doGlobalNotification(notification)
                                    }
                                    // The ack is sent right after the handler returns. The
                                    // handlers only start their subscriptions, so the ack does not
                                    // wait for the notification to be posted.
                                    if (notification.requestAck == true) {
                                        doNotificationAck(notification)
                                    }
                                }
                            } catch (e: Exception) {
                                // Both the stack trace and the message are logged; the work item
                                // then ends normally.
                                e.printStackTrace()
                                Log.e(TAG, e.message)
                            }

                        }
                    }
                })
    }

    private fun doNotificationAck(notification: Notification) {
        // Uses the Backend of the payload's own configId rather than the shared backend property.
        Notification.doAck(notification.notificationKey, "RECEIVED", backendFor(notification.configId))
    }

    private fun doOfferNotification(notification: Notification) {
        Log.i(TAG, "received offer notification")
        // Used when the payload has no title, both with and without an image.
        val defaultTitle = getString(R.string.exclusive_offer)
        val intent = Intent(context, NotificationActivity::class.java)
        intent.putExtra("config_id", notification.configId)
        // Shared by the no-image path and the download error path, so a failed image still
        // produces a text notification.
        val sendNotificationWithoutImage = {
            val t = notification.title ?: defaultTitle
            sendNotification(t, notification.description, null as NotificationCompat.BigPictureStyle?, intent, null, notification)
        }
        if (notification.imageURL == null) {
            sendNotificationWithoutImage()
        } else {
            // Picasso.get() refuses the main thread, where this handler runs, so the download
            // waits for the subscription on the io scheduler; its failure reaches the error
            // callback.
            subscribeAsync(Observable.fromCallable { Picasso.with(context)
                    .load(notification.imageURL)
                    .get() },
                    { sendNotificationWithoutImage() },
                    { bitmap ->
                        val t = notification.title ?: defaultTitle
                        val bigPictureStyle = NotificationCompat.BigPictureStyle()
                        bigPictureStyle.bigPicture(bitmap)
                        // This overload draws a random id below 60000, so each offer gets its own
                        // notification instead of replacing the previous one.
                        sendNotification(t, notification.description, bigPictureStyle, intent, null, notification)
                    })
        }
    }

    private fun doEventNotification(notification: Notification) {
        val backend = backendFor(notification.configId)
        // Without an "event" id in the payload the handler does nothing.
        val idEvent = notification.getId("event")
        idEvent?.let { idEvent ->
            backend.event.get(idEvent)?.let { obsEvent ->
                subscribeAsyncBackground(obsEvent) { event ->
                    subscribeAsyncBackground(Observable.create(Observable.OnSubscribe<Bitmap> { subscriber ->
                        var bitmap: Bitmap? = null
                        try {
                            val owner = event.owner
                            if (owner?.displayedPhoto != null) {
                                // Downloads synchronously, which is acceptable here because this
                                // observable is subscribed through subscribeAsyncBackground.
                                bitmap = Picasso.with(context).load(owner?.displayedPhoto?.bodyImageURL).get()
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Log.e(TAG, e.message)
                        }

                        // Emits exactly one value and then completes, so the notification callback
                        // below runs once.
                        subscriber.onNext(bitmap)
                        subscriber.onCompleted()
                    })) { bitmap ->
                        val title = notification.title ?: ""
                        val desc = notification.description ?: ""
                        val bigTextStyle = NotificationCompat.BigTextStyle()
                        bigTextStyle.setBigContentTitle(title)
                        // The description serves as both the summary line and the expanded text.
                        bigTextStyle.setSummaryText(desc)
                        bigTextStyle.bigText(desc)
                        val intent = Intent(this, EventActivity::class.java)
                        // EventActivity receives the event id loaded from the backend, not the raw
                        // payload id.
                        intent.putExtra("id", event.id)
                        intent.putExtra("config_id", notification.configId)
                        // Uses the BigTextStyle overload, so the id is random and the notification
                        // is not grouped; high priority adds vibration.
                        sendNotification(title, desc, bigTextStyle, intent, bitmap, notification, true)
                    }
                }
            }
        }
    }

    private fun doFriendRequestNotification(notification: Notification) {
        val backend = backendFor(notification.configId)
        // The "user" id names the requester; without it nothing is shown.
        val idUser = notification.getId("user")
        idUser?.let { idUser ->
            backend.user.get(idUser)?.let { obsUser ->
                subscribeAsync(obsUser) { user ->
                    val inboxStyle = NotificationCompat.InboxStyle()
                    val title = notification.title ?: getString(R.string.friend_request)
                    // Example: with no description and fullName "Ana", the text is "Ana " followed
                    // by the wants_to_add_you_as_friend string.
                    val desc = notification.description ?: (user.fullName + " " + getString(R.string.wants_to_add_you_as_friend))
                    inboxStyle.setBigContentTitle(title)
                    inboxStyle.setSummaryText(desc)
                    inboxStyle.addLine(desc)
                    // Asks in-app listeners to reload their notification list before the snack and
                    // system notification appear.
                    requestRefreshNotifications()
                    // The click listener receives the context of whoever shows the snack and opens
                    // FriendRequestActivity from it.
                    requestToShowSnackNotification(desc, SnackNotification.FRIEND_REQUEST) { context ->
                        val intent1 = Intent(applicationContext, FriendRequestActivity::class.java)
                        intent1.putExtra("config_id", notification.configId)
                        context.startActivity(intent1)
                    }
                    val type = notification.type
                    val intent = Intent(context, FriendRequestActivity::class.java)
                    intent.putExtra("config_id", notification.configId)
                    // Uses the fixed id 2, so a newer friend request replaces the previous one.
                    // Grouping is by payload type.
                    sendNotification(title, desc, inboxStyle, type, intent, null, notification, 2, true)
                }
            }
        }
    }

    private fun doFriendNotification(notification: Notification) {
        val backend = backendFor(notification.configId)
        val idUser = notification.getId("user")
        idUser?.let { idUser ->
            backend.user.get(idUser)?.let { obsUser ->
                subscribeAsyncBackground(obsUser) { user ->
                    val inboxStyle = NotificationCompat.InboxStyle()
                    // Same shape as the friend request handler, but it opens the new friend's
                    // profile and shows the title as the inbox line.
                    val title = notification.title ?: getString(R.string.new_friend)
                    val desc = notification.description ?: (user.fullName + " " + getString(R.string.is_now_your_friend))
                    inboxStyle.setBigContentTitle(title)
                    inboxStyle.setSummaryText(desc)
                    inboxStyle.addLine(title)
                    val intent = Intent(context, UserActivity::class.java)
                    intent.putExtra(UserActivity.ID, user.id)
                    intent.putExtra("config_id", notification.configId)
                    val type = notification.type
                    // The id comes from the user id, so repeated notifications about the same
                    // friend replace each other. Example: user id 1234 gives id 1234; a null id
                    // gives abs(-1) = 1, the same value as NOTIFICATION_ID.
                    sendNotification(title, desc, inboxStyle, type, intent, null, notification, Math.abs(user.id?.toInt() ?: -1), true)
                }
            }
        }
    }

    private fun doGlobalNotification(notification: Notification) {
        val backend = backendFor(notification.configId)
        // Both requests are prepared for the background and zipped, so the callback runs once,
        // after the first unread page and the account counters have both arrived.
        subscribeAsync(Observable.zip(arrayOf(
                backend.notificationUnread.list(0).prepareAsyncBackground(),
                backend.accountEvent.get().prepareAsyncBackground())
        ) { objects ->
            Pair(objects[0] as List<PreviewNotification>, objects[1] as AccountEvent)
        }) { pair ->
            val notifications = pair.first
            val accountEvent = pair.second
            // An empty unread list means nothing is shown, even though the push arrived.
            if (notifications.isNotEmpty()) {
                // Example: 3 unread gives "3 " plus the plural string; 1 or 0 uses the singular
                // string.
                val title = if (accountEvent.unreadNotifications > 1)
                    accountEvent.unreadNotifications.toString() + " " + getString(R.string.notifications)
                else
                    accountEvent.unreadNotifications.toString() + " " + getString(R.string.notification)
                val inboxStyle = NotificationCompat.InboxStyle()
                inboxStyle.setBigContentTitle(title)
                val messagesText = StringBuilder()
                var notifText: String?
                for (previewNotification in notifications) {
                    notifText = previewNotification.lastNotification?.title
                    // Every title is followed by ", ", so the joined text keeps a trailing
                    // separator.
                    messagesText.append(notifText).append(", ")
                    inboxStyle.addLine(notifText)
                }
                inboxStyle.setSummaryText(messagesText.toString())
                requestRefreshNotifications()
                // Splitting on "," makes the snack show the text up to the first comma, which is
                // the first title when that title has no comma itself. Clicking it delegates to
                // the first preview's own onClick.
                requestToShowSnackNotification(messagesText.toString().split(",")[0], SnackNotification.NOTIFICATION) { context ->
                    notifications[0].lastNotification?.onClick(context)
                }

                val text: String = messagesText.toString()
                // Notifications are grouped by payload type as text.
                val group: String = notification.type.toString()
                val intent: Intent  = Intent(context, NotificationActivity::class.java)
                intent.putExtra("config_id", notification.configId)
                // No id is passed, so NOTIFICATION_ID (1) is used and each global notification
                // replaces the previous one.
                sendNotification(title, text, inboxStyle, group, intent, null, notification, isPriorityHigh = true)
            }
        }
    }

    private fun doConversationNotification(notification: Notification) {
        val backend = backendFor(notification.configId)
        val idConversation = notification.getId("conversation")
        idConversation?.let { idConversation ->
            backend.conversation.get(idConversation)?.let { obsConversation ->
                subscribeAsyncBackground(obsConversation) { conversation ->
                    if (ConversationActivity.isVisible(idConversation)) {
                        // Fetches as many messages as the conversation reports unread, starting at
                        // offset 0; a null count asks for 0.
                        subscribeAsyncBackground(backend.conversationMessageConsume.list(idConversation, 0, conversation.messages?.totalUnreads ?: 0)) { messages ->
                            for (msg in messages) {
                                // Each message is sent as its own broadcast, carrying the
                                // conversation, the message and the config_id under the companion
                                // keys.
                                val intent = Intent(CONVERSATION_RECEIVER)
                                intent.putExtra(CONVERSATION, conversation)
                                intent.putExtra(CONVERSATION_MESSAGE, msg)
                                intent.putExtra("config_id", notification.configId)
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                            }
                        }
                    } else {
                        requestRefreshNotifications()
                        // Reads the same unread count through conversationMessage rather than
                        // conversationMessageConsume.
                        subscribeAsync(backend.conversationMessage.list(idConversation, 0, conversation.messages?.totalUnreads ?: 0)) { messages ->
                            if (messages.isEmpty()) {
                                // With no messages there is nothing to show, so neither the snack
                                // nor the system notification is posted.
                                return@subscribeAsync
                            }
                            val intent = Intent(context, ConversationActivity::class.java)
                            intent.putExtra("id", idConversation)
                            intent.putExtra("config_id", notification.configId)
                            val messagesText = StringBuilder()
                            // The snack previews only the first message in the list as "name:
                            // text".
                            messagesText.append(messages[0].owner?.displayedName).append(": ").append(messages[0].message)
                            requestToShowSnackNotification(messagesText.toString(), SnackNotification.PRIVATE_MESSAGE) { context1 ->
                                context1.startActivity(intent)
                            }
                            // The account user is needed as the MessagingStyle's own display name;
                            // obsAccount replays its cached value.
                            subscribeAsync(obsAccount) { user ->
                                val messagingStyle = NotificationCompat.MessagingStyle(user.displayedName
                                        ?: "").setConversationTitle(conversation.name)
                                for (message in messages) {
                                    // A message without a creation date gets timestamp 0.
                                    messagingStyle.addMessage(message.message, message.createdDate?.time ?: 0, message.owner?.displayedName)
                                }
                                // Title and body are null because MessagingStyle supplies the
                                // content. The id comes from the conversation id and the group
                                // from the conversation id text, so new messages replace that
                                // conversation's notification. A null id falls back to 1.
                                sendNotification(null, null, messagingStyle, idConversation.toString(), intent, null, notification, Math.abs(conversation.id?.toInt() ?: -1), true)
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Posts a grouped summary notification under the given id. Unlike the two private overloads,
     * it does not check showNotification.
     */
    fun sendNotification(contentTitle: String?, contentBody: String?, inboxStyle: NotificationCompat.Style,
                         group: String?, intent: Intent, largeIcon: Bitmap?, notification: Notification, id: Int = NOTIFICATION_ID, isPriorityHigh: Boolean = false) {
        // Resolved again on each call; null when config_id matches none of the shared app's apps,
        // and the shared app's values are used instead.
        val notificationSharedApp = appFor(notification.configId)
        mNotificationManager = this
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O. Creating a channel with an existing id
        // leaves its sound and importance unchanged, so only the first creation sets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val androidChannel = NotificationChannel(getString(R.string.app_name),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            // Configure the notification channel.
            androidChannel.description = getString(R.string.app_name)
            // Clears the channel's own sound, so sound comes only from setSound on the builder.
            androidChannel.setSound(null, null)
            val mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mManager.createNotificationChannel(androidChannel)
        }
        // The channel id here must equal the channel created above, and both use the app_name
        // string.
        var builder = NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(IconUtils.getNotificationIcon(notificationSharedApp
                        ?: sharedApp))
                .setColor((notificationSharedApp?.primaryColor ?: sharedApp?.primaryColor)?.toColor() ?: resources.getColor(R.color.colorPrimary))
                .setLights((notificationSharedApp?.primaryColor ?: sharedApp?.primaryColor)?.toColor() ?: Color.YELLOW, 500, 500)
                .setContentTitle(contentTitle)
                .setContentText(contentBody)
                .setGroup(group)
                .setStyle(inboxStyle)
                .setAutoCancel(true)
                .setGroupSummary(true)

        // The sub-text tells apart notifications from several apps only when multi apps are
        // enabled.
        if (sharedApp?.multiAppsEnabled == true) {
            builder.setSubText(notificationSharedApp?.name ?: sharedApp?.name)
        }
        // Sound plays only when the payload forces it and the user has notification sound enabled.
        if (notification.forceNotificationSound == true) {
            if (mySharedPrefs.isNotificationsSoundEnabled) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
        }
        largeIcon?.let {
            builder.setLargeIcon(largeIcon)
        }

        if (isPriorityHigh) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }
        // The same id is used for the PendingIntent request code and the notification, so reusing
        // an id refreshes both.
        builder.setContentIntent(getPendingIntent(id , intent))
        mNotificationManager?.notify(id, builder.build())
    }

    /**
     * Used by event notifications. It returns early for silent payloads and posts an ungrouped
     * notification under a random id.
     */
    private fun sendNotification(contentTitle: String?, contentBody: String?, bigTextStyle: NotificationCompat.BigTextStyle,
                                 intent: Intent, largeIcon: Bitmap?, notification: Notification, isPriorityHigh: Boolean = false) {
        val notificationSharedApp = appFor(notification.configId)
        // Only an explicit false silences; a null showNotification still posts.
        if (notification.showNotification == false) {
            Log.i(TAG, "silent notification received")
            return
        }
        mNotificationManager = this
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A value in 0..59999 per call, so successive notifications normally stack instead of
        // replacing each other.
        val id = Random().nextInt(60000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val androidChannel = NotificationChannel(getString(R.string.app_name),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            // Configure the notification channel.
            androidChannel.description = getString(R.string.app_name)
            androidChannel.setSound(null, null)
            val mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mManager.createNotificationChannel(androidChannel)
        }
        // No setGroup here, and setGroupSummary(false), so these never act as a group summary.
        var builder = NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(IconUtils.getNotificationIcon(notificationSharedApp
                        ?: sharedApp))
                .setColor((notificationSharedApp?.primaryColor ?: sharedApp?.primaryColor)?.toColor() ?: resources.getColor(R.color.colorPrimary))
                .setLights((notificationSharedApp?.primaryColor ?: sharedApp?.primaryColor)?.toColor() ?: Color.YELLOW, 500, 500)
                .setContentTitle(contentTitle)
                .setContentText(contentBody)
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setGroupSummary(false)
        if (sharedApp?.multiAppsEnabled == true) {
            builder.setSubText(notificationSharedApp?.name ?: sharedApp?.name)
        }
        // Same sound rule as the grouped overload: forced by the payload and allowed by the
        // preference.
        if (notification.forceNotificationSound == true) {
            if (mySharedPrefs.isNotificationsSoundEnabled) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
        }
        largeIcon?.let {
            builder.setLargeIcon(largeIcon)
        }

        if (isPriorityHigh) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }
        builder.setContentIntent(getPendingIntent(id, intent))
        mNotificationManager?.notify(id, builder.build())
    }

    /**
     * Used by offers. The style is optional, and the sound rule is looser than in the other
     * overloads.
     */
    private fun sendNotification(contentTitle: String?, contentBody: String?, bigPictureStyle: NotificationCompat.BigPictureStyle?,
                                 intent: Intent, largeIcon: Bitmap?, notification: Notification, isPriorityHigh: Boolean = false) {
        val notificationSharedApp = appFor(notification.configId)
        if (notification.showNotification == false) {
            Log.i(TAG, "silent notification received")
            return
        }
        mNotificationManager = this
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Random id in 0..59999, as in the BigTextStyle overload.
        val id = Random().nextInt(60000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val androidChannel = NotificationChannel(getString(R.string.app_name),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            // Configure the notification channel.
            androidChannel.description = getString(R.string.app_name)
            androidChannel.setSound(null, null)
            val mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mManager.createNotificationChannel(androidChannel)
        }
        var builder = NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(IconUtils.getNotificationIcon(notificationSharedApp
                        ?: sharedApp))
                .setColor((notificationSharedApp?.primaryColor ?: sharedApp?.primaryColor)?.toColor() ?: resources.getColor(R.color.colorPrimary))
                .setLights((notificationSharedApp?.primaryColor ?: sharedApp?.primaryColor)?.toColor() ?: Color.YELLOW, 500, 500)
                .setContentTitle(contentTitle)
                .setContentText(contentBody)
                .setAutoCancel(true)
                .setGroupSummary(false)

        if (sharedApp?.multiAppsEnabled == true) {
            builder.setSubText(notificationSharedApp?.name ?: sharedApp?.name)
        }
        // Without a picture the notification keeps the builder's default style.
        bigPictureStyle?.let {
            builder.setStyle(bigPictureStyle)
        }
        // Sound plays when either the payload forces it or the preference is on. Example: forced
        // false with the preference true still plays sound.
        if (notification.forceNotificationSound == true || mySharedPrefs.isNotificationsSoundEnabled) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        largeIcon?.let {
            builder.setLargeIcon(largeIcon)
        }

        if (isPriorityHigh) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }
        builder.setContentIntent(getPendingIntent(id, intent))
        mNotificationManager?.notify(id, builder.build())
    }

    /**
     * Builds the tap action that launches the target activity with its declared parent activities
     * underneath.
     */
    private fun getPendingIntent(id: Int, intent: Intent) : PendingIntent {
        // This flag is added to the caller's intent, which is modified in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The id is the request code, so different ids yield distinct PendingIntents.
        // FLAG_UPDATE_CURRENT makes a reused id carry the newest extras, for example config_id on
        // the fixed friend request id 2.
        return TaskStackBuilder.create(applicationContext)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT)!!
    }

    /**
     * Sends an empty local broadcast; only receivers in this process registered for
     * NOTIFICATION_RECEIVER get it.
     */
    fun requestRefreshNotifications() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(NOTIFICATION_RECEIVER))
    }

    /**
     * Posts a snack request on the app's event bus; whoever displays it invokes clickListener with
     * its own context.
     */
    fun requestToShowSnackNotification(snackBarText: String, snackNotification : SnackNotification, clickListener: (context: Context) -> Unit) {
        BusUtils.getInstance().post(SnackNotificationWrapper(snackBarText, snackNotification, clickListener,
                sharedApp?.primaryColor?.toColor() ?: ContextCompat.getColor(context, R.color.colorPrimary)
        ))
    }

    companion object {
        /**
         * Extra keys and action names shared with receivers of the conversation broadcasts.
         */
        const val CONVERSATION = "conversation"
        const val CONVERSATION_MESSAGE = "conversationMessage"
        const val CONVERSATION_RECEIVER = "conversationReceiver"
        /**
         * Default id for grouped notifications, used by doGlobalNotification.
         */
        const val NOTIFICATION_ID = 1
        /**
         * Action of the broadcast sent by requestRefreshNotifications.
         */
        const val NOTIFICATION_RECEIVER = "notificationReceiver"
        private const val TAG = "NotifIntentService"
    }
}
