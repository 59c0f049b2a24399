/*
 * Shows a paged, pull-to-refresh list of feeds for one wall subject, with a sheet-backed button
 * for writing a post, a search menu entry and an upload flow for pictures returned by another
 * activity. Subclasses supply the subject through wallTextableObservable and the pages through
 * getFeedsObservable. Every load first takes the subject from that observable, then flatMaps into
 * the page request. Loaded feeds go into mFeeds, the same list handed to WallAdapter, so each
 * change to it is followed by notifyDataSetChanged. onViewCreated wires the views and starts the
 * first load, and the scroll listener continues it page by page.
 */
package io.dravitra.u470584465854a929095.fragments

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.gordonwong.materialsheetfab.DimOverlayFrameLayout
import com.gordonwong.materialsheetfab.MaterialSheetFab
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.activities.PublishActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.adapters.MyPopupMenuCallback
import io.dravitra.u470584465854a929095.adapters.WallAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.rest.models.WallTextable
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.utils.FloatingActionButtonUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.MyFloatingActionButton

import rx.Observable

abstract class WallFragment : BaseWallFragment() {

    /**
     * Lazy, so the manager is built on first use inside onViewCreated, when activity is available.
     * The same instance is shared by the recycler view and the endless scroll listener.
     */
    private val layoutManager by lazy { LinearLayoutManager(activity) }

    /**
     * Every view here is an optional binding, so each use goes through a safe call and a layout
     * lacking one of them simply skips that step.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val fab: MyFloatingActionButton? by bindOptionalView(R.id.fab)
    private val fabOverlay: DimOverlayFrameLayout? by bindOptionalView(R.id.fab_overlay)
    private val fabSheet: CardView? by bindOptionalView(R.id.fab_sheet)
    private val writeActionTextView: TextView? by bindOptionalView(R.id.write)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    /**
     * Null when the host activity is not a BaseActivity; the colours below then fall back to
     * R.color.colorPrimary.
     */
    private val baseActivity by lazy { activity as? BaseActivity }

    /**
     * Supplies the wall subject. Each load, publish, upload and search subscribes to it afresh, so
     * each of those actions waits for its emission.
     */
    abstract val wallTextableObservable: Observable<WallTextable>
    /**
     * Receives an intent already carrying the subject, its id and the upload selector, and returns
     * the intent to start, so a subclass can add its own extras.
     */
    abstract fun getPublishActivityIntent(wallTextable: WallTextable, intent: Intent): Intent
    /**
     * Returns one page of feeds. Page 0 is the first page, used by both the initial load and
     * pull-to-refresh.
     */
    abstract fun getFeedsObservable(wallTextable: WallTextable, page: Int): Observable<List<Feed>>

    open val emptyText: String
        get() = getString(R.string.no_activity)

    open val emptyTextIcon: Drawable?
        get() = null

    /**
     * When false, the button is hidden and no scroll listener for it is attached.
     */
    open fun showFABButton(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_wall, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The app's primary colour, when present, tints the progress spinner.
        // indeterminateTintList exists only from Lollipop on, hence the version check.
        baseActivity?.sharedApp?.primaryColor?.toColor()?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar?.indeterminateTintList = ColorStateList.valueOf(it)
            }
        }

        loadIcons()

        recyclerView?.layoutManager = layoutManager

        // The adapter and the popup menu callback are given the same mFeeds list, so menu actions
        // work on the data the list shows.
        adapter = baseActivity?.let { WallAdapter(it, mFeeds) }
        activity?.let { activity ->
            adapter.setDropDownMenuCallback(MyPopupMenuCallback(activity, activity.supportFragmentManager, adapter, mFeeds))
        }
        recyclerView?.adapter = adapter
        emptyTextView?.text = emptyText
        emptyTextView?.setCompoundDrawablesWithIntrinsicBounds(null, emptyTextIcon, null, null)

        if (showFABButton()) {
            recyclerView?.addOnScrollListener(FloatingActionButtonUtils.getFABScrollListener(fab))
            fab?.show()
        } else {
            fab?.hide()
        }
        // Uses the app primary colour, else R.color.colorPrimary, the same fallback the sheet
        // below uses.
        fab?.let { fab ->
            fab.backgroundTintList = ColorStateList.valueOf(baseActivity?.sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
        }
        // Ties the button, the sheet card and the dim overlay together. The write action below
        // needs this instance to close the sheet.
        val fab2 = MaterialSheetFab(fab, fabSheet, fabOverlay,
                resources.getColor(R.color.colorSeventh),
                baseActivity?.sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
        writeActionTextView?.setOnClickListener {
            // Hide the sheet before opening the publish screen
            fab2.hideSheet()
            wallTextableObservable.subscribe { wallTextable -> startActivity(getPublishActivityIntent(wallTextable)) }
        }

        // Each further page requested by scrolling goes through getFeeds without clearing, so
        // pages accumulate in mFeeds.
        recyclerView?.addOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {

            override fun onLoadMore(currentPage: Int) {
                getFeeds(currentPage)
            }
        })

        swipeRefreshLayout?.let {
            it.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryComplementaryOneWithoutOpacity, R.color.colorPrimaryComplementaryTwoWithoutOpacity)
            // Pull-to-refresh reloads page 0 through refresh rather than through getFeeds.
            it.setOnRefreshListener { refresh() }
        }

        // Loads the first page as soon as the view exists. Its results replace whatever mFeeds
        // already holds.
        getFeeds(0, true)
    }

    /**
     * Sent under UPLOAD_SELECTOR both to PublishActivity and to the image upload service.
     */
    abstract fun getPhotoUploadSelector(): Int

    private fun getPublishActivityIntent(wallTextable: WallTextable): Intent {
        val intent = Intent(context, PublishActivity::class.java)
        intent.putExtra(PublishActivity.WALL_TEXTABLE, wallTextable)
        // Assumes the subject is also a Base; the cast throws otherwise.
        intent.putExtra(ImageUploaderIntentService.ID, (wallTextable as Base).id)
        intent.putExtra(ImageUploaderIntentService.UPLOAD_SELECTOR, getPhotoUploadSelector())

        return getPublishActivityIntent(wallTextable, intent)
    }

    private fun loadIcons() {
        writeActionTextView?.setCompoundDrawables(IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_mode_edit, R.color.colorFifth).sizeDp(24), null, null, null)
    }

    /**
     * Replaces the list with page 0 only if that page is non-empty, so an empty result keeps the
     * old feeds on screen. In both cases the refresh spinner stops once a result arrives.
     */
    private fun refresh() {
        wallTextableObservable
                .flatMap { wallTextable -> getFeedsObservable(wallTextable, 0).prepareAsync() }
                .subscribeAsync { newFeeds ->
                    if (newFeeds.isNotEmpty()) {
                        mFeeds.clear()
                        populateFeeds(newFeeds)
                    }
                    swipeRefreshLayout?.isRefreshing = false
                }
    }

    /**
     * Appends first, then updates the adapter and empty state only while the fragment is attached.
     * When it is detached, the data still changes but no view is touched.
     */
    private fun populateFeeds(feeds: List<Feed>) {
        mFeeds.addAll(feeds)
        if (isAdded) {
            adapter.notifyDataSetChanged()
            // An empty list after a load swaps the spinner for the empty text, while a non-empty
            // one hides the whole empty layout. For example, a first page of zero feeds leaves the
            // empty text visible and the spinner gone.
            if (mFeeds.isEmpty()) {
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
            } else {
                emptyLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * Loads one page and appends it to mFeeds. With clear true the list is emptied first, so the
     * new page replaces it. Only the first load of a view passes clear; later pages append.
     */
    private fun getFeeds(page: Int, clear: Boolean = false) {
        wallTextableObservable
                .flatMap { wallTextable -> getFeedsObservable(wallTextable, page).prepareAsync() }
                .subscribeAsync {
                    // Clearing happens in the result callback, not before the request, so the old
                    // list stays visible until the new page arrives.
                    if (clear) {
                        mFeeds.clear()
                    }
                    populateFeeds(it)
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any successful result with data, whatever the request code, is treated as a picked
        // image. It opens the upload dialog with that result's URI as a string.
        if (resultCode == Activity.RESULT_OK && data != null) {
            wallTextableObservable
                    .subscribe { wallTextable ->
                        ImageUploadDialogFragment.newInstance(data.data.toString(),
                                object : ImageUploadCallback {
                                    // Builds the upload service intent from the dialog's choices
                                    // plus the wall subject's id. Pictures sent from here are
                                    // always marked not public.
                                    override fun doUploadImage(photoName: String?, tagEntities: TagEntities?, contentUri: Uri?) {
                                        val serviceIntent = Intent(activity, ImageUploaderIntentService::class.java)
                                        serviceIntent.putExtra(ImageUploaderIntentService.UPLOAD_SELECTOR, getPhotoUploadSelector())
                                        serviceIntent.putExtra(ImageUploaderIntentService.IMAGE_PATH, contentUri)
                                        serviceIntent.putExtra(ImageUploaderIntentService.PHOTO_NAME, photoName)
                                        serviceIntent.putExtra(ImageUploaderIntentService.PHOTO_IS_PUBLIC, false)
                                        serviceIntent.putExtra(ImageUploaderIntentService.ID, (wallTextable as Base).id)
                                        // Tag extras are added only when the dialog returns some.
                                        if (tagEntities != null) {
                                            serviceIntent.putExtra(ImageUploaderIntentService.TAG_ENTITIES, tagEntities)
                                        }

                                        context?.startService(serviceIntent)

                                        // Shown as soon as the service is started, before the
                                        // upload has finished.
                                        Toast.makeText(activity, getString(R.string.the_picture_upload_is_in_progress), Toast.LENGTH_LONG).show()
                                    }
                                }).show(activity!!.supportFragmentManager, "dialog")
                    }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The search item below is configured only if this inflation put it into the menu;
        // otherwise findItem yields null and the chain stops.
        if (inflater != null) {
            inflater.inflate(R.menu.wall, menu)
        }
        menu?.findItem(R.id.search)
                ?.setIcon(IconUtils.getButtonIcon(context, GoogleMaterial.Icon.gmd_search).sizeDp(24))
                ?.setOnMenuItemClickListener {
                    wallTextableObservable
                            .subscribe { wallTextable ->
                                val intent = Intent(context, SearchActivity::class.java)
                                val base = wallTextable as Base
                                // Search is scoped to the current subject by passing its id, type
                                // and display name under these keys.
                                intent.putExtra("searchFromId", base.id)
                                intent.putExtra("searchFromType", base.type)
                                intent.putExtra("searchHintText", base.displayedName)

                                startActivity(intent)
                                activity?.overridePendingTransition(R.anim.my_abc_fade_in, R.anim.my_abc_fade_out)
                            }
                    // Returning true marks the click as handled, even though the search screen
                    // opens only after the subject is emitted.
                    true
                }
    }


}
