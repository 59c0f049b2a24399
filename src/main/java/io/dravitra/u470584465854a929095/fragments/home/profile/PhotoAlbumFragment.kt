/*
 * Shows the signed-in account's photo albums in a GridView, paged by the end-of-list scroll
 * listener and refreshable by swipe. Each load reads the cached account for its id, asks the album
 * list for that id and page, and appends the result to photoAlbums, which the adapter shows.
 * Tapping an album opens PhotoAlbumActivity with its id. The options menu opens a dialog whose
 * callback posts a new album and puts the server's reply at the top.
 */
package io.dravitra.u470584465854a929095.fragments.home.profile

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.activities.PhotoAlbumActivity
import io.dravitra.u470584465854a929095.adapters.PhotoAlbumAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.NewPhotoAlbumDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.PhotoAlbumCallback
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener
import io.dravitra.u470584465854a929095.rest.models.PhotoAlbum

/**
 * Grid of the account's own albums; an album opens as the user's own (upload allowed), and the
 * menu creates a new one.
 */
class PhotoAlbumFragment : Fragment() {

    private val homeProfileActivity: HomeProfileActivity by lazy { activity as HomeProfileActivity }

    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val gridView: GridView? by bindOptionalView(R.id.grid_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

    private val photoAlbums = ArrayList<PhotoAlbum>()
    private val adapter: PhotoAlbumAdapter by lazy { PhotoAlbumAdapter(homeProfileActivity, photoAlbums) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's menu is not created, and the new-album item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_photo_album, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gridView?.adapter = adapter
        gridView?.emptyView = emptyLayout
        gridView?.setOnItemClickListener { parent, _, position, _ ->
            val photoAlbum = parent.getItemAtPosition(position) as PhotoAlbum
            val intent = Intent(homeProfileActivity, PhotoAlbumActivity::class.java)
            // The album must have an id; one without it throws here instead of opening the screen.
            intent.putExtra(PhotoAlbumActivity.PHOTO_ALBUM_ID, photoAlbum.id!!)
            intent.putExtra(PhotoAlbumActivity.MY_PHOTO_ALBUM, true)
            intent.putExtra(PhotoAlbumActivity.PAGED, false)
            startActivity(intent)
        }
        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryComplementaryOneWithoutOpacity, R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        // A pull clears the list and reloads page 0; the spinner is stopped in getPhotoAlbums once
        // the reply arrives.
        swipeRefreshLayout?.setOnRefreshListener {
            photoAlbums.clear()
            getPhotoAlbums(0)
        }
        gridView?.setOnScrollListener(object : EndlessScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Listener pages start at 1 for the page already loaded and the backend's at 0, so
                // listener page 2 becomes backend page 1.
                getPhotoAlbums(page - 1)
            }
        })
        // Clearing first keeps a rebuilt view from showing the albums twice, since photoAlbums
        // belongs to the fragment and outlives its view.
        photoAlbums.clear()
        getPhotoAlbums(0)
    }

    private fun getPhotoAlbums(page: Int) {
        homeProfileActivity.backend.accountGetFromCache.prepareAsync()
                .flatMap { user -> homeProfileActivity.backend.userPhotoAlbum.list(user.id, page).prepareAsync() }
                .subscribeAsync { list ->
                    photoAlbums.addAll(list)
                    // Every page is appended here; a fresh load relies on the caller clearing
                    // photoAlbums first, as the refresh listener and onViewCreated do.
                    swipeRefreshLayout?.isRefreshing = false
                    if (isAdded) {
                        adapter.notifyDataSetChanged()
                        if (photoAlbums.isEmpty()) {
                            progressBar?.visibility = View.GONE
                            emptyTextView?.visibility = View.VISIBLE
                        }
                    }
                }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.home_profile_photo_album, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any other item goes to the default handling, which returns its own result.
        if (item?.itemId != R.id.new_photo_album) return super.onOptionsItemSelected(item)
        NewPhotoAlbumDialogFragment.newInstance(object : PhotoAlbumCallback {
            override fun onPostPhotoAlbum(photoAlbum: PhotoAlbum) {
                homeProfileActivity.backend.photoAlbum.post(photoAlbum).subscribeAsync {
                    // Index 0 puts the new album first; when detached the list still gains it, but
                    // the adapter is not notified.
                    photoAlbums.add(0, it)
                    if (isAdded) adapter.notifyDataSetChanged()
                }
            }
        }).show(homeProfileActivity.supportFragmentManager, "dialog")
        return true
    }
}
