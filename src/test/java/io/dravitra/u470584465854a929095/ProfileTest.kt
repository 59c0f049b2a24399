/*
 * Exercises the profile, friend and photo screens under Robolectric against a TestServer that is
 * started for each test and stopped after it. Each test registers users and acts as them through
 * the Backend that logIn returns, setting up friends, albums, photos or wall messages. It then
 * builds the screen under test, drives its views, menus and dialogs, and checks both what the
 * screen shows and what the server holds. Screen state arrives asynchronously, so each check is
 * wrapped in waitFor with a condition that looks its views up afresh on every poll. Uploads the
 * screens start are run by building ImageUploaderIntentService and invoking onHandleIntent by
 * reflection, and dialogs are found by the fragment tag "dialog" or as the latest ShadowDialog.
 */
package io.dravitra.u470584465854a929095

import android.app.Activity
import android.app.Application
import android.widget.ToggleButton
import okhttp3.MediaType
import okhttp3.RequestBody
import android.os.Looper
import android.widget.ListView
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import io.dravitra.u470584465854a929095.activities.EditProfileActivity
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.activities.FriendRequestActivity
import io.dravitra.u470584465854a929095.activities.HomeActivity
import io.dravitra.u470584465854a929095.activities.LoginActivity
import io.dravitra.u470584465854a929095.activities.PhotoAlbumActivity
import io.dravitra.u470584465854a929095.activities.PhotoShowActivity
import io.dravitra.u470584465854a929095.activities.CommentActivity
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.adapters.HomeProfileFragmentStatePagerAdapter
import io.dravitra.u470584465854a929095.rest.models.Login
import io.dravitra.u470584465854a929095.rest.models.Photo
import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum
import io.dravitra.u470584465854a929095.fragments.user.FriendFragment
import io.dravitra.u470584465854a929095.fragments.user.PhotoAlbumFragment
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.Gender
import io.dravitra.u470584465854a929095.rest.models.UserSettings
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * The Robolectric application from which Backend, MySharedPrefs, AccountPersistence and files
     * in these tests are built.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.start()

    @After
    fun stop() = server.stop()


    @Test
    fun anIncomingFriendRequestIsListedAndAcceptingMakesFriends() {
        val ann = registerUser("ann@example.com", "Ann")
        val bob = registerUser("bob@example.com", "Bob")
        // bob's request to ann is the pending incoming request; logging in as ann last makes her
        // the account the screens use.
        logIn("bob@example.com").userFriend.post(ann.id).toBlocking().single()
        val asAnn = logIn("ann@example.com")
        // The feed's add-friend icon shows while a request waits and opens the requests.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { menu(home).findItem(R.id.show_users)?.isVisible == true }
        // Anything HomeActivity started during setup is dropped, so nextStartedActivity returns
        // the activity the menu click opens.
        shadowOf(home).clearNextStartedActivities()
        shadowOf(home).clickMenuItem(R.id.show_users)
        val requests = shadowOf(home).nextStartedActivity
        assertEquals(FriendRequestActivity::class.java.name, requests?.component?.className)
        // The screen is built from the very intent HomeActivity sent, so its extras reach
        // FriendRequestActivity.
        val activity = Robolectric.buildActivity(FriendRequestActivity::class.java, requests).setup().get()
        val list = { activity.findViewById<ListView>(R.id.list_view) }
        waitFor { list()?.adapter?.count == 1 }
        assertEquals(1, list()!!.adapter.count)
        // ListView creates rows only in layout, so it is measured and laid out at 480 by 800
        // before row 0's accept button is clicked.
        list()!!.measure(0, 0); list()!!.layout(0, 0, 480, 800)
        list()!!.getChildAt(0).findViewById<android.view.View>(R.id.accept).performClick()
        // Accepting shows up on the server as bob in ann's friend list, and the request leaves the
        // screen's list, which drops to zero.
        waitFor { asAnn.userFriend.list(ann.id, 0).toBlocking().single().isNotEmpty() }
        assertEquals(listOf(bob.id), asAnn.userFriend.list(ann.id, 0).toBlocking().single().map { it.id })
        assertEquals(0, list()!!.adapter.count)
    }

    /**
     * Opens EditProfileActivity for the logged-in account and returns it once first_name reads
     * "Ann", which shows the account has loaded; callers must have registered that first name or
     * the wait never ends.
     */
    private fun editProfile(): EditProfileActivity {
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        waitFor { "${activity.findViewById<EditText>(R.id.first_name)?.text}" == "Ann" }
        return activity
    }

    @Test
    fun editingMyProfileRefusesAnEmptyNameAndSavesTheForm() {
        registerUser("ann@example.com", "Ann")
        val asAnn = logIn("ann@example.com")
        val activity = editProfile()
        assertEquals("ann@example.com", "${activity.findViewById<EditText>(R.id.email)?.text}")
        // With an empty first name, clicking update leaves an error on the field instead of
        // saving.
        activity.findViewById<EditText>(R.id.first_name).setText("")
        activity.findViewById<EditText>(R.id.last_name).setText("Lee")
        activity.findViewById<ImageButton>(R.id.update).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.first_name).error)
        activity.findViewById<EditText>(R.id.first_name).setText("Annie")
        // Gender, language and connection status are picked from their lists.
        val pick = { id: Int, entry: String ->
            activity.findViewById<Spinner>(id).run {
                setSelection((0 until count).first { "${getItemAtPosition(it)}" == entry }, false)
                measure(0, 0); layout(0, 0, 480, measuredHeight)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Female then Male checks that the later pick is the one saved: the stored gender is MALE.
        pick(R.id.gender, "Female")
        pick(R.id.gender, "Male")
        pick(R.id.language, "Français")
        pick(R.id.connection_status, "Shown")
        activity.findViewById<ImageButton>(R.id.update).performClick()
        // A successful save finishes the activity.
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
        // The server joins first and last name with a space, so "Annie" and "Lee" give "Annie
        // Lee", and the local AccountPersistence copy holds the new first name too.
        val saved = asAnn.account.get().toBlocking().single()
        assertEquals("Annie", saved.firstName)
        assertEquals("Annie Lee", saved.fullName)
        assertEquals(Gender.MALE, saved.gender)
        assertEquals(UserSettings.InterfaceLanguage.FR, saved.userSettings.interfaceLanguage)
        // Picking "Shown" for connection status saves statStatusEnabled as true.
        assertEquals(true, saved.userSettings.statStatusEnabled)
        assertEquals("Annie", AccountPersistence(context).find().firstName)
    }

    @Test
    fun deletingMyAccountChecksThePasswordAndShowsSignIn() {
        registerUser("ann@example.com", "Ann")
        logIn("ann@example.com")
        val activity = editProfile()
        activity.findViewById<Button>(R.id.delete_my_account).performClick()
        // The delete button opens an AlertDialog whose only text field takes the password; the
        // positive button confirms.
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("secret")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // After deletion the app starts LoginActivity and clears the stored token; runCatching
        // turns the refused login with the old credentials into isFailure.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).peekNextStartedActivity()?.component?.className)
        assertNull(MySharedPrefs(context).token)
        assertTrue(runCatching { Backend(context).login.post(Login("ann@example.com", "secret")).toBlocking().single() }.isFailure)
    }

    @Test
    fun anotherUsersProfileSendsAFriendRequestFromItsMenu() {
        registerUser("ann@example.com", "Ann")
        val bob = registerUser("bob@example.com", "Bob")
        logIn("ann@example.com")
        val intent = Intent(context, UserActivity::class.java).putExtra(UserActivity.ID, bob.id!!)
        val activity = Robolectric.buildActivity(UserActivity::class.java, intent).setup().get()
        // Looks the toolbar menu up on each call, since add_a_friend exists only after the user
        // has loaded.
        val item = { find(activity.window.decorView, Toolbar::class.java)?.menu?.findItem(R.id.add_a_friend) }
        waitFor { activity.user != null && item() != null }
        // Here bob is not ann's friend and the pager has two pages, against six tabs on a friend's
        // profile below.
        assertEquals(2, activity.mViewPager?.adapter?.count)
        find(activity.window.decorView, Toolbar::class.java)!!.menu.performIdentifierAction(R.id.add_a_friend, 0)
        // Tapped again at once, the item offers to cancel the request just sent.
        find(activity.window.decorView, Toolbar::class.java)!!.menu.performIdentifierAction(R.id.add_a_friend, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The second tap shows a DialogFragment tagged "dialog" whose message names the request
        // just sent.
        val cancel = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?
        assertNotNull("no dialog after the second tap", cancel)
        assertTrue("${cancel!!.view!!.findViewById<TextView>(R.id.message).text}".contains(context.getString(R.string.your_friend_request_to)))
        val asBob = logIn("bob@example.com")
        // On the server bob has exactly one incoming request, from Ann.
        waitFor { asBob.friendRequest.list().toBlocking().single().incoming.isNotEmpty() }
        assertEquals(listOf("Ann"), asBob.friendRequest.list().toBlocking().single().incoming.map { it.firstName })
    }

    @Test
    fun myProfileShowsMyWallAlbumsAndFriendsAndChangesMyStatus() {
        val ann = registerUser("ann@example.com", "Ann")
        val bob = registerUser("bob@example.com", "Bob")
        // bob befriends ann and writes on her wall before she befriends him back and makes an
        // album, so her profile has a wall message, one album and one friend.
        logIn("bob@example.com").userFriend.post(ann.id).toBlocking().single()
        logIn("bob@example.com").userWallMessage.post(ann.id, TextWallMessage("Hello Ann")).toBlocking().single()
        val asAnn = logIn("ann@example.com")
        asAnn.userFriend.post(bob.id).toBlocking().single()
        asAnn.photoAlbum.post(PhotoAlbum("Alps")).toBlocking().single()
        val activity = Robolectric.buildActivity(HomeProfileActivity::class.java).setup().get()
        // The pager adapter keeps one fragment per tab, in tab order: 0 overview, 1 wall, 2
        // albums, 3 friends, as the lambdas below index them.
        val tabs = (activity.mViewPager!!.adapter as HomeProfileFragmentStatePagerAdapter).fragments
        assertEquals(activity.findViewById<TabLayout>(R.id.tab_layout).tabCount, tabs.size)
        val wall = { tabs[1].view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0 }
        val albums = { tabs[2].view?.findViewById<GridView>(R.id.grid_view)?.adapter?.count }
        val friends = { tabs[3].view?.findViewById<ListView>(R.id.list_view)?.adapter }
        // The lambdas reread each fragment's view, which exists only after the pager creates it;
        // the wait ends only when the title, wall, album and friend counts all match.
        waitFor { "${activity.findViewById<TextView>(R.id.title)?.text}" == "Ann" && wall() > 0 && albums() == 1 && friends()?.count == 1 }
        assertEquals("Ann", "${activity.findViewById<TextView>(R.id.title).text}")
        assertTrue(wall() > 0)
        assertEquals(1, albums())
        assertEquals(bob.id, (friends()!!.getItem(0) as User).id)
        // The overview tells the friends, since when Ann is a member and what she has not told.
        val overview = { id: Int -> tabs[0].view!!.findViewById<TextView>(id) }
        waitFor { "${overview(R.id.friends).text}" == "1" }
        assertEquals("1", "${overview(R.id.friends).text}")
        assertTrue(overview(R.id.member_since).isShown && overview(R.id.member_since).text.isNotEmpty())
        // ann has no birth date set, so age shows not_defined.
        assertEquals(context.getString(R.string.not_defined), "${overview(R.id.age).text}")

        // change_status opens a DialogFragment tagged "dialog"; its submit sends the typed status.
        tabs[0].view!!.findViewById<View>(R.id.change_status).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        dialog.view!!.findViewById<EditText>(R.id.status).setText("Riding today")
        dialog.view!!.findViewById<View>(R.id.submit).performClick()
        // The new status becomes the activity's subtitle and the only entry in ann's status list
        // on the server.
        waitFor { "${activity.subtitleTextView?.text}" == "Riding today" }
        assertEquals("Riding today", "${activity.subtitleTextView?.text}")
        assertEquals(listOf("Riding today"), asAnn.status.list(0).toBlocking().single().map { it.message })
    }

    @Test
    fun aPickedProfilePhotoIsUploadedByTheServiceAndShownOnMyProfile() {
        registerUser("ann@example.com", "Ann")
        val asAnn = logIn("ann@example.com")
        val profile = Robolectric.buildActivity(HomeProfileActivity::class.java).setup().get()
        val edit = editProfile()
        // What the crop result handler keeps for the profile photo (the crop writes through MediaStore).
        EditProfileActivity::class.java.getDeclaredField("profilePhotoURI").apply { isAccessible = true }
                .set(edit, Uri.fromFile(java.io.File(context.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }))
        // With profilePhotoURI set to a small file in the cache directory, clicking update starts
        // ImageUploaderIntentService; last_name is changed as well.
        edit.findViewById<EditText>(R.id.last_name).setText("Lee")
        edit.findViewById<ImageButton>(R.id.update).performClick()
        val upload = shadowOf(edit).nextStartedService
        assertEquals(ImageUploaderIntentService::class.java.name, upload.component?.className)
        // The service is built with the intent the screen sent, and onHandleIntent is invoked
        // directly, so the upload has run before the account is read back.
        val service = Robolectric.buildService(ImageUploaderIntentService::class.java, upload).create().get()
        ImageUploaderIntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, upload)
        val photo = asAnn.account.get().toBlocking().single().profilePhoto
        assertNotNull(photo?.highURL)
        // The profile screen opened before the upload shows the new photo: once its backdrop has a
        // click listener, a click opens PhotoShowActivity with the photo's highURL.
        val backdrop = profile.findViewById<View>(R.id.backdrop_cover)
        waitFor { backdrop.hasOnClickListeners() }
        backdrop.performClick()
        assertEquals(photo!!.highURL, shadowOf(profile).nextStartedActivity?.getStringExtra(PhotoShowActivity.PHOTO_URL))
    }

    /**
     * The options menu of the toolbar in the activity's window; the !! fails the test if the
     * window holds no Toolbar.
     */
    private fun menu(activity: Activity) = find(activity.window.decorView, Toolbar::class.java)!!.menu

    /** Runs an upload the way the system runs the service that the screen started. */
    private fun runUpload(activity: Activity) {
        // Reads the next started service, so it must follow the action that starts the upload and
        // runs once per upload.
        val upload = shadowOf(activity).nextStartedService
        assertEquals(ImageUploaderIntentService::class.java.name, upload.component?.className)
        val service = Robolectric.buildService(ImageUploaderIntentService::class.java, upload).create().get()
        ImageUploaderIntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, upload)
    }

    @Test
    fun anAlbumMadeOnMyProfileTakesAPickedPhotoWhichItsOwnerDeletes() {
        registerUser("ann@example.com", "Ann")
        val asAnn = logIn("ann@example.com")
        val profile = Robolectric.buildActivity(HomeProfileActivity::class.java).setup().get()
        val albums = { (profile.mViewPager!!.adapter as HomeProfileFragmentStatePagerAdapter).fragments[2].view?.findViewById<GridView>(R.id.grid_view) }
        // Selecting tab 2 creates the album fragment's view and its new_photo_album menu item;
        // both are waited for before use.
        profile.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        waitFor { albums() != null && menu(profile).findItem(R.id.new_photo_album) != null }
        menu(profile).performIdentifierAction(R.id.new_photo_album, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // Submitting the dialog tagged "dialog" with "Alps" adds one album to the grid.
        val newAlbum = profile.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        newAlbum.view!!.findViewById<EditText>(R.id.photo_album).setText("Alps")
        newAlbum.view!!.findViewById<View>(R.id.submit).performClick()
        waitFor { albums()!!.adapter.count == 1 }
        // Clicking grid item 0 opens PhotoAlbumActivity; its intent, kept as open, builds the
        // album screen and later gives the album id.
        albums()!!.performItemClick(null, 0, 0)
        val open = shadowOf(profile).nextStartedActivity
        val album = Robolectric.buildActivity(PhotoAlbumActivity::class.java, open).setup().get()
        waitFor { "${album.supportActionBar?.title}" == "Alps" && menu(album).findItem(R.id.upload) != null }

        // Pick a picture, then crop it, as the chooser and the crop screen answer.
        menu(album).performIdentifierAction(R.id.upload, 0)
        // The chosen picture is four bytes handed back as the chooser and crop results.
        pickAndCrop(album, byteArrayOf(5, 6, 7, 8))
        shadowOf(Looper.getMainLooper()).idle()
        (album.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).view!!.findViewById<View>(R.id.submit).performClick()
        // The dialog's submit starts the upload service, which runUpload runs through, so the
        // server album holds one photo straight after.
        runUpload(album)
        val albumId = open.getLongExtra(PhotoAlbumActivity.PHOTO_ALBUM_ID, 0)
        assertEquals(1, asAnn.photoAlbum[albumId].toBlocking().single().photos.size)

        // A second screen on the same intent loads the uploaded photo; a long click on position 0
        // opens a sheet whose first entry deletes it.
        val again = Robolectric.buildActivity(PhotoAlbumActivity::class.java, open).setup().get()
        val grid = again.gridView!!
        waitFor { grid.adapter?.count == 1 }
        grid.onItemLongClickListener.onItemLongClick(grid, View(context), 0, 0)
        val sheet = find(ShadowDialog.getLatestDialog().window!!.decorView, GridView::class.java)!!
        sheet.performItemClick(null, 0, 0)
        // Deletion must empty both the grid and the server album before the assertions run.
        waitFor { grid.adapter.count == 0 && asAnn.photoAlbum[albumId].toBlocking().single().photos.isEmpty() }
        assertEquals(0, grid.adapter.count)
        assertTrue(asAnn.photoAlbum[albumId].toBlocking().single().photos.isEmpty())
    }

    @Test
    fun myPhotoOpenedFromItsAlbumIsLikedAndOpensItsComments() {
        registerUser("ann@example.com", "Ann")
        val asAnn = logIn("ann@example.com")
        val album = asAnn.photoAlbum.post(PhotoAlbum("Alps")).toBlocking().single()
        // The photo is posted to the album by name as a multipart form: three JPEG-typed bytes and
        // the name "Alps"; the third part is null.
        asAnn.photo.post(RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOf(1, 2, 3)),
                RequestBody.create(MediaType.parse("multipart/form-data"), "Alps"), null).toBlocking().single()
        val albumScreen = Robolectric.buildActivity(PhotoAlbumActivity::class.java,
                Intent(context, PhotoAlbumActivity::class.java).putExtra(PhotoAlbumActivity.PHOTO_ALBUM_ID, album.id!!)).setup().get()
        waitFor { albumScreen.gridView?.adapter?.count ?: 0 > 0 }
        albumScreen.gridView!!.performItemClick(null, 0, 0)
        // The share menus of all screens hand their intent to one model; this test reads the photo's.
        val chooser = Class.forName("android.support.v7.widget.ActivityChooserModel")
        val model = chooser.getMethod("get", android.content.Context::class.java, String::class.java).apply { isAccessible = true }
                .invoke(null, context, android.support.v7.widget.ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
        // The model is looked up by the default share history file, so setting its intent to null
        // clears what an earlier screen left; any intent found later comes from the photo screen.
        chooser.getMethod("setIntent", Intent::class.java).apply { isAccessible = true }.invoke(model, null)
        val show = Robolectric.buildActivity(PhotoShowActivity::class.java, shadowOf(albumScreen).nextStartedActivity).setup().get()
        val like = show.findViewById<ToggleButton>(R.id.like)
        waitFor { like.hasOnClickListeners() }
        like.performClick()
        // A like counts on the server: likersTotal reaches 1 and the likers list holds only ann's
        // id.
        waitFor { asAnn.photo[show.photoId].toBlocking().single().likersTotal == 1 }
        val ann = asAnn.account.get().toBlocking().single()
        assertEquals(listOf(ann.id), asAnn.photoLike.list(show.photoId).toBlocking().single().map { it.id })
        show.findViewById<View>(R.id.comment).performClick()
        val comments = shadowOf(show).nextStartedActivity
        assertEquals(CommentActivity::class.java.name, comments?.component?.className)
        // CommentActivity gets the photo itself as the serializable extra "commentable", with the
        // id the show screen holds.
        assertEquals(show.photoId, (comments.getSerializableExtra("commentable") as io.dravitra.u470584465854a929095.rest.models.Photo).id)
        // Sharing hands the photo on as content that the chosen app can read.
        val shared = { chooser.getMethod("getIntent").apply { isAccessible = true }.invoke(model) as Intent? }
        // Picasso hands its loads over in batches, after a delay on the clock.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); shared()?.hasExtra(Intent.EXTRA_STREAM) == true }
        // The shared EXTRA_STREAM is a content Uri that the app's own content resolver opens and
        // reads bytes from.
        val stream = shared()!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertTrue(context.contentResolver.openInputStream(stream)!!.readBytes().isNotEmpty())
    }

    @Test
    fun myPhotoIsDeletedFromItsMenuAndTheScreenCloses() {
        registerUser("ann@example.com", "Ann")
        val asAnn = logIn("ann@example.com")
        val album = asAnn.photoAlbum.post(PhotoAlbum("Alps")).toBlocking().single()
        postPhoto(asAnn, "Alps")
        val photo = asAnn.photoAlbum[album.id].toBlocking().single().photos.single()
        // The photo id travels as a Long parsed from idStr, with both photo URLs alongside.
        val intent = Intent(context, PhotoShowActivity::class.java).putExtra(PhotoShowActivity.PHOTO_ID, photo.idStr!!.toLong())
                .putExtra(PhotoShowActivity.PHOTO_URL, photo.highURL).putExtra(PhotoShowActivity.PHOTO_URL_HIGH_RESOLUTION, photo.url)
        // As on a device, the options menu is made before the server answers: the stand-in answers
        // one request at a time under its own lock, held here until the menu exists.
        val show = synchronized(server) {
            Robolectric.buildActivity(PhotoShowActivity::class.java, intent).setup().get().also { waitFor { menu(it).findItem(R.id.delete) != null } }
        }
        // Once the server has answered, delete turns visible for the photo's owner.
        waitFor { menu(show).findItem(R.id.delete).isVisible }
        assertTrue(menu(show).findItem(R.id.delete).isVisible)
        // From a fast cache the photo comes first; the menu made after it offers delete too.
        val early = Robolectric.buildActivity(PhotoShowActivity::class.java, intent).create()
        // Only create runs at first, and the test waits until the photo has loaded, shown by the
        // comment button gaining a listener; start, resume and visible then build the menu after
        // the photo.
        waitFor { early.get().commentButton!!.hasOnClickListeners() }
        val late = early.start().resume().visible().get().also { waitFor { menu(it).findItem(R.id.delete) != null } }
        assertTrue(menu(late).findItem(R.id.delete).isVisible)
        // Delete finishes the screen at once; the server removes the photo afterwards, hence the
        // wait.
        menu(show).performIdentifierAction(R.id.delete, 0)
        assertTrue(show.isFinishing)
        waitFor { asAnn.photoAlbum[album.id].toBlocking().single().photos.isEmpty() }
        assertTrue(asAnn.photoAlbum[album.id].toBlocking().single().photos.isEmpty())
    }

    @Test
    fun scrollingAPagedAlbumShowsEachPhotoOnce() {
        registerUser("ann@example.com", "Ann")
        val asAnn = logIn("ann@example.com")
        val album = asAnn.photoAlbum.post(PhotoAlbum("Alps")).toBlocking().single()
        // 25 photos against a first wait for 20, so the scrolls below must bring the rest.
        repeat(25) { postPhoto(asAnn, "Alps") }
        val intent = Intent(context, PhotoAlbumActivity::class.java).putExtra(PhotoAlbumActivity.PHOTO_ALBUM_ID, album.id!!)
                .putExtra(PhotoAlbumActivity.PAGED, true)
        val grid = Robolectric.buildActivity(PhotoAlbumActivity::class.java, intent).setup().get().gridView!!
        waitFor { grid.adapter?.count ?: 0 >= 20 }
        // Counts the adapter's change notices; it is registered after the first load, so only
        // later changes count.
        var answers = 0
        grid.adapter.registerDataSetObserver(object : android.database.DataSetObserver() {
            override fun onChanged() { answers++ }
        })
        // Selects the last item, then measures exactly at 480 by 800 and lays out, so the grid
        // shows its last rows.
        val scrollToEnd = {
            grid.setSelection(grid.count - 1)
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            grid.layout(0, 0, 480, 800)
        }
        scrollToEnd()
        waitFor { grid.count >= 25 }
        // A second scroll after all 25 have arrived, and waiting for two change notices, give a
        // repeated page the chance to appear; 25 ids that are all distinct show each photo once.
        scrollToEnd()
        waitFor { answers >= 2 }
        val ids = (0 until grid.count).map { (grid.adapter.getItem(it) as Photo).idStr }
        assertEquals(25, ids.size)
        assertEquals(25, ids.toSet().size)
    }

    @Test
    fun aFriendsProfileShowsTheirAlbumsAndFriends() {
        val ann = registerUser("ann@example.com", "Ann")
        val bob = registerUser("bob@example.com", "Bob")
        val cy = registerUser("cy@example.com", "Cy")
        // ann and cy each befriend bob and he befriends both back, so bob has two friends and one
        // album when ann views his profile.
        logIn("ann@example.com").userFriend.post(bob.id).toBlocking().single()
        logIn("cy@example.com").userFriend.post(bob.id).toBlocking().single()
        val asBob = logIn("bob@example.com")
        asBob.userFriend.post(ann.id).toBlocking().single()
        asBob.userFriend.post(cy.id).toBlocking().single()
        asBob.photoAlbum.post(PhotoAlbum("Alps")).toBlocking().single()
        logIn("ann@example.com")
        val intent = Intent(context, UserActivity::class.java).putExtra(UserActivity.ID, bob.id!!)
        val activity = Robolectric.buildActivity(UserActivity::class.java, intent).setup().get()
        // Finds a tab's view by fragment type rather than position; it stays null until that
        // fragment exists.
        val tab = { type: Class<*> -> activity.supportFragmentManager.fragments.firstOrNull { type.isInstance(it) }?.view }
        val albums = { tab(PhotoAlbumFragment::class.java)?.findViewById<GridView>(R.id.grid_view)?.adapter }
        val friends = { tab(FriendFragment::class.java)?.findViewById<ListView>(R.id.list_view)?.adapter }
        waitFor { albums()?.count == 1 && friends()?.count == 2 }
        // A friend's profile has six tabs, against two for a non-friend above.
        assertEquals(6, activity.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        assertEquals("Alps", (albums()!!.getItem(0) as PhotoAlbum).name)
        assertEquals(setOf("Ann", "Cy"), (0 until friends()!!.count).map { (friends()!!.getItem(it) as User).firstName }.toSet())
    }

    @Test
    fun aFriendsAlbumsStayTheirsAfterAPullToRefresh() {
        val ann = registerUser("ann@example.com", "Ann")
        val bob = registerUser("bob@example.com", "Bob")
        logIn("ann@example.com").userFriend.post(bob.id).toBlocking().single()
        val asBob = logIn("bob@example.com")
        asBob.userFriend.post(ann.id).toBlocking().single()
        asBob.photoAlbum.post(PhotoAlbum("Alps")).toBlocking().single()
        // ann's own album "Dolomites" must not appear on bob's profile, before or after the
        // refresh.
        logIn("ann@example.com").photoAlbum.post(PhotoAlbum("Dolomites")).toBlocking().single()
        val intent = Intent(context, UserActivity::class.java).putExtra(UserActivity.ID, bob.id!!)
        val activity = Robolectric.buildActivity(UserActivity::class.java, intent).setup().get()
        val tab = { activity.supportFragmentManager.fragments.firstOrNull { it is PhotoAlbumFragment }?.view }
        val albums = { tab()?.findViewById<GridView>(R.id.grid_view)?.adapter }
        waitFor { albums()?.count == 1 }
        assertEquals("Alps", (albums()!!.getItem(0) as PhotoAlbum).name)
        val swipe = tab()!!.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Once refreshing stops, the list still holds only "Alps", so the reload fetched bob's
        // albums and not the viewer's.
        pullToRefresh(swipe)
        waitFor { !swipe.isRefreshing }
        assertEquals(listOf("Alps"), (0 until albums()!!.count).map { (albums()!!.getItem(it) as PhotoAlbum).name })
    }
}
