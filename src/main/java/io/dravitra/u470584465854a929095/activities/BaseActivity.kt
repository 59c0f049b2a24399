/*
 * Every screen derives from this activity and creates itself through onCreateWithViewId or
 * onCreateWithContent. Both set the content, install the toolbar as action bar and apply the
 * shared App's theme. backend and session are built lazily on first use, session by connecting
 * with the stored token. Snack notifications follow the lifecycle: a listener set by
 * initSnackNotification is on the bus only between onResume and onPause, and resumed tracks that
 * span. A few helpers serve subclasses: fading views, a parallax header and ride point distances.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.Activity
import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout

import io.dravitra.client.ClientConfiguration
import io.dravitra.client.DraviTra
import io.dravitra.client.Session
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.darkenColor
import io.dravitra.u470584465854a929095.extensions.getSnackNotificationListener
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.models.SnackNotificationListener
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.MultiAppUser
import io.dravitra.u470584465854a929095.rest.models.RideShareData
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.MySharedPrefs

/**
 * Base of the app's screens: the shared App and its theme, the backend, the toolbar as support
 * action bar, and snack notifications posted on the bus while the screen is in front.
 */
open class BaseActivity : AppCompatActivity(), CustomisableActivity {

    companion object {
        /**
         * Fades the view in (VISIBLE) or out (any other visibility) over duration milliseconds.
         */
        @JvmStatic
        fun startAlphaAnimation(v: View, duration: Long, visibility: Int) {
            // The visibility argument only picks the direction; the view's own visibility isn't
            // changed.
            val alphaAnimation = if (visibility == View.VISIBLE) AlphaAnimation(0f, 1f) else AlphaAnimation(1f, 0f)
            alphaAnimation.duration = duration
            // fillAfter keeps the end alpha, so a faded-out view stays transparent after the
            // animation ends.
            alphaAnimation.fillAfter = true
            v.startAnimation(alphaAnimation)
        }
    }

    override val mContext: Context
        get() = this
    override val mActivity: Activity?
        get() = this

    override var mMultiAppUsers: List<MultiAppUser>? = null
    override var mSharedApp: App? = null
    override var mCurrentConfigId: String? = null
    override var mToolbar: Toolbar? = null

    /**
     * Built on first use from the shared App as it is at that moment.
     */
    override val backend: Backend by lazy { Backend(this, sharedApp) }

    /**
     * Connects on first use and blocks the calling thread meanwhile; a missing token or configId
     * is sent as an empty string.
     */
    override val session: Session by lazy {
        // Sent as Device-Id alongside Device=ANDROID; the headers argument is merged into
        // appTechHeaders.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // When the server rejects the token, blockingConnect returns null and the !! throws. A
        // network failure throws from blockingConnect itself. Touching session on the main thread
        // blocks that thread during the connection.
        DraviTra.Builder().setAppId(sharedApp?.configId ?: "")
                .setClientConfiguration(ClientConfiguration(30000L, headers = mapOf("Device" to "ANDROID", "Device-Id" to androidId)))
                .build().blockingConnect(MySharedPrefs(this).token ?: "")!!
    }

    /**
     * The getter falls back to the support action bar and, when none is set yet, runs initToolbar
     * first. The result can still be null when the layout has no my_toolbar.
     */
    var mActionBar: ActionBar? = null
        get() = field ?: supportActionBar ?: run { initToolbar(); supportActionBar }

    /**
     * The camera or gallery output of the last image request, given back with its result.
     */
    @get:JvmName("selectedImageUriValue")
    @set:JvmName("selectedImageUriValue")
    var selectedImageUri: Uri? = null

    // Accessor forms the screens call, from Java and Kotlin alike.
    fun getSelectedImageUri(): Uri? = selectedImageUri

    fun setSelectedImageUri(uri: Uri?) {
        selectedImageUri = uri
    }

    /**
     * On the JVM the getter and setter are the overloads sharedAppValue() and sharedAppValue(App),
     * which Java callers use.
     */
    @JvmName("sharedAppValue")
    fun getSharedApp(): App? = sharedApp

    @JvmName("sharedAppValue")
    fun setSharedApp(app: App?) {
        sharedApp = app
    }

    @JvmName("currentConfigIdValue")
    fun getCurrentConfigId(): String? = currentConfigId

    private var snackNotificationListener: SnackNotificationListener? = null
    /**
     * True between onResume and onPause; it also tells whether the snack listener is on the bus.
     */
    private var resumed = false

    open fun onCreateWithViewId(savedInstanceState: Bundle?, layoutId: Int) {
        // Subclasses call this in place of super.onCreate. setContentView must come before
        // initToolbar, which looks the toolbar up in the content.
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        initToolbar()
    }

    /**
     * For the short screens that build their views in code: a toolbar above the given content.
     */
    protected fun onCreateWithContent(savedInstanceState: Bundle?, content: View) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Toolbar(this@BaseActivity).apply {
                // Given my_toolbar so that initToolbar finds it just like one from a layout.
                id = R.id.my_toolbar
                setBackgroundColor(ContextCompat.getColor(this@BaseActivity, R.color.colorPrimary))
                setTitleTextColor(ContextCompat.getColor(this@BaseActivity, R.color.colorSeventh))
            }, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Height 0 with weight 1 lets the content fill all the space below the toolbar.
            addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        initToolbar()
    }

    private fun initToolbar() {
        // A layout without my_toolbar leaves the support action bar unset, but the theme is still
        // applied.
        mToolbar = findViewById(R.id.my_toolbar)
        mToolbar?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }
        changeTheme()
    }

    fun changeTheme() {
        sharedApp?.changeTheme(this)
    }

    /**
     * Shows the snack notifications posted on the bus in this layout while the screen is resumed.
     */
    fun initSnackNotification(coordinatorLayout: CoordinatorLayout?) {
        // Drops the old listener first so a replaced one isn't left on the bus. When the screen is
        // paused, onResume does the registering.
        unregisterSnackNotification()
        snackNotificationListener = coordinatorLayout?.getSnackNotificationListener()
        if (resumed) snackNotificationListener?.let { BusUtils.getInstance().register(it) }
    }

    /**
     * The header collapses into the toolbar, which keeps its own title and takes the app colour
     * once the backdrop has scrolled away.
     */
    fun doUseToolbarWithTabLayoutAndParallax(appBarLayout: AppBarLayout?, collapsingToolbarLayout: CollapsingToolbarLayout?) {
        // Uses the App's primary colour, else the colorPrimary resource; the status bar gets a
        // darker shade of that colour.
        val color = sharedApp?.primaryColor?.toColor() ?: ContextCompat.getColor(this, R.color.colorPrimary)
        collapsingToolbarLayout?.isTitleEnabled = false
        collapsingToolbarLayout?.setContentScrimColor(color)
        collapsingToolbarLayout?.setStatusBarScrimColor(color.darkenColor())
        // Starts the header expanded, without animation.
        appBarLayout?.setExpanded(true, false)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        snackNotificationListener?.let { BusUtils.getInstance().register(it) }
    }

    override fun onPause() {
        // Unregisters before clearing resumed, since unregisterSnackNotification only acts while
        // resumed is true.
        unregisterSnackNotification()
        resumed = false
        super.onPause()
    }

    /**
     * Metres from this ride point to the given position; 0 when either is unknown.
     */
    fun RideShareData.distanceFrom(latitude: Double?, longitude: Double?): Float {
        val fromLatitude = this.latitude
        val fromLongitude = this.longitude
        if (fromLatitude == null || fromLongitude == null || latitude == null || longitude == null) return 0f
        // With a one-element array, distanceBetween writes only the distance, in metres.
        val results = FloatArray(1)
        Location.distanceBetween(fromLatitude, fromLongitude, latitude, longitude, results)
        return results[0]
    }

    private fun unregisterSnackNotification() {
        snackNotificationListener?.let {
            // Only a resumed screen has its listener registered, so only then is it removed.
            if (resumed) BusUtils.getInstance().unregister(it)
        }
    }
}
