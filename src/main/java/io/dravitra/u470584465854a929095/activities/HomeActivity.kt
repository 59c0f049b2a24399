/*
 * Runs the home screen and, on each creation, a series of startup steps driven by saved
 * preferences and launch intent extras. It may start the ride share service, ask for basic
 * permissions, and show dialogs for editing the profile, an ongoing ride share, rating the app and
 * an available update. It can also defer navigation to the users or map screen until the drawer is
 * ready, and it keeps an app-open counter. The dialog fields are kept so that onSaveInstanceState
 * can dismiss whichever dialogs were shown. Back presses go to a stack of callbacks that other
 * code pushes onto.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.DialogFragment
import android.util.Log

import com.mikepenz.materialdrawer.Drawer

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.dialogs.fragments.AskEditProfileDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.openAppURL
import io.dravitra.u470584465854a929095.models.Track
import io.dravitra.u470584465854a929095.utils.EULAUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.PermissionUtils
import io.dravitra.u470584465854a929095.utils.RideShareUtils

import java.io.Serializable
import java.util.Stack

class HomeActivity : HomeActionBarActivity(), Serializable {

    companion object {

        const val TAG = "HomeActivity"
        const val ASK_TO_UPDATE_APPLICATION = "askToUpdateApplication"
        const val ASK_TO_UPDATE_APPLICATION_VERSION = "askToUpdateApplicationVersion"
        const val ASK_TO_UPDATE_APPLICATION_MESSAGE = "askToUpdateApplicationMessage"
        const val ASK_TO_EDIT_PROFILE = "askToEditProfile"

        const val GO_TO_PAGE = "goToPage"
       
        const val DATA_STRING = "dataString"

    }

    /**
     * Optional binding, so it may be null. initSnackNotification receives it as a nullable value.
     */
    val coordinatorLayout: CoordinatorLayout? by bindOptionalView(R.id.coordinator_layout)
    private val sharedPrefs by lazy { MySharedPrefs(this) }
    /**
     * Read lazily from the launching intent. It is only used at the end of onCreate, where a
     * non-null value is opened as an app URL.
     */
    private val dataString by lazy { intent.getStringExtra(DATA_STRING) }

    private var rideShareDialog : QuestionDialogFragment? = null
    private var rateAppDialog : QuestionDialogFragment? = null
    private var updateDialog : QuestionDialogFragment? = null
    private var editProfileDialog : AskEditProfileDialogFragment? = null

    /**
     * When non-empty, this stack takes over the back button from the default behaviour. See
     * onBackPressed.
     */
    val backPressedCallbacksStack : Stack<OnBackPressedCallback> = Stack()

    interface OnBackPressedCallback {
        fun onBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The home layout is set here before anything else, because the coordinator layout binding
        // and the dialogs below depend on the activity being set up.
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_home)
        sharedApp?.changeTheme(this)
        // Marks drawer position 1 as selected each time this activity is created.
        NavigationDrawerFragment.mCurrentSelectedPosition = 1
        initSnackNotification(coordinatorLayout)

        // Ride share is enabled here, so the service is started and, further down, a dialog about
        // the ride share in progress is also shown.
        if(sharedPrefs.isRideShareEnabled) {
            RideShareUtils.startService(this)
        }

        Log.i(TAG, "this app has been opened " + sharedPrefs.openedAppTimes + " time(s)")
        if(intent.getBooleanExtra(ASK_TO_EDIT_PROFILE, false)) {
            editProfileDialog = AskEditProfileDialogFragment.newInstance()
            editProfileDialog?.show(supportFragmentManager, "dialog")
        }

        PermissionUtils.requestBasicPermissions(this)
        if(sharedPrefs.isRideShareEnabled) {
            rideShareDialog = QuestionDialogFragment.newInstance(
                    getString(R.string.ride_share_in_progress),
                    getString(R.string.ride_share_in_progress_message) + " " + sharedPrefs.lastRideShareTrackingURL,
                    object : QuestionCallback {
                        override fun onSubmit(fragment: DialogFragment?) {
                            val lastRideShareTrackingURL = sharedPrefs.lastRideShareTrackingURL
                            // If there is no saved URL, or the decode gives no tracking id, no
                            // activity is started. The dialog is still dismissed.
                            if(lastRideShareTrackingURL != null) {
                                val trackingId: String? = Track.decodeURL(lastRideShareTrackingURL)?.trackingId

                                if (trackingId != null) {
                                    val intent = Intent(applicationContext, RideShareActivity::class.java)
                                    intent.putExtra(RideShareActivity.ID, trackingId)
                                    startActivity(intent)
                                }
                            }
                            fragment?.dismiss()
                        }

                        override fun onDismiss(fragment: DialogFragment?) {
                            fragment?.dismiss()
                        }

                    })
            rideShareDialog?.show(supportFragmentManager, "dialog")
        }

        // The submit handler sets answerToRateApp to 1 and the dismiss handler sets it to 0, so
        // the prompt appears only while no answer has been stored. The counter is incremented
        // later in onCreate, so this check sees its value from before this launch.
        if(sharedPrefs.answerToRateApp == -1 && sharedPrefs.isTutorialLaunched && sharedPrefs.openedAppTimes >= 5) {
            rateAppDialog = QuestionDialogFragment.newInstance(getString(R.string.rate_application),
                    getString(R.string.ask_for_rate_message), object : QuestionCallback {
                override fun onSubmit(fragment: DialogFragment) {
                    fragment.dismiss()
                    sharedPrefs.answerToRateApp = 1
                    val uri = Uri.parse("market://details?id=" + applicationContext.packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    // The store intent is started only when some installed activity can handle the
                    // market URI, so startActivity is not called on an intent nothing can open.
                    if (packageManager.queryIntentActivities(goToMarket, 0).size > 0) {
                        startActivity(goToMarket)
                    }
                }

                override fun onDismiss(fragment: DialogFragment) {
                    sharedPrefs.answerToRateApp = 0
                    fragment.dismiss()
                }

            })
            rateAppDialog?.show(supportFragmentManager, "dialog")
        }

        if(intent.getBooleanExtra(ASK_TO_UPDATE_APPLICATION, false)) {
            val updateMessage = intent.getStringExtra(ASK_TO_UPDATE_APPLICATION_MESSAGE)
            // Defaults to 0 when the extra is missing. In that case the comparison below fails and
            // no update dialog is shown.
            val askToUpdateApplicationVersion = intent.getIntExtra(ASK_TO_UPDATE_APPLICATION_VERSION, 0)
            // 211 is this build's version code
            if (211 < askToUpdateApplicationVersion) {
                updateDialog = QuestionDialogFragment.newInstance(getString(R.string.an_update_is_available),
                        updateMessage,
                        object : QuestionCallback {
                            override fun onSubmit(fragment: DialogFragment) {
                                fragment.dismiss()
                                val uri = Uri.parse("market://details?id=" + applicationContext.packageName)
                                val downloadAppInStore = Intent(Intent.ACTION_VIEW, uri)
                                if (packageManager.queryIntentActivities(downloadAppInStore, 0).size > 0) {
                                    startActivity(downloadAppInStore)
                                }

                            }

                            override fun onDismiss(fragment: DialogFragment) {
                                fragment.dismiss()
                            }
                        })
                updateDialog?.show(supportFragmentManager, "dialog")
            }
        }

        // The default of -1 means no navigation. For USER or MAP, the screen change waits for a
        // drawer-ready callback rather than running immediately.
        val goToPage = intent.getIntExtra(GO_TO_PAGE, -1)
        if(goToPage == USER) {
            addDrawerListener(object :OnDrawerReadyListener{
                override fun onDrawerReady(drawer: Drawer) {
                    goToUsersScreen()
                }

            })
        } else if(goToPage == MAP) {
            addDrawerListener(object :OnDrawerReadyListener{
                override fun onDrawerReady(drawer: Drawer) {
                    goToMapScreen()
                }

            })
        }

        sharedPrefs.incrementOpenedAppTimes()
        // Caches are cleared on every 20th open. For example, when the counter goes from 39 to 40,
        // 40 % 20 is 0, so the stored friends and groups JSON are set to null.
        if(sharedPrefs.openedAppTimes % 20 == 0L) {
            sharedPrefs.friendsJson = null
            sharedPrefs.myGroupsJson = null
        }

        // The EULA is shown only when the app has a non-blank EULA URL that differs from the one
        // stored in preferences.
        if(sharedApp?.eulaURL != null && !sharedApp?.eulaURL?.isBlank()!!
                && sharedPrefs.eulaURL != sharedApp?.eulaURL) {
            EULAUtils.showEULA(this, sharedApp, sharedPrefs)
        }
        dataString?.let {
            it.openAppURL(this)
        }
    }

    /**
     * Every dialog this activity may have shown is dismissed here. dismissAllowingStateLoss is
     * used because the dismissal happens while state is being saved, where a plain dismiss is not
     * allowed to commit.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        rideShareDialog?.dismissAllowingStateLoss()
        rateAppDialog?.dismissAllowingStateLoss()
        updateDialog?.dismissAllowingStateLoss()
        editProfileDialog?.dismissAllowingStateLoss()
    }

    override fun onBackPressed() {
        // Pops and calls every pending callback in last-in-first-out order. A single back press
        // therefore empties the whole stack and does not reach the default back handling.
        if(backPressedCallbacksStack.size > 0) {
            while (backPressedCallbacksStack.size > 0) {
                backPressedCallbacksStack.pop().onBack()
            }
        } else {
            super.onBackPressed()
        }
    }

}
