/*
 * Robolectric tests that drive the search screen against a stub server and check what it shows.
 * Each test signs in through the shared helpers, then seeds content by posting through Backend or
 * a raw HTTP call. It then builds SearchActivity, polls with waitFor and layOut until the expected
 * text appears, and asserts on the texts found under a view. JUnit makes a new instance for each
 * test, so each test gets a fresh StubServer, and the @After method stops it.
 */
package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.content.Intent
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.EditText
import com.arlib.floatingsearchview.FloatingSearchView
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Status
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Starting the server here also points requests for localhost:8080 at it, so every Backend
     * made in a test reaches this stub.
     */
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()


    @Test
    fun aTextSearchShowsTheMatchingFeedAndTheResultTabs() {
        // The token is stored in prefs, so each Backend made after this call carries it.
        signInAs()
        // toBlocking().single() waits for the post to finish, so both statuses exist before the
        // search runs.
        Backend(context).status.post(Status("first ride of the year")).toBlocking().single()
        Backend(context).status.post(Status("coffee stop")).toBlocking().single()
        val controller = Robolectric.buildActivity(SearchActivity::class.java, Intent(context, SearchActivity::class.java)
                .putExtra(SearchActivity.SEARCH, "ride")).setup()
        // Waiting for the first tabs makes sure the first search has finished before the activity
        // is recreated.
        waitFor { controller.get().findViewById<TabLayout>(R.id.tab_layout).tabCount > 0 }
        // A rotation rebuilds the screen and its result pages.
        val activity = controller.recreate().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // The screen is laid out on each poll so the lists build their rows; texts also collects
        // texts that are not shown.
        waitFor { layOut(activity); tabs.tabCount > 0 && texts(activity.window.decorView).any { it.contains("first ride") } }
        assertEquals(5, tabs.tabCount)
        val shown = texts(activity.window.decorView)
        assertTrue(shown.any { it.contains("first ride of the year") })
        assertFalse(shown.any { it.contains("coffee") })
        // The searched text is expected at the head of the stored history, as the first field that
        // SearchHistory.fromString reads from that entry.
        assertEquals("ride", MySharedPrefs(context).searchHistory.first().let { SearchActivity.SearchHistory.fromString(it)[0] })
    }

    @Test
    fun typingSuggestsUsersAndHashtagsAndAnEmptyBarTheHistory() {
        // Bob is registered only so there is a second user to suggest; the next call leaves Ann's
        // token active.
        signInAs("bob@example.com", "Bob")
        signInAs()
        Backend(context).status.post(Status("out on #roadtrips")).toBlocking().single()
        // This seeded entry is the only suggestion the empty bar is expected to show.
        MySharedPrefs(context).searchHistory = arrayOf("coffee")
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The bar is focused before typing so that the suggestion list reacts to the text.
        activity.findViewById<FloatingSearchView>(R.id.floating_search_view).setSearchFocused(true)
        val bar = activity.findViewById<EditText>(R.id.search_bar_text)
        val suggestions = activity.findViewById<View>(R.id.suggestions_list)
        bar.setText("#road")
        waitFor { layOut(activity); texts(suggestions).contains("#roadtrips") }
        assertTrue(texts(suggestions).contains("#roadtrips"))
        bar.setText("bo")
        waitFor { layOut(activity); texts(suggestions).contains("Bob") }
        assertTrue(texts(suggestions).contains("Bob"))
        bar.setText("")
        // An empty bar must show exactly the history, with no user or hashtag rows.
        waitFor { layOut(activity); texts(suggestions) == listOf("coffee") }
        assertEquals(listOf("coffee"), texts(suggestions))
    }

    @Test
    fun typingACityNameSuggestsThatPlace() {
        signInAs()
        // the server's gazetteer knows the city
        (java.net.URL("http://localhost:${server.port()}/api/v1/place").openConnection(java.net.Proxy.NO_PROXY) as java.net.HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer ${MySharedPrefs(context).token}")
            setRequestProperty("Content-Type", "application/json")
            outputStream.write("""{"city":"Grenoble","country":"France","complete_city_address":"Grenoble, France","location":{"latitude":45.19,"longitude":5.72}}""".toByteArray())
            // Reading responseCode sends the request; the connection uses NO_PROXY, so it goes
            // straight to the stub's own port. A 200 means the place is stored before the screen
            // opens.
            assertEquals(200, responseCode)
        }
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        activity.findViewById<FloatingSearchView>(R.id.floating_search_view).setSearchFocused(true)
        val suggestions = activity.findViewById<View>(R.id.suggestions_list)
        activity.findViewById<EditText>(R.id.search_bar_text).setText("greno")
        waitFor { layOut(activity); texts(suggestions).contains("Grenoble, France") }
        assertEquals(listOf("Grenoble, France"), texts(suggestions))
    }

    @Test
    fun aWallSearchLooksInThatWallOnlyAndAHashtagSearchFindsTheTaggedTexts() {
        signInAs()
        // The group's id is used both to post the wall message and to scope the first search.
        val group = Backend(context).group.post(Group().apply { name = "Riders"; description = "d" }).toBlocking().single()
        Backend(context).groupWallMessage.post(group.id, TextWallMessage().apply { message = "ride on the group wall" }).toBlocking().single()
        Backend(context).status.post(Status("ride out on #roadtrips")).toBlocking().single()
        Backend(context).status.post(Status("roadtrips with no tag")).toBlocking().single()
        // Opens the search screen with text and any extra intent fields, then waits until some
        // text contains "ride ", with the trailing space.
        fun search(text: String, extras: Intent.() -> Unit = {}): Activity {
            val activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(context, SearchActivity::class.java)
                    .putExtra(SearchActivity.SEARCH, text).apply(extras)).setup().get()
            waitFor { layOut(activity); texts(activity.window.decorView).any { it.contains("ride ") } }
            return activity
        }
        // With a wall scope, only that wall's messages should match, and the result tabs are
        // hidden.
        val onWall = search("ride") { putExtra(SearchActivity.SEARCH_FROM_ID, group.id).putExtra(SearchActivity.SEARCH_FROM_TYPE, "Group") }
        val wallShown = texts(onWall.window.decorView)
        assertTrue(wallShown.any { it.contains("ride on the group wall") })
        assertFalse(wallShown.any { it.contains("roadtrips") })
        assertEquals(View.GONE, onWall.findViewById<TabLayout>(R.id.tab_layout).visibility)

        // "roadtrips with no tag" lacks the #, so only the status that carries the tag should
        // match.
        val tagged = texts(search("#roadtrips").window.decorView)
        assertTrue(tagged.any { it.contains("ride out on #roadtrips") })
        assertFalse(tagged.any { it.contains("no tag") || it.contains("group wall") })
    }
}
