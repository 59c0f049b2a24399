/*
 * Lists events page by page so the user can link or unlink a ride, received through the intent, to
 * one of them. onCreate sets up the RecyclerView with sticky headers, an endless-scroll listener
 * and a row click handler, then loads page 0. Every loaded page passes through getEvents and
 * populateEvents, which append to the shared mEvents list behind the adapter. Tapping a row opens
 * a bottom sheet whose choices call link, unlink or open EventActivity. Swipe-to-refresh resets
 * the scroll listener's page count and reloads page 0.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.cocosw.bottomsheet.BottomSheet
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.typeface.IIcon
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.EventAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Ride
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.RecyclerItemClickListener

class SelectEventListActivity : BaseActivity() {

    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(
        R.id.swipe_refresh_layout
    )
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

    /**
     * The ride is read lazily from the Serializable extra stored under LINKED_RIDE, so the intent
     * is only touched when onCreate first checks it.
     */
    private val linkedRide: Ride? by lazy { this.intent.getSerializableExtra(LINKED_RIDE) as Ride? }
    private val layoutManager by lazy { LinearLayoutManager(this) }
    /**
     * Row positions from the click listener index straight into this list, so its order must match
     * the rows the adapter shows.
     */
    private val mEvents: ArrayList<Event> = ArrayList()

    private val adapter by lazy { EventAdapter(this, mEvents) }
    /**
     * This listener is built eagerly while the activity is constructed, so reading layoutManager
     * here creates the lazy LinearLayoutManager at that moment. Each page number it reports is
     * loaded and appended by getEvents.
     */
    private val scrollListener: EndlessRecyclerOnScrollListener =
        object : EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore(currentPage: Int) {
                getEvents(currentPage)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_select_event_list)

        // finish() does not return, so the rest of onCreate still runs after it, including the
        // first getEvents call.
        if (linkedRide == null) {
            finish()
        }

        mActionBar?.apply { setDisplayShowTitleEnabled(true) }
        mActionBar?.apply { setDisplayHomeAsUpEnabled(true) }
        mActionBar?.setTitle(getString(R.string.link_an_event_to_a_roadbook))

        mToolbar?.setTitleTextColor(
            resources.getColor(R.color.colorSeventh)
        )

        val decoration = StickyRecyclerHeadersDecoration(adapter)

        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(decoration)
        recyclerView?.addOnScrollListener(scrollListener)
        recyclerView?.adapter = adapter

        recyclerView?.adapter = adapter

        recyclerView?.addOnItemTouchListener(
            RecyclerItemClickListener(this, object :
                RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // The position is used as a plain index into mEvents, with no bounds check.
                    showOptions(mEvents[position])
                }
            })
        )

        swipeRefreshLayout?.setColorSchemeResources(
            R.color.colorPrimary, R.color.colorPrimaryComplementaryOneWithoutOpacity,
            R.color.colorPrimaryComplementaryTwoWithoutOpacity
        )
        swipeRefreshLayout?.setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refresh()
                // This hides the spinner as soon as refresh starts; refresh sets it to false again
                // once its request completes.
                swipeRefreshLayout?.setRefreshing(false)
            }
        })
        // Only page 0 is requested here; later pages are requested by scrollListener as the user
        // scrolls.
        getEvents(0)
    }

    /**
     * The ids passed to each sheet entry come back as `which` in the listener, so the when
     * branches below must use the same three ids.
     */
    private fun showOptions(event: Event) {
        BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog).title(R.string.what_action_would_you_do)
            .sheet(
                R.id.select,
                IconUtils.getDarkButtonBottomMenuIcon(
                    this,
                    GoogleMaterial.Icon.gmd_check_circle as IIcon
                ).colorRes(R.color.md_green_500),
                getString(R.string.link_to_this_event)
            )
            .sheet(
                R.id.show,
                IconUtils.getDarkButtonBottomMenuIcon(this, GoogleMaterial.Icon.gmd_event as IIcon),
                getString(R.string.show_event)
            )
            .sheet(
                R.id.delete,
                IconUtils.getDarkButtonBottomMenuIcon(
                    this,
                    GoogleMaterial.Icon.gmd_remove_circle as IIcon
                ).colorRes(R.color.colorPrimary),
                getString(R.string.do_not_link_to_this_event)
            )
            .listener(DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    R.id.select -> {
                        link(event)
                    }
                    R.id.show -> {
                        startActivity(
                            Intent(this@SelectEventListActivity, EventActivity::class.java).putExtra(
                                "id", event.id
                            )
                        )
                    }
                    R.id.delete -> {
                        unlink(event)
                    }
                }
            })
            .show()
    }

    private fun link(event: Event) {
        // If linkedRide is null, its id is sent as null. The toast appears in the subscribeAsync
        // callback, once the post result is delivered.
        backend.eventRide.post(event.id, linkedRide?.id).subscribeAsync {
            Toast.makeText(
                this,
                getString(R.string.roadbook_linked_to_event) + " " + event.name,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun unlink(event: Event) {
        backend.eventRide.delete(event.id, linkedRide?.id).subscribeAsync {
            Toast.makeText(
                this,
                getString(R.string.roadbook_unlinked_to_event) + " " + event.name,
                Toast.LENGTH_LONG
            ).show()
        }
    }


    /**
     * Results are appended, never replaced, so loading the same page twice shows its events twice.
     */
    private fun getEvents(page: Int) {
        backend.event.list(page).prepareAsync().subscribeAsync {
            populateEvents(it)
        }
    }

    private fun refresh() {
        // The page count is reset before reloading so endless scrolling resumes from the page
        // after 0.
        scrollListener.resetPageCount()
        backend.event.list(0).prepareAsync().subscribeAsync {
            // An empty first page leaves the old rows in place. For example, with 10 events shown
            // and an empty reply, all 10 remain and the empty view is not shown.
            if (it.isNotEmpty()) {
                mEvents.clear()
                populateEvents(it)
            }
            swipeRefreshLayout?.setRefreshing(false)
        }
    }

    /**
     * The empty check runs after appending, so it reflects the whole list. For example, 0 new
     * events added to 5 existing rows still calls hideEmptyLayout.
     */
    private fun populateEvents(events: List<Event>) {
        mEvents.addAll(events)
        adapter.notifyDataSetChanged()
        if (mEvents.isEmpty()) {
            loadEmptyContent()
        } else {
            hideEmptyLayout()
        }
    }

    /**
     * Only the progress bar and the message change here; the visibility of emptyLayout itself is
     * left as it is.
     */
    private fun loadEmptyContent() {
        progressBar?.visibility = View.GONE
        emptyTextView?.visibility = View.VISIBLE
    }

    /**
     * This hides the whole empty container, message included, once there is at least one event.
     */
    private fun hideEmptyLayout() {
        emptyLayout?.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Callers must store the Ride under this key; without it, onCreate calls finish().
         */
        val LINKED_RIDE = "linkedRide"
    }
}
