/*
 * Runs a ride-sharing tracker as an Android service: it keeps a ride id and follow URL, sends
 * location samples to the backend, and texts the stored phone contacts. On creation it either
 * resumes the ride whose id and URL are saved in shared prefs, or builds a new id from the cached
 * account, saves it, sends a START sample and then begins recording. Fused-provider results and
 * LocationManager updates both end in sendData, which queues a RideShareData and posts the
 * non-null queued samples. Connectivity and two SMS timestamps are shared through atomics.
 * onDestroy stops updates, sends the stop SMS and an END sample, and clears the saved id and URL.
 */
package io.dravitra.u470584465854a929095.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.github.pwittchen.reactivenetwork.library.ConnectivityStatus
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.RideShareActivity
import io.dravitra.u470584465854a929095.extensions.getSMSLowBatteryMessage
import io.dravitra.u470584465854a929095.extensions.prepareAsyncBackground
import io.dravitra.u470584465854a929095.extensions.retryWithDelay
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsyncBackground
import io.dravitra.u470584465854a929095.extensions.toEmoji
import io.dravitra.u470584465854a929095.extensions.toRideShareDate
import io.dravitra.u470584465854a929095.models.Track
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.RideIdGenerator
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.utils.Fabric
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LocationUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.PermissionUtils
import io.dravitra.u470584465854a929095.utils.SMSUtils

import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import rx.Observable

class RideShareService : Service(), LocationListener {

    /**
     * Secure ANDROID_ID, encoded together with the account id and ride id into the tracking part
     * of the follow URL.
     */
    private val deviceId by lazy { Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) }

    /**
     * Whatever AppPersistence.find returns; the backend is built from it, and rideId reads its
     * webSiteURL, using setting_root_url when it is null.
     */
    private val sharedApp by lazy { AppPersistence(this).find() }
    private val backend by lazy { Backend(this, sharedApp) }
    private val mySharedPrefs: MySharedPrefs by lazy { MySharedPrefs(this) }

    /**
     * With a null receiver, registerReceiver returns the last sticky battery intent; because this
     * is lazy, the snapshot taken at first use is reused for every later pre-Lollipop reading.
     */
    private val batteryStatus by lazy {
        registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }
    private val mBinder = LocalBinder()
    private val locationManager: LocationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    /**
     * Null until a saved ride is resumed or rideId emits; broadcasts and samples created before
     * then carry a null id.
     */
    private var mRideIdGenerator: RideIdGenerator? = null
    private val networkConnectivityObserver: Observable<ConnectivityStatus> by lazy {
        ReactiveNetwork().observeConnectivity(this)
    }
    /**
     * Written by the connectivity subscription in onCreate and read by sendData to decide on the
     * no-network SMS.
     */
    private val isNetworkOffline = AtomicBoolean(false)
    /**
     * Both timestamps start at 0, so the first SMS of each kind passes the 30-minute window in
     * canISendSMS.
     */
    private val lastNoNetworkSMSSentTimestamp = AtomicLong(0)
    private val lastLowBatterySMSSentTimestamp = AtomicLong(0)
    /**
     * Read once, then used as both fused intervals and as the LocationManager minimum time.
     */
    private val rideShareMinimumTime by lazy {
        mySharedPrefs.rideShareMinimumTime
    }
    /**
     * Samples awaiting confirmation; a sample leaves only when its post emits, and nulls from
     * toRideShareDate are kept but skipped when posting.
     */
    private val rideShareDatas: MutableList<RideShareData?> = Collections.synchronizedList(ArrayList<RideShareData?>())
    /**
     * Set first in onDestroy and checked in the asynchronous onCreate callbacks, so a late ride id
     * or START callback cannot start recording or send the start SMS after the service stops.
     */
    private var stopServiceRequested = false

    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null
    private var lastLocation: Location? = null

    /**
     * Bound clients in the same process receive the LocalBinder and reach this instance through
     * it.
     */
    override fun onBind(intent: Intent?): IBinder? = mBinder

    override fun onCreate() {
        super.onCreate()

        Log.i(TAG, "RideShareService has been started !!!")

        val lastRideShareTrackingId = mySharedPrefs.lastRideShareTrackingId
        val lastRideShareTrackingURL = mySharedPrefs.lastRideShareTrackingURL

        //Check network status
        networkConnectivityObserver.subscribeAsync { status ->
            when (status) {
                ConnectivityStatus.OFFLINE -> {
                    isNetworkOffline.set(true)
                }
                else -> {
                    isNetworkOffline.set(false)
                }
            }
        }
        // A saved id and URL mean the ride is resumed: no START sample and no start SMS are sent,
        // and the notification is shown only if the stored URL decodes to a tracking id.
        if (lastRideShareTrackingId != null && lastRideShareTrackingURL != null) {
            mRideIdGenerator = RideIdGenerator(lastRideShareTrackingId, lastRideShareTrackingURL)
            Track.decodeURL(mySharedPrefs.lastRideShareTrackingURL!!)
                ?.trackingId
                ?.let {
                    doLaunchNotification(it)
                }
            startRecord()
            return
        }

        // Only a new ride reaches here; the id and URL are saved before anything else, so a
        // restarted service resumes this ride.
        rideId.retryWithDelay(100, 3).subscribeAsync { rideIdGenerator ->
            if (!stopServiceRequested) {
                mySharedPrefs.lastRideShareTrackingId = rideIdGenerator.id
                mySharedPrefs.lastRideShareTrackingURL = rideIdGenerator.url
                mRideIdGenerator = rideIdGenerator

                Track.decodeURL(rideIdGenerator.url)
                    ?.trackingId
                    ?.let {
                        doLaunchNotification(it)
                    }
                // Recording and the start SMS wait until a START sample has been handed to
                // sendData, which may first need a location from LocationUtils; they do not wait
                // for the post to finish.
                sendDataWithCurrentLocation(flag = RideShareFlag.START, callback = {
                    if (!stopServiceRequested) {
                        startRecord()
                        sendStartRideSMS(rideIdGenerator)
                    }
                })
            }
        }
    }

    private fun sendStartRideSMS(ride: RideIdGenerator) {
        ride.getStartSMSMessage(this)?.let {
            sendSMS(it)
        }
    }

    private fun sendStopRideSMS(ride: RideIdGenerator) {
        ride.getStopSMSMessage(this)?.let {
            sendSMS(it)
        }
    }

    /**
     * Sends nothing when the message is null or ride-share SMS is off; otherwise each of the three
     * stored contacts is passed to SMSUtils in turn.
     */
    private fun sendSMS(message: String?) {
        if (message != null && mySharedPrefs.isRideShareSMSEnabled) {
            arrayListOf(mySharedPrefs.firstPhoneContact, mySharedPrefs.secondPhoneContact, mySharedPrefs.thirdPhoneContact).forEach {
                SMSUtils.sendMessage(message, it)
            }
        }
    }

    private fun startRecord() {
        locationRequest = LocationRequest()
        // Interval and fastest interval are equal, so updates come at about the stored rate, and
        // only after a move of at least MIN_DISTANCE.
        locationRequest!!.interval = rideShareMinimumTime
        locationRequest!!.fastestInterval = rideShareMinimumTime
        locationRequest!!.smallestDisplacement = MIN_DISTANCE
        locationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest!!)

        val client = LocationServices.getSettingsClient(this)
        client.checkLocationSettings(builder.build())

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                Log.d(TAG, locationResult.toString())
                sendData(locationResult.lastLocation)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:" + packageName)
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }

            // On M and later, a missing permission defers the updates, broadcast and log to the
            // PermissionUtils callback; the return keeps them from also running at once.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                PermissionUtils.requestPermissions(this@RideShareService,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    requestLocationUpdates()
                    broadcastStartTracking()
                    Fabric.logRideShareStart(mRideIdGenerator, true)
                }
                return
            }
        }
        requestLocationUpdates()
        broadcastStartTracking()
        Fabric.logRideShareStart(mRideIdGenerator, true)
    }

    /** The fused provider needs Google Play services (as LoginActivity checks); without them the LocationManager listens. */
    private fun requestLocationUpdates() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            fusedLocationProviderClient?.requestLocationUpdates(locationRequest!!, locationCallback, Looper.myLooper())
        } else {
            oldLocationInit()
        }
    }

    /**
     * Returns lastLocation so onDestroy can attach the last position to the END sample.
     */
    private fun stopRecord(): Location? {
        // Both listeners are unregistered: the fused callback, and the LocationManager listener of
        // oldLocationInit, which listens where Play services are absent.
        if (locationCallback != null) {
            try {
                fusedLocationProviderClient?.removeLocationUpdates(locationCallback!!)
            } catch (ex: SecurityException) {
            }
        }
        locationManager.removeUpdates(this)
        broadcastStopTracking()
        // The false argument records the stop of the ride with the same call that records its
        // start.
        Fabric.logRideShareStart(mRideIdGenerator, false)
        return lastLocation
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        // The order matters: the flag stops the pending onCreate callbacks, stopRecord ends new
        // samples before END is queued, and clearing the prefs makes the next onCreate start a new
        // ride instead of resuming this one.
        stopServiceRequested = true
        val location = stopRecord()

        doRemoveNotification()

        mRideIdGenerator?.let { sendStopRideSMS(it) }

        // When stopRecord had no location, sendDataWithCurrentLocation asks LocationUtils for one
        // before sending END.
        sendDataWithCurrentLocation(flag = RideShareFlag.END, lastLocation = location)

        mySharedPrefs.lastRideShareTrackingId = null
        mySharedPrefs.lastRideShareTrackingURL = null

        super.onDestroy()
        Log.i(TAG, "RideShareService has been stopped !!!")
    }

    /**
     * Each subscription builds a new ride: the id is a random UUID with its hyphens removed (32
     * hex characters), and the URL is the site root, then "/rideshare/follow/", then the tracking
     * id from Track.encode.
     */
    val rideId: Observable<RideIdGenerator>
        get() = backend.accountGetFromCache
            .flatMap { user ->
                val rideId = UUID.randomUUID().toString().replace("-", "")
                val url = Track.encode(deviceId, user.id, rideId)?.trackingId
                Observable.just(RideIdGenerator(rideId, (sharedApp?.webSiteURL ?: getString(R.string.setting_root_url)) + "/rideshare/follow/" + url))
            }

    /**
     * Percent of charge; before Lollipop it is level * 100 / scale in integer arithmetic, so level
     * 45 and scale 50 give 90.
     */
    val batteryLevel: Int
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            } else {
                val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                level * 100 / scale
            }
        }

    /**
     * START_STICKY lets the system recreate the service after it is killed; onDestroy has not
     * cleared the prefs then, so onCreate resumes the saved ride.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = Service.START_STICKY

    override fun onProviderDisabled(provider: String?) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String?) {}
    /**
     * The LocationManager path feeds the same sendData as the fused callback.
     */
    override fun onLocationChanged(location: Location?) {
        Log.d(TAG, location.toString())
        sendData(location)
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    @Deprecated(message = "Only use this function if FusedLocationProviderClient is unavailable")
    fun oldLocationInit() {
        // Network, GPS and passive providers all report to this listener with the same time and
        // distance limits, so samples may come from each of them; if a SecurityException is
        // thrown, the remaining providers are not registered.
        try {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    rideShareMinimumTime, MIN_DISTANCE, this)

            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    rideShareMinimumTime, MIN_DISTANCE, this)

            locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    rideShareMinimumTime, MIN_DISTANCE, this)
        } catch (ex: SecurityException) {
        }
    }

    /**
     * Lets a bound client in the same process get the running service directly.
     */
    inner class LocalBinder : Binder() {
        val service: RideShareService
            get() = this@RideShareService
    }

    /**
     * The app name serves as both channel id and name, and the channel has no sound; request code
     * 0 with FLAG_UPDATE_CURRENT makes a repeat call replace the ride id extra. startForeground
     * shows the ongoing notification and keeps the service in the foreground.
     */
    private fun doLaunchNotification(rideShareId: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(applicationContext, RideShareActivity::class.java)
        intent.putExtra(RideShareActivity.ID, rideShareId)
        val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val name = getString(R.string.app_name)
        val description = getString(R.string.app_name)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(name, description, NotificationManager.IMPORTANCE_DEFAULT)
            mChannel.description = description
            mChannel.setSound(null, null)
            notificationManager.createNotificationChannel(mChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(this, name)
                .setSmallIcon(IconUtils.getNotificationIcon(null))
                .setColor(resources.getColor(R.color.colorPrimary))
                .setContentTitle(getString(R.string.ride_share_in_progress) + " " + 9996.toEmoji())
                .setContentText(getString(R.string.ride_share_in_progress_description))
                .setOngoing(true)
                .setAutoCancel(false)

        notificationBuilder.setContentIntent(contentIntent)

        val notification = notificationBuilder.build()

        startForeground(NOTIFICATION_ID, notification)
    }

    private fun doRemoveNotification() {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels by the same NOTIFICATION_ID that startForeground used.
        mNotificationManager.cancel(NOTIFICATION_ID)
    }

    //TODO: check if we could find a better way to do that ;-)
    private fun canISendSMS(atomicLong: AtomicLong,
                            predicate: () -> Boolean,
                            send: () -> Unit) {
        // Allows at most one send per 30 minutes (1000 * 60 * 30 = 1,800,000 ms) per timestamp:
        // with a last send at t, a call at t + 1,000,000 does nothing and one at t + 1,800,000
        // sends. The predicate runs only when the window is open, and the time is stored after
        // send returns.
        val now = Date()
        if (atomicLong.get() <= now.time - (1000 * 60 * 30) && predicate.invoke()) {
            send.invoke()
            atomicLong.set(now.time)
        }
    }

    private fun sendData(location: Location?, flag: RideShareFlag? = null) {
        // A null location does not replace the last known one, so stopRecord still returns the
        // last real position.
        location?.let {
            lastLocation = it
        }

        canISendSMS(lastNoNetworkSMSSentTimestamp,
                { isNetworkOffline.get() },
                {
                    sendSMS(location.getSMSLowBatteryMessage(this))
                })

        val data = location.toRideShareDate(mRideIdGenerator?.id, batteryLevel, flag)

        // Checked against the sample's own battery level; with no sample the level counts as 100,
        // so no SMS is sent, and 4 or less triggers one when battery SMS is enabled.
        canISendSMS(lastLowBatterySMSSentTimestamp,
                { mySharedPrefs.isRideShareBatterySMSEnabled && (data?.batteryLevel ?: 100) < 5 },
                {
                    sendSMS(location.getSMSLowBatteryMessage(this))
                })
        // The queue is copied under its own lock before posting, so add and remove from other
        // threads cannot change it during the copy.
        rideShareDatas.add(data)
        Observable.from(synchronized(rideShareDatas) { rideShareDatas.filterNotNull() })
            .flatMap { rideShareData ->
                backend.rideShareData.post(rideShareData).retryWithDelay(10, 3).prepareAsyncBackground()
            }
            .subscribeAsyncBackground { data ->
                rideShareDatas.remove(data)
            }
    }

    private fun sendDataWithCurrentLocation(flag: RideShareFlag, lastLocation: Location? = null, callback: (() -> Unit)? = null) {
        // With a location given, the sample is sent at once; otherwise LocationUtils supplies one,
        // and the callback runs only after that sample is queued.
        if (lastLocation != null) {
            sendData(lastLocation, flag)
            callback?.invoke()
        } else {
            LocationUtils.getLastKnownOrCurrentLocation(this) { location ->
                sendData(location, flag)
                callback?.invoke()
            }
        }
    }

    private fun broadcastStartTracking(): Boolean {
        val intent = Intent(START_TRACKING)
        intent.putExtra(RIDE_ID, mRideIdGenerator?.id)
        // LocalBroadcastManager reaches only receivers in this process; the result is true if any
        // receiver took the intent.
        return LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun broadcastStopTracking(): Boolean {
        val intent = Intent(STOP_TRACKING)
        intent.putExtra(RIDE_ID, mRideIdGenerator?.id)
        return LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    companion object {

        const val TAG = "RideShareService"
        /**
         * Meters, both as smallestDisplacement for the fused request and as minDistance for
         * LocationManager.
         */
        const val MIN_DISTANCE = 5f

        /**
         * Intent actions and the extra key that receivers of the start and stop broadcasts must
         * use.
         */
        const val START_TRACKING = "startTracking"
        const val STOP_TRACKING = "stopTracking"
        const val RIDE_ID = "rideID"
        const val NOTIFICATION_ID = 23721
    }

}
