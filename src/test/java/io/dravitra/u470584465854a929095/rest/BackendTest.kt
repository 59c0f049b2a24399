/*
 * Robolectric tests that call the Backend client against the local TestServer and wait for each
 * reply with toBlocking, covering sign-up, sign-in, the feed, friend requests, refusals and
 * account storage. Backend takes its token from MySharedPrefs, so a test signs in, stores the
 * returned accessToken there and then calls through a Backend that reads it. One test swaps in a
 * bare JDK HttpServer through App(apiRootURL) to capture the headers every request carries.
 */
package io.dravitra.u470584465854a929095.rest

import android.app.Activity
import android.app.Application
import com.sun.net.httpserver.HttpServer
import io.dravitra.u470584465854a929095.TestServer
import io.dravitra.u470584465854a929095.activities.LoginActivity
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.exceptions.UnauthorizedException
import io.dravitra.u470584465854a929095.rest.models.App
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.Status
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import java.net.InetSocketAddress
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server: StubServer = TestServer.start()

    @After
    fun stop() = server.stop()

    /**
     * Registers an account and returns the user the server sends back, whose id later calls use;
     * single() throws unless exactly one value arrives.
     */
    private fun register(email: String, password: String): User = Backend(context).register.post(User().apply {
        this.email = email
        this.password = password
        firstName = "Ann"
    }).toBlocking().single()

    @Test
    fun signUpSignInThenPostAndReadTheFeed() {
        val backend = Backend(context)
        val user = register("ann@example.com", "secret")
        val login = backend.login.post(Login("ann@example.com", "secret")).toBlocking().single()
        assertEquals(user.id, login.id)
        MySharedPrefs(context).token = login.accessToken

        assertEquals("ann@example.com", backend.account.get().toBlocking().single().email)
        backend.status.post(Status("first ride of the year")).toBlocking().single()
        val feed = backend.feed.list(0, 20).toBlocking().single()
        // The feed holds only the status just posted, its object deserialised as a Status.
        assertEquals(1, feed.size)
        assertEquals("first ride of the year", (feed[0].`object` as Status).message)
    }

    @Test
    fun aFriendRequestIsListedForTheOtherUserAndAcceptingMakesFriends() {
        val ann = register("ann@example.com", "secret")
        val bob = register("bob@example.com", "secret")
        // A Backend keeps the token it first read, so each user gets a Backend of their own.
        fun signIn(email: String): Backend {
            MySharedPrefs(context).token = Backend(context).login.post(Login(email, "secret")).toBlocking().single().accessToken
            return Backend(context)
        }
        // Posting another user's id sends a friend request; the same post from that user, made
        // below, accepts it.
        signIn("ann@example.com").userFriend.post(bob.id).toBlocking().single()
        val asBob = signIn("bob@example.com")
        assertEquals(listOf(ann.id), asBob.friendRequest.list().toBlocking().single().incoming.map { it.id })
        assertEquals(1, asBob.accountEvent.get().toBlocking().single().incomingFriendRequests)
        asBob.userFriend.post(ann.id).toBlocking().single()
        // Once the request is accepted, the accepting user's friend list holds the sender, and the
        // incoming count drops back to 0.
        assertEquals(listOf(ann.id), asBob.userFriend.list(bob.id, 0).toBlocking().single().map { it.id })
        assertEquals(0, asBob.accountEvent.get().toBlocking().single().incomingFriendRequests)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        register("bob@example.com", "secret")
        // toIterable().first() rethrows the HTTP error, which runCatching turns into a value that
        // can be inspected.
        val error = Backend(context).login.post(Login("bob@example.com", "guess")).toBlocking().toIterable()
                .runCatching { first() }.exceptionOrNull()
        assertEquals(403, (error as HttpException).code())
    }

    @Test
    fun aRefusedTokenSignsOutAndOpensSignIn() {
        MySharedPrefs(context).token = "stale"
        // A real activity serves as context, so Backend has something to start LoginActivity from.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val error = Backend(activity).account.get().toBlocking().toIterable().runCatching { first() }.exceptionOrNull()
        // The cause chain is walked because the UnauthorizedException may come wrapped in another
        // exception.
        assertTrue(generateSequence(error) { it.cause }.any { it is UnauthorizedException })
        assertNull(MySharedPrefs(context).token)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun everyCallCarriesTheDeviceHeadersAndToken() {
        val headers = mutableMapOf<String, String?>()
        // Port 0 lets the OS choose a free port, which is read back below from http.address.
        val http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Records the three headers under test and answers every path with a user whose id is 7.
        http.createContext("/") { exchange ->
            listOf("Device", "Device-Id", "Authorization").forEach { headers[it] = exchange.requestHeaders.getFirst(it) }
            val body = "{\"id\":7}".toByteArray()
            // The exact body length is sent so the client reads a fixed-length response.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            MySharedPrefs(context).token = "token-1"
            val app = App(apiRootURL = "http://localhost:${http.address.port}")
            assertEquals(7L, Backend(context, app).account.get().toBlocking().single().id)
            // Authorization is expected to carry the raw token "token-1", with no Bearer prefix.
            assertEquals("ANDROID", headers["Device"])
            assertTrue(!headers["Device-Id"].isNullOrEmpty())
            assertEquals("token-1", headers["Authorization"])
        } finally {
            // This sits in finally so the server stops even when an assertion fails.
            http.stop(0)
        }
    }

    @Test
    fun theAccountIsKeptAndFound() {
        // A second AccountPersistence finds what the first one saved, so the account outlives the
        // object that stored it.
        AccountPersistence(context).save(User().apply { email = "kept@example.com" })
        assertEquals("kept@example.com", AccountPersistence(context).find().email)
    }
}
