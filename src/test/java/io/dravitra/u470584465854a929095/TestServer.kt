package io.dravitra.u470584465854a929095

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.yalantis.ucrop.UCrop
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Date

/**
 * Starts the stand-in server on a free localhost port and hands that port to the app: the app's
 * settings name http://localhost:8080, and every request to that address is sent through the
 * stand-in (as an HTTP proxy, which it answers by path). Call it from a Robolectric test.
 */
object TestServer {
    fun start(): StubServer {
        // A device always has an Android id, which the app sends with every call.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // Picasso and the file provider keep their state for the process, and each test has its
        // own folders: an earlier test's loads are cancelled, so none lands in this one, and the
        // provider finds this test's folders.
        val picasso = com.squareup.picasso.Picasso::class.java
        picasso.getDeclaredField("singleton").apply { isAccessible = true }.get(null)?.let { instance ->
            val cancel = picasso.getDeclaredMethod("cancelExistingRequest", Any::class.java).apply { isAccessible = true }
            (picasso.getDeclaredField("targetToAction").apply { isAccessible = true }.get(instance) as Map<*, *>).keys.toList().forEach { cancel.invoke(instance, it) }
        }
        (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val server = StubServer(0)
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", server.port()))
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                    if (uri.host == "localhost" && uri.port == 8080) listOf(proxy) else listOf(Proxy.NO_PROXY)

            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        return server
    }
}

/** Lets the io threads answer and the main looper run what they post, until [done] (15 s at most). */
fun waitFor(done: () -> Boolean) {
    for (i in 0 until 300) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
}

/** Registers [email] with the password "secret" (and [firstName]), as the sign-up page posts it. */
fun registerUser(email: String, firstName: String? = null): User =
        Backend(RuntimeEnvironment.getApplication()).register
                .post(User().apply {
                    this.email = email
                    password = "secret"
                    this.firstName = firstName
                }).toBlocking().single()

/** Signs in as [email] and keeps the token; a Backend made after this call carries it. */
fun logIn(email: String): Backend {
    val context = RuntimeEnvironment.getApplication()
    MySharedPrefs(context).token = Backend(context).login
            .post(Login(email, "secret")).toBlocking().single().accessToken
    return Backend(context)
}

/** Registers [email] (and [firstName]) and signs in as that user; the token is stored for the screens. */
fun signInAs(email: String = "ann@example.com", firstName: String = "Ann"): User = registerUser(email, firstName).also { logIn(email) }

/** The screen [activity] started last, left for the test to build. */
fun started(activity: Activity) = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity()

/** The first view of [type] under [view], itself included. */
fun <T : View> find(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
    else -> null
}

/** Posts a three-byte picture into [backend]'s account album named [album]. */
fun postPhoto(backend: Backend, album: String) = backend.photo.post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpeg"), byteArrayOf(1, 2, 3)),
        okhttp3.RequestBody.create(okhttp3.MediaType.parse("multipart/form-data"), album), null).toBlocking().single()

/** Posts an event named [name] for tomorrow, ten seats, with a place, as the new-event screen does. */
fun postEvent(name: String): Event = Backend(RuntimeEnvironment.getApplication()).event.post(Event().apply {
    this.name = name
    description = "d"
    location = Location(45.76, 4.83)
    startDate = Date(System.currentTimeMillis() + 86400000L)
    endDate = Date(System.currentTimeMillis() + 2 * 86400000L)
    maxSeats = 10
}).toBlocking().single()

/** Pulls [swipe] down as a finger does: the spinner shows and its listener refreshes. */
fun pullToRefresh(swipe: android.support.v4.widget.SwipeRefreshLayout) {
    swipe.isRefreshing = true
    (android.support.v4.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Lays the screen out at a phone's size, so lists make their rows. */
fun layOut(activity: Activity) {
    val decor = activity.window.decorView
    decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
    decor.layout(0, 0, 480, 800)
}

/** Every text under [view], shown or not. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Answers the picture chooser [activity] opened with a picked file, then the crop screen with [cropped] as its output. */
fun pickAndCrop(activity: Activity, cropped: ByteArray) {
    val screen = org.robolectric.Shadows.shadowOf(activity)
    val picked = java.io.File(activity.cacheDir, "picked.jpg").apply { writeBytes(cropped) }
    screen.receiveResult(screen.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    val crop = screen.nextStartedActivityForResult.intent
    val output = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
    java.io.File(output.path!!).apply { parentFile!!.mkdirs() }.writeBytes(cropped)
    screen.receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
}
