package io.dravitra.u470584465854a929095.utils

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.widget.Toast
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.RideShareActivity
import io.dravitra.u470584465854a929095.activities.RideShareSettingsActivity
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.extensions.snackShow
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toEmoji
import io.dravitra.u470584465854a929095.models.Track
import io.dravitra.u470584465854a929095.services.RideShareService
import io.dravitra.u470584465854a929095.widgets.RideShareWidgetProvider
import rx.Observable
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object RideShareUtils {

    fun switchService(context: Context?, coordinatorLayout: CoordinatorLayout? = null, enableOnly: Boolean = false): Boolean {
        if (context == null)
            return false
        val prefs = MySharedPrefs(context)
        if (!prefs.isRideShareConfigured) {
            prefs.isRideShareConfigured = true
            if (context is FragmentActivity) {
                val dialog = QuestionDialogFragment.newInstance(context.getString(R.string.title_configure_ride_share),
                        context.getString(R.string.would_you_configure_ride_share),
                        object : QuestionCallback {
                            override fun onSubmit(fragment: DialogFragment?) {
                                context.startActivity(Intent(context, RideShareSettingsActivity::class.java))
                                fragment?.dismiss()
                            }

                            override fun onDismiss(fragment: DialogFragment?) {
                                fragment?.dismiss()
                            }
                        })
                dialog.show(context.supportFragmentManager, "dialog")
            }
        }
        prefs.isRideShareEnabled = !prefs.isRideShareEnabled
        if (enableOnly || prefs.isRideShareEnabled) {
            val doWork = {
                startService(context)
                coordinatorLayout?.snackShow(context.getString(R.string.ride_share_in_progress) + " " + 0x1f44d.toEmoji(),6000)
            }
            if (context is FragmentActivity) {
                if (!LocationUtils.isGPSEnabled(context)) {
                    val dialog = QuestionDialogFragment.newInstance(context.getString(R.string.enable_gps),
                            context.getString(R.string.enable_gps_message_rideshare),
                            object : QuestionCallback {
                                override fun onSubmit(fragment: DialogFragment?) {
                                    fragment?.dismiss()
                                    context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                }

                                override fun onDismiss(fragment: DialogFragment?) {
                                    fragment?.dismiss()
                                    android.widget.Toast.makeText(context, R.string.would_not_start_rideshare_without_gps, android.widget.Toast.LENGTH_LONG).show()
                                }
                            })
                    dialog.isCancelable = false
                    dialog.show(context.supportFragmentManager, "dialog")
                    prefs.isRideShareEnabled = false
                    return false
                } else {
                    doWork()
                }
            } else {
                doWork()
            }
        } else {
            stopService(context)
            coordinatorLayout?.snackShow(context.getString(R.string.ride_share_stopped) + " " + 0x1f44d.toEmoji(),6000)
            return true
        }
        return true
    }

    fun refreshRideShareWidgets(context: Context) {
        val getAppWidgetIds = {
            val appContext =  context.applicationContext;
            AppWidgetManager.getInstance(appContext).getAppWidgetIds(ComponentName(appContext, RideShareWidgetProvider::class.java));
        }
        val intent = Intent(context, RideShareWidgetProvider::class.java);
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getAppWidgetIds());
        context.sendBroadcast(intent);
    }

    fun startService(context: Context, save: Boolean = false) {
        val start: () -> Unit = {
            if (save) {
                MySharedPrefs(context).isRideShareEnabled = true
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                context.applicationContext.startService(Intent(context.applicationContext, RideShareService::class.java))
            else
                context.applicationContext.startForegroundService(Intent(context.applicationContext, RideShareService::class.java))
        }
        // The SMS permission is needed only while ride share SMS are switched on.
        if (MySharedPrefs(context).isRideShareSMSEnabled) PermissionUtils.requestSendSMSPermission(context, start) else start()
        refreshRideShareWidgets(context)
    }

    fun stopService(context: Context, save: Boolean = false) {
        if (save) {
            MySharedPrefs(context).isRideShareEnabled = false
        }
        context.applicationContext.stopService(Intent(context.applicationContext, RideShareService::class.java))
        refreshRideShareWidgets(context)
    }

    fun goToRideShareActivity(context: Context) {
        val trackingURL =  MySharedPrefs(context).lastRideShareTrackingURL
        if (trackingURL!=null) {
            context.startActivity(Intent(context, RideShareActivity::class.java)
                    .putExtra(RideShareActivity.ID, Track.decodeURL(trackingURL)?.trackingId))
        } else {
            Toast.makeText(context, context.getString(R.string.wait_one_moment), Toast.LENGTH_LONG).show()
        }
    }

    fun goToRideShareActivityWithProgress(context: Context): Boolean {
        val prefs = MySharedPrefs(context)
        if (prefs.isRideShareEnabled)
            return false
        val progressDialog = ProgressDialogUtils.getSimpleIndeterminate(context, R.string.loading, R.string.ride_share_in_progress, true)
        if (!switchService(context, null, true))
            return false
        progressDialog.show()
        // poll every second until the service has stored a tracking URL
        val `stop$` = PublishSubject.create<Any>()
        progressDialog.setOnCancelListener { `stop$`.onNext(true) }
        subscribeAsync(Observable.interval(1, TimeUnit.SECONDS).takeUntil(`stop$`).map {
            prefs.lastRideShareTrackingURL
        }.filter({
            it!=null
        })
        ) {
            `stop$`.onNext(true)
            `stop$`.onCompleted()
            progressDialog.cancel()
            goToRideShareActivity(context)
        }
        return true
    }


}
