/*
 * Login screen that settles which app configuration to use, applies its theme, and then either
 * resumes a stored session or shows a login pager. onCreate picks a config source, fetches it with
 * a ten-second timeout, stores it as the shared app, re-themes, and only then calls doTryLogin.
 * doTryLogin checks a stored token against the account endpoint: success opens HomeActivity, and
 * no token shows the pager. The public doLoginAndContinue overloads log in by password or by
 * Facebook access token; each success saves the token, registers for GCM push, opens HomeActivity
 * and finishes this activity. Every theme application is pushed into a replay subject, so
 * subscribers that arrive late still receive each app.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatTextView
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.gcm.GoogleCloudMessaging

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.LoginFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.fromURLToDrawable
import io.dravitra.u470584465854a929095.extensions.getText
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.Device
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.utils.Fabric
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.subjects.ReplaySubject

class LoginActivity : BaseActivity() {

    /**
     * Counts failed password logins for the life of the activity and is never reset; every third
     * failure offers help instead of a toast.
     */
    private var errorSignInCount: Int = 0

    private val mViewPager by bindOptionalView<ViewPager>(R.id.pager)
    private val backgroundImageView by bindOptionalView<ImageView>(R.id.container)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)
    private val noNetworkMessage by bindOptionalView<AppCompatTextView>(R.id.no_network_message)
    private val mySharedPrefs by lazy { MySharedPrefs(applicationContext) }

    /**
     * Built lazily, so it receives whatever getSharedApp() returns on first use. That is inside
     * the config lookup in onCreate, after the bundled app.json may have been loaded.
     */
    val mBackend by lazy { Backend(this, getSharedApp(), 5000) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_login)

        showAppKeyHash()

        supportActionBar?.hide()

        progressBar?.visibility = View.VISIBLE

        // Outside preview mode, with no shared app yet, the bundled assets/json/app.json becomes
        // the shared app so its configId can drive the fetch below. A read failure is only
        // printed.
        if (!getString(R.string.app_preview).toBoolean() && getSharedApp() == null) {
            try {
                assets.open("json/app.json")?.let {
                    val description = it.getText()
                    setSharedApp(GsonUtils.getGson().fromJson(description, App::class.java))
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // A config id at the end of the launch URI takes precedence over the stored one
        val configId = intent.dataString?.split("/")?.lastOrNull()
        // Branches are tried in order. For example, a launch URI ending in "/u42" that differs
        // from the stored configId wipes settings and fetches u42. A URI ending in "/" yields an
        // empty last segment and falls through. With no source at all, null is emitted and login
        // still proceeds without a config.
        val obs = when {
            configId != null && configId.startsWith("u") && configId != getSharedApp()?.configId -> {
                mySharedPrefs.clearSettings()
                mBackend.appConfig.get(configId)
            }
            getCurrentConfigId() != null -> mBackend.appConfig.get(getCurrentConfigId()!!)
            getSharedApp()?.configId != null -> mBackend.appConfig.get(getSharedApp()?.configId!!)
            getString(R.string.app_preview).toBoolean()
            -> { mBackend.appConfig.getDefault() }
            else -> Observable.just(null)
        }

        // On a timeout or fetch error, only the no-network message is shown. doTryLogin is not
        // reached, so neither the pager nor HomeActivity appears.
        obs.timeout(10, TimeUnit.SECONDS).subscribeAsync({
            it.printStackTrace()
            progressBar?.visibility = View.INVISIBLE
            noNetworkMessage?.visibility = View.VISIBLE
        }, {
            setSharedApp(it)
            noNetworkMessage?.visibility = View.GONE
            doLoadTheme(it)
            if (getSharedApp()?.demoMode == true) {
                AlertDialog.Builder(this)
                        .setNeutralButton(android.R.string.ok) { _, _ -> }
                        .setTitle(getSharedApp()?.name)
                        .setMessage(R.string.demo_mode_message)
                        .show()
            }
            doTryLogin()
        })

        // Applies the already stored app right away, so the splash is themed before the network
        // result arrives; the success path above themes again with the fetched app.
        doLoadTheme()
    }

    /**
     * The default argument is evaluated at each call, so a bare call uses the shared app current
     * at that moment. A null app skips theming and nothing is emitted to the subject.
     */
    private fun doLoadTheme(app: App? = getSharedApp()) {
        app?: return
        app.changeTheme(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && app.primaryColor != null) {
            app.primaryColor?.toColor()?.let {
                progressBar?.indeterminateTintList = ColorStateList.valueOf(it)
            }
        }
        app?.splashBackgroundImageURL?.fromURLToDrawable(this) {
            backgroundImageView?.setImageDrawable(it)
        }
        reloadSharedAppSubject.onNext(app)
    }

    /**
     * Initialized at construction, before onCreate, so doLoadTheme can emit into it. ReplaySubject
     * keeps every app emitted and replays them all to each new subscriber.
     */
    private val reloadSharedAppSubject = ReplaySubject.create<App>()

    fun getReloadSharedAppSubject(): ReplaySubject<App> = reloadSharedAppSubject

    /**
     * With an empty or null token, takeIf makes the whole chain null, and the lambda after the
     * elvis is invoked to set up the pager. With a token, the account fetch's completion opens
     * HomeActivity and passes along the launch URI.
     */
    private fun doTryLogin() {
        mySharedPrefs.token
                .takeIf { !it.isNullOrEmpty() }
                ?.let {
                    mBackend.account.get()
                }?.prepareAsync()
                ?.subscribe({
                    Log.i(TAG, "user id: ${it.id} logged")
                    it.userSettings?.notification?.persistLocally(mySharedPrefs)
                }, {
                    // An account fetch failure drops the stored token; the completion handler is
                    // not called after an error, so the retry without a token sets up the pager.
                    mySharedPrefs.token = null
                    doTryLogin()
                }, {
            doGCMRegistration()
            startActivity(Intent(this, HomeActivity::class.java).apply {
                putExtra("dataString", intent.dataString)
            })
            finish()
        }) ?: {
            progressBar?.visibility = View.INVISIBLE
            mViewPager?.adapter = LoginFragmentStatePagerAdapter(supportFragmentManager)
            // Swiping is blocked; pages are only changed programmatically
            mViewPager?.setOnTouchListener { _, _ ->
                mViewPager?.setCurrentItem(mViewPager?.currentItem ?: 0)
                true
            }
        }()
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate. From API 28 this is the signing
     * certificate history; earlier versions use the deprecated signatures array. Any exception is
     * printed and swallowed.
     */
    private fun showAppKeyHash() {
        try {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                packageInfo.signingInfo.signingCertificateHistory
            } else {
                val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                packageInfo.signatures
            }

            signatures.forEach {
                val md = MessageDigest.getInstance("SHA")
                md.update(it.toByteArray())
                Log.d("MSA KeyHash: ", Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns early without registering if Play Services is unusable; checkPlayServices may
     * already have shown a dialog or finished the activity.
     */
    private fun doGCMRegistration() {
        if (!checkPlayServices()) {
            Log.i(TAG, "No valid Google Play Services APK found.. Can not use GCM registration.")
            return
        }

        val gcm = GoogleCloudMessaging.getInstance(this)
        val context = applicationContext
        // The blocking GCM register call runs inside an Observable subscribed through
        // subscribeAsync. An IOException is logged, and device-post errors become an empty stream,
        // so a failed registration never interrupts login.
        Observable.create<Unit> {
            try {
                val regId = gcm.register(context.getString(R.string.gcm_sender_id))
                val id = io.dravitra.u470584465854a929095.utils.DeviceId.get(context)
                val device = Device(regId, id)
                mBackend.device
                        .post(device)
                        .onErrorResumeNext(Observable.empty())
                        .subscribe()
            } catch (ex: IOException) {
                ex.printStackTrace()
                Log.e(TAG, ex.message)
            }
        }.subscribeAsync()
    }

    /**
     * A recoverable status shows the Play Services error dialog with request code
     * PLAY_SERVICES_RESOLUTION_REQUEST. An unrecoverable one finishes the activity. Either way
     * false is returned.
     */
    private fun checkPlayServices(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                Log.i(TAG, "This device is not supported.")
                finish()
            }
            return false
        }
        return true
    }

    fun getmViewPager(): ViewPager? {
        return mViewPager
    }

    /**
     * Sequence of failures: the first and second show a toast, the third opens the help dialog,
     * the fourth and fifth toast again, and so on. Every attempt is logged through Fabric with its
     * outcome.
     */
    fun doLoginAndContinue(username: String, password: String, showEditProfile: Boolean) {
        mBackend.login
                .post(Login(username, password))
                .subscribeAsync({
                    it.printStackTrace()
                    errorSignInCount++
                    if (errorSignInCount % 3 == 0) {
                        askForHelp()
                    } else {
                        Toast.makeText(applicationContext, getString(R.string.your_login_or_password_is_wrong_try_again), Toast.LENGTH_LONG).show()
                    }

                    Fabric.logLogin(Fabric.ConnectionWay.BASIC, username, false)
                }, {
                    Fabric.logLogin(Fabric.ConnectionWay.BASIC, username, true)
                    goToHomeActivity(it, showEditProfile)
                })
    }

    /**
     * A Facebook failure always shows a toast and does not count toward errorSignInCount; the
     * token is logged under the literal label "access_token" rather than the user's name.
     */
    fun doLoginAndContinue(accessToken: String, showEditProfile: Boolean) {
        mBackend.facebookLogin
                .post(Login(accessToken))
                .subscribeAsync({
                    it.printStackTrace()
                    Toast.makeText(applicationContext, getString(R.string.facebook_authentication_fails), Toast.LENGTH_LONG).show()
                    Fabric.logLogin(Fabric.ConnectionWay.FACEBOOK, "access_token", false)
                }, {
                    Fabric.logLogin(Fabric.ConnectionWay.FACEBOOK, "access_token", true)
                    goToHomeActivity(it, showEditProfile)
                })
    }

    /**
     * The token is stored before GCM registration and before HomeActivity starts. The extras tell
     * HomeActivity whether to offer profile editing and that the user has just logged in.
     */
    private fun goToHomeActivity(it: Login, showEditProfile: Boolean) {
        mySharedPrefs.token = it.accessToken
        doGCMRegistration()
        startActivity(Intent(applicationContext, HomeActivity::class.java).apply {
            putExtra("askToEditProfile", showEditProfile)
            putExtra("dataString", this@LoginActivity.intent.dataString)
            putExtra("user_just_login", true)
        })
        finish()
    }

    private fun askForHelp() {
        val dialog = QuestionDialogFragment.newInstance(
                getString(R.string.need_help),
                getString(R.string.would_you_contact_support_for_any_help),
                object : QuestionCallback {
                    override fun onSubmit(fragment: DialogFragment) {
                        contact()
                        fragment.dismiss()
                    }

                    override fun onDismiss(fragment: DialogFragment) {
                        fragment.dismiss()
                    }
                })
        dialog.show(supportFragmentManager, "dialog")
    }

    private fun contact() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        // The recipient is the shared app's contactEmail, or the string resource when there is no
        // app or no address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getSharedApp()?.contactEmail ?: getString(R.string.contact_email)))
        // The chooser opens only if some activity can handle mailto; otherwise nothing happens.
        if (emailIntent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)))
        }
    }

    companion object {
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        private const val TAG = "LoginActivity"

        /**
         * Consecutive page indices from 0 to 3. Swiping is blocked on the pager, so these indices
         * only take effect through setCurrentItem on the pager returned by getmViewPager.
         */
        const val PAGE_SIGN_IN = 0
        const val PAGE_SIGN_UP = 1
        const val PAGE_SIGN_UP_PROGRESS = 2
        const val PAGE_LOST_PASSWORD = 3
    }

}
