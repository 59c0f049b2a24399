/*
 * Builds the HTTP layer for the app's REST calls and hands out the service interfaces that callers
 * use. The init block configures two Retrofit instances. `ra` uses a client that stamps device and
 * auth headers on every request and routes through `CoreOkHttpInterceptor`. `ab` uses a plain
 * client aimed at a separate app-backend URL. Each service property is created lazily from one of
 * them. The three cache getters return persisted account, friends or groups data when shared
 * preferences already hold it, and otherwise fetch it over the network and persist the result.
 */
package io.dravitra.u470584465854a929095.rest

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.provider.Settings

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.persistence.FriendsPersistence
import io.dravitra.u470584465854a929095.persistence.MyGroupsPersistence
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable

/**
 * `app` only affects the social API base URL, and `timeout` is in milliseconds for both read and
 * write on both clients, so the default 500000L allows 500 seconds per read or write.
 */
class Backend @JvmOverloads constructor(
        val context: Context,
        app: App? = null,
        timeout: Long = 500000L
) {

    /**
     * Read once at construction and sent as the `Device-Id` header on every request made through
     * `ra`; requests through `ab` do not carry it.
     */
    private val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    /**
     * The header interceptor reads the token from here on every request, so a token stored or
     * cleared after construction applies to the next call without rebuilding any client.
     */
    internal val mySharedPrefs: MySharedPrefs = MySharedPrefs(context)

    /**
     * Every lazy service is created on first access, not in the constructor; `ra` is assigned only
     * by the init block below, so reading one of these before construction finishes (for example
     * from code the init block calls) would hit `ra!!` while it is still null and throw.
     */
    val account: RestAccount by lazy { ra!!.create(RestAccount::class.java) }
    val user: RestUser by lazy { ra!!.create(RestUser::class.java) }
    val userStat: RestUserStat by lazy { ra!!.create(RestUserStat::class.java) }
    val userWall: RestUserWall by lazy { ra!!.create(RestUserWall::class.java) }
    val userRide: RestUserRide by lazy { ra!!.create(RestUserRide::class.java) }
    val feed: RestFeed by lazy { ra!!.create(RestFeed::class.java) }
    val ride: RestRide by lazy { ra!!.create(RestRide::class.java) }
    val photoAlbum: RestPhotoAlbum by lazy { ra!!.create(RestPhotoAlbum::class.java) }
    val userPhotoAlbum: RestUserPhotoAlbum by lazy { ra!!.create(RestUserPhotoAlbum::class.java) }
    val userFriend: RestUserFriend by lazy { ra!!.create(RestUserFriend::class.java) }
    val conversation: RestConversation by lazy { ra!!.create(RestConversation::class.java) }
    val login: RestLogin by lazy { ra!!.create(RestLogin::class.java) }
    val logout: RestLogout by lazy { ra!!.create(RestLogout::class.java) }
    val notificationUnread: RestNotificationUnread by lazy { ra!!.create(RestNotificationUnread::class.java) }
    val notificationUnreadConsume: RestNotificationUnreadConsume by lazy { ra!!.create(RestNotificationUnreadConsume::class.java) }
    val notificationRead: RestNotificationRead by lazy { ra!!.create(RestNotificationRead::class.java) }
    val feedComment: RestFeedComment by lazy { ra!!.create(RestFeedComment::class.java) }
    val statusComment: RestStatusComment by lazy { ra!!.create(RestStatusComment::class.java) }
    val photoComment: RestPhotoComment by lazy { ra!!.create(RestPhotoComment::class.java) }
    val conversationMessage: RestConversationMessage by lazy { ra!!.create(RestConversationMessage::class.java) }
    val conversationMessageConsume: RestConversationMessageConsume by lazy { ra!!.create(RestConversationMessageConsume::class.java) }
    val photoLike: RestPhotoLike by lazy { ra!!.create(RestPhotoLike::class.java) }
    val feedLike: RestFeedLike by lazy { ra!!.create(RestFeedLike::class.java) }
    val rideWall: RestRideWall by lazy { ra!!.create(RestRideWall::class.java) }
    val device: RestDevice by lazy { ra!!.create(RestDevice::class.java) }
    val userWallMessage: RestUserWallMessage by lazy { ra!!.create(RestUserWallMessage::class.java) }
    val rideWallMessage: RestRideWallMessage by lazy { ra!!.create(RestRideWallMessage::class.java) }
    val rideLocationDetail: RestRideLocationDetail by lazy { ra!!.create(RestRideLocationDetail::class.java) }
    val photo: RestPhoto by lazy { ra!!.create(RestPhoto::class.java) }
    val friendRequest: RestFriendRequest by lazy { ra!!.create(RestFriendRequest::class.java) }
    val friend: RestFriend by lazy { ra!!.create(RestFriend::class.java) }
    val rideLocation: RestRideLocation by lazy { ra!!.create(RestRideLocation::class.java) }
    val status: RestStatus by lazy { ra!!.create(RestStatus::class.java) }
    val accountProfilePhoto: RestAccountProfilePhoto by lazy { ra!!.create(RestAccountProfilePhoto::class.java) }
    val accountProfileCoverPhoto: RestAccountProfileCoverPhoto by lazy { ra!!.create(RestAccountProfileCoverPhoto::class.java) }
    val ridePhoto: RestRidePhoto by lazy { ra!!.create(RestRidePhoto::class.java) }
    val register: RestRegister by lazy { ra!!.create(RestRegister::class.java) }
    val accountEvent: RestAccountEvent by lazy { ra!!.create(RestAccountEvent::class.java) }
    val event: RestEvent by lazy { ra!!.create(RestEvent::class.java) }
    val reset: RestReset by lazy { ra!!.create(RestReset::class.java) }
    val eventWall: RestEventWall by lazy { ra!!.create(RestEventWall::class.java) }
    val eventMember: RestEventMember by lazy { ra!!.create(RestEventMember::class.java) }
    val eventWallMessage: RestEventWallMessage by lazy { ra!!.create(RestEventWallMessage::class.java) }
    val eventPhoto: RestEventPhoto by lazy { ra!!.create(RestEventPhoto::class.java) }
    val statusLike: RestStatusLike by lazy { ra!!.create(RestStatusLike::class.java) }
    val group: RestGroup by lazy { ra!!.create(RestGroup::class.java) }
    val groupMember: RestGroupMember by lazy { ra!!.create(RestGroupMember::class.java) }
    val groupPhoto: RestGroupPhoto by lazy { ra!!.create(RestGroupPhoto::class.java) }
    val groupPhotoAlbum: RestGroupPhotoAlbum by lazy { ra!!.create(RestGroupPhotoAlbum::class.java) }
    val groupProfilePhoto: RestGroupProfilePhoto by lazy { ra!!.create(RestGroupProfilePhoto::class.java) }
    val groupProfileCoverPhoto: RestGroupProfileCoverPhoto by lazy { ra!!.create(RestGroupProfileCoverPhoto::class.java) }
    val groupWallMessage: RestGroupWallMessage by lazy { ra!!.create(RestGroupWallMessage::class.java) }
    val userGroup: RestUserGroup by lazy { ra!!.create(RestUserGroup::class.java) }
    val hashTag: RestHashTagg by lazy { ra!!.create(RestHashTagg::class.java) }
    val groupWall: RestGroupWall by lazy { ra!!.create(RestGroupWall::class.java) }
    val conversationMessagePhoto: RestConversationMessagePhoto by lazy { ra!!.create(RestConversationMessagePhoto::class.java) }
    val urlTagLike: RestURLTagLike by lazy { ra!!.create(RestURLTagLike::class.java) }
    val urlTagComment: RestURLTagComment by lazy { ra!!.create(RestURLTagComment::class.java) }
    val facebookLogin: RestFacebookLogin by lazy { ra!!.create(RestFacebookLogin::class.java) }
    val eventCancel: RestEventCancel by lazy { ra!!.create(RestEventCancel::class.java) }
    val displayLike: RestDisplayLike by lazy { ra!!.create(RestDisplayLike::class.java) }
    val displayComment: RestDisplayComment by lazy { ra!!.create(RestDisplayComment::class.java) }
    val notificationFollow: RestNotificationFollow by lazy { ra!!.create(RestNotificationFollow::class.java) }
    val publicRideDirection: RestPublicRideDirection by lazy { ra!!.create(RestPublicRideDirection::class.java) }
    val rideReaderText: RestRideReaderText by lazy { ra!!.create(RestRideReaderText::class.java) }
    val trip: RestTrip by lazy { ra!!.create(RestTrip::class.java) }
    val rideTrip: RestRideTrip by lazy { ra!!.create(RestRideTrip::class.java) }
    val eventTrip: RestEventTrip by lazy { ra!!.create(RestEventTrip::class.java) }
    val userTrip: RestUserTrip by lazy { ra!!.create(RestUserTrip::class.java) }
    val tripWall: RestTripWall by lazy { ra!!.create(RestTripWall::class.java) }
    val tripWallMessage: RestTripWallMessage by lazy { ra!!.create(RestTripWallMessage::class.java) }
    val tripRide: RestTripRide by lazy { ra!!.create(RestTripRide::class.java) }
    val tripContributor: RestTripContributor by lazy { ra!!.create(RestTripContributor::class.java) }
    val tripStep: RestTripStep by lazy { ra!!.create(RestTripStep::class.java) }
    val eventProfileCoverPhoto: RestEventProfileCoverPhoto by lazy { ra!!.create(RestEventProfileCoverPhoto::class.java) }
    val eventRide: RestEventRide by lazy { ra!!.create(RestEventRide::class.java) }
    val rideEvent: RestRideEvent by lazy { ra!!.create(RestRideEvent::class.java) }
    val search: RestSearch by lazy { ra!!.create(RestSearch::class.java) }
    val place: RestPlace by lazy { ra!!.create(RestPlace::class.java) }
    val rideShareData: RestRideShareData by lazy { ra!!.create(RestRideShareData::class.java) }
    val rideSharePhone: RestRideSharePhone by lazy { ra!!.create(RestRideSharePhone::class.java) }
    val rideShareFuzz: RestRideShareFuzz by lazy { ra!!.create(RestRideShareFuzz::class.java) }
    val pointOfInterest: RestPointOfInterest by lazy { ra!!.create(RestPointOfInterest::class.java) }
    val pointOfInterestDetail: RestPointOfInterestDetail by lazy { ra!!.create(RestPointOfInterestDetail::class.java) }
    val pointOfInterestReview: RestPointOfInterestReview by lazy { ra!!.create(RestPointOfInterestReview::class.java) }
    val pointOfInterestPhoto: RestPointOfInterestPhoto by lazy { ra!!.create(RestPointOfInterestPhoto::class.java) }
    val rideShareDataPointOfInterest: RestRideShareDataPointOfInterest by lazy { ra!!.create(RestRideShareDataPointOfInterest::class.java) }
    val rideShareRide: RestRideShareRide by lazy { ra!!.create(RestRideShareRide::class.java) }
    val rideShareMeetSetting: RestRideShareMeetSetting by lazy { ra!!.create(RestRideShareMeetSetting::class.java) }
    val rideShareRideMeet: RestRideShareRideMeet by lazy { ra!!.create(RestRideShareRideMeet::class.java) }
    val rideShareRideMeetConsume: RestRideShareRideMeetConsume by lazy { ra!!.create(RestRideShareRideMeetConsume::class.java) }
    val rideShareNotificationLockMeet: RestRideShareNotificationLockMeet by lazy { ra!!.create(RestRideShareNotificationLockMeet::class.java) }
    val rideShareNotificationLockRide: RestRideShareNotificationLockRide by lazy { ra!!.create(RestRideShareNotificationLockRide::class.java) }
    val userPointOfInterest: RestUserPointOfInterest by lazy { ra!!.create(RestUserPointOfInterest::class.java) }
    val userRiding: RestUserRiding by lazy { ra!!.create(RestUserRiding::class.java) }
    val userActive: RestUserActive by lazy { ra!!.create(RestUserActive::class.java) }
    val displayConsume: RestDisplayConsume by lazy { ra!!.create(RestDisplayConsume::class.java) }
    /**
     * Unlike its neighbours this service comes from `ab`, so its requests carry no `Device`,
     * `Device-Id` or `Authorization` headers, skip `CoreOkHttpInterceptor`, and resolve against
     * the app-backend base URL.
     */
    val appConfig: RestAppConfig by lazy { ab!!.create(RestAppConfig::class.java) }
    val feedIgnore: RestFeedIgnore by lazy { ra!!.create(RestFeedIgnore::class.java) }
    val feedAbuse: RestFeedAbuse by lazy { ra!!.create(RestFeedAbuse::class.java) }
    val notificationAck: RestNotificationAck by lazy { ra!!.create(RestNotificationAck::class.java) }
    val eventCustomField: RestEventCustomField by lazy { ra!!.create(RestEventCustomField::class.java) }
    val groupCustomField: RestGroupCustomField by lazy { ra!!.create(RestGroupCustomField::class.java) }
    val userEvent: RestUserEvent by lazy { ra!!.create(RestUserEvent::class.java) }
    val userDistance: RestRideShareUserDistance by lazy { ra!!.create(RestRideShareUserDistance::class.java) }
    /**
     * Also built from `ab`, with the same header-free, app-backend behaviour as `appConfig`.
     */
    val multiUserApp: RestMultiUserApp by lazy { ab!!.create(RestMultiUserApp::class.java) }

    /**
     * Backing Retrofit for the social API; declared after the lazy properties, but that is safe
     * because a lazy block only dereferences it when first read.
     */
    private var ra: Retrofit? = null
    /**
     * Backing Retrofit for the app-backend API, used only by `appConfig` and `multiUserApp`.
     */
    private var ab: Retrofit? = null


    init {
        // The same call adapter and Gson converter are shared by both Retrofit instances, so both
        // APIs return RxJava Observables and decode JSON with the same Gson configuration.
        val r = RxJavaCallAdapterFactory.create()
        val jsonConverter = GsonConverterFactory.create(GsonUtils.getGson())

        // At BASIC level OkHttp logs only the request line and the response status, size and
        // timing, not headers or bodies, so the Authorization token does not reach the log; one
        // instance is added to both clients.
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC

        // Keeps up to 20 idle connections for 5 minutes. Application interceptors run in the order
        // added, so the header interceptor runs first and `CoreOkHttpInterceptor` and the logger
        // then see the request with its headers already set.
        val coreOkHttpClientBuilder = OkHttpClient.Builder()
                .connectionPool(ConnectionPool(20, 5, TimeUnit.MINUTES))
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .addInterceptor({ chain ->
                    // Set custom header here
                    val requestBuilder = chain.request().newBuilder()
                            .addHeader("Device", "ANDROID")
                    requestBuilder.addHeader("Device-Id", deviceId)
                    // Looked up per request rather than captured, so while no token is stored the
                    // request goes out with no Authorization header at all instead of an empty
                    // one.
                    val token = mySharedPrefs.token
                    if (token != null) {
                        requestBuilder.addHeader("Authorization", token)
                    }
                    // The rebuilt request replaces the original for the rest of the chain; calling
                    // proceed with `chain.request()` instead would drop the added headers.
                    chain.proceed(requestBuilder.build())
                })
                .addInterceptor(CoreOkHttpInterceptor(this))
                .addInterceptor(logging)
        val coreOkHttpClient = coreOkHttpClientBuilder
                .build()
        // The social base URL comes from `app.apiRootURL` when both `app` and that field are
        // non-null: a root `R` becomes `R/api/v1/`, whose trailing slash Retrofit requires for
        // relative endpoint paths. Otherwise it falls back to the `setting_social_api` string. A
        // value that `HttpUrl.parse` cannot parse yields null and makes `baseUrl` throw during
        // construction.
        ra = Retrofit.Builder()
                .baseUrl(HttpUrl.parse(if (app?.apiRootURL == null) context.getString(R.string.setting_social_api) else "${app.apiRootURL}/api/v1/"))
                .client(coreOkHttpClient)
                .addCallAdapterFactory(r)
                .addConverterFactory(jsonConverter)
                .build()


        // This second client has only the logging interceptor and its own connection pool, so
        // nothing on the app-backend side depends on the stored token or device id.
        val appBackendHttpClientBuilder = OkHttpClient.Builder()
                .connectionPool(ConnectionPool(20, 5, TimeUnit.MINUTES))
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .addInterceptor(logging)
        val appBackendhttpClient = appBackendHttpClientBuilder
                .build()
        // This base URL always comes from the `setting_app_backend_api` resource and ignores
        // `app`.
        ab = Retrofit.Builder()
                .baseUrl(HttpUrl.parse(context.getString(R.string.setting_app_backend_api)))
                .client(appBackendhttpClient)
                .addCallAdapterFactory(r)
                .addConverterFactory(jsonConverter)
                .build()
    }


    /**
     * `peekBody` copies the body without consuming it, so whoever holds `res` can still read it;
     * `Long.MAX_VALUE` lets the whole body be copied into the message. With an Activity context
     * the dialog is posted to the UI thread, because this can be called from an OkHttp worker
     * thread, and `goToParentApp` runs only when OK is pressed. With any other context there is no
     * message and `goToParentApp` runs at once on the calling thread.
     */
    internal fun showServerMessageAndGoToParentApp(res: Response, goToParentApp: () -> Unit) {
        val serverMessage = res.peekBody(Long.MAX_VALUE)?.string()
        if (context is Activity) {
            context.runOnUiThread {
                context.let {
                    val alertDialog = AlertDialog.Builder(context).create()
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(serverMessage)
                    // Only the neutral button invokes the callback; the dialog keeps its default
                    // cancelable setting, so closing it with back or an outside touch dismisses it
                    // without calling `goToParentApp`.
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            { dialog, which ->
                                goToParentApp()
                                dialog.dismiss()
                            })
                    alertDialog.show()
                }
            }
        } else {
            goToParentApp()
        }
    }

    /**
     * A new Observable is built on every read of this property. When `accountJson` is present,
     * `AccountPersistence.find()` runs immediately inside `Observable.just`, at property read
     * rather than at subscribe time, and no request is made. Otherwise `account.get()` is called
     * and each emitted user is saved as it arrives. `prepareAsync` is applied to whichever branch
     * is taken.
     */
    val accountGetFromCache: Observable<User> get() {
        return if (mySharedPrefs.accountJson != null) {
            Observable.just(AccountPersistence(context).find())
        } else {
            account.get().doOnNext { AccountPersistence(context).save(it) }
        }.prepareAsync()
    }

    /**
     * Friends are read from persistence when `friendsJson` exists. Otherwise the account is
     * resolved first (possibly from its own cache), and its `idStr` is converted to Long for
     * `userFriend.list` with 0 and 1000. A null `idStr` passes null, and a non-numeric one throws
     * inside `flatMap`, which reaches subscribers as an error.
     */
    val friendsGetFromCache: Observable<List<User>> get() {
        val friendsPersistence = FriendsPersistence(context)

        return if (mySharedPrefs.friendsJson != null) {
            Observable.just(friendsPersistence.find()).prepareAsync()
        } else {
            // `cache()` lets the internal save subscription and the caller's subscription share
            // one execution of the chain, so the account lookup and friends request run once
            // rather than once per subscriber.
            accountGetFromCache
                    .flatMap { user -> userFriend.list(user.idStr?.toLong(), 0, 1000).prepareAsync() }
                    .cache()
                    .apply {
                        // Subscribing here starts the request as soon as the property is read,
                        // even if the caller never subscribes; the empty error handler keeps
                        // RxJava from raising an unhandled-error exception.
                        subscribe({
                            friendsPersistence.save(it)
                        }, {
                            // The caller's own subscription receives the error through cache().
                        })
                    }
        }
    }

    /**
     * Same flow as `friendsGetFromCache`, keyed on `myGroupsJson` and fetching through
     * `userGroup.list` with 0 and 1000, then saving via `MyGroupsPersistence`.
     */
    val myGroupsGetFromCache: Observable<List<Group>> get() {
        val myGroupsPersistence = MyGroupsPersistence(context)

        return if (mySharedPrefs.myGroupsJson != null) {
            Observable.just(myGroupsPersistence.find()).prepareAsync()
        } else {
            accountGetFromCache
                    .flatMap { user -> userGroup.list(user.idStr?.toLong(), 0, 1000).prepareAsync() }
                    .cache()
                    .apply {
                        // As with friends, this eager subscription triggers the fetch when the
                        // property is read and stores the list once it arrives.
                        subscribe({
                            myGroupsPersistence.save(it)
                        }, {
                            // The caller's own subscription receives the error through cache().
                        })
                    }
        }
    }
}
