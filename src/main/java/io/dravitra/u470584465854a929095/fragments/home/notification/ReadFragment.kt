/*
 * Shows the read notifications as a paged list inside NotificationActivity, taking the backend and
 * shared app settings from that activity. Once the view exists, it sets up the list, endless
 * scrolling and pull-to-refresh, then loads page 0. Each page is fetched through subscribeAsync
 * and appended to mNotifications, the list given to the adapter. After each page arrives, the
 * adapter is notified and the empty-state views are switched. refresh() starts over from page 0.
 */
package io.dravitra.u470584465854a929095.fragments.home.notification

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.NotificationActivity
import io.dravitra.u470584465854a929095.adapters.PreviewNotificationAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.listeners.EndlessRecyclerOnScrollListener
import io.dravitra.u470584465854a929095.rest.models.PreviewNotification

class ReadFragment : Fragment() {
    /**
     * Lazy, so the cast runs on first use; with no activity attached the cast of null throws.
     */
    private val notificationActivity: NotificationActivity by lazy {
        this.activity as NotificationActivity
    }
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    /**
     * Built with mNotifications, so every change to that list is followed by notifyDataSetChanged.
     */
    private val adapter by lazy {
        PreviewNotificationAdapter(
            this.notificationActivity,
            mNotifications,
            notificationActivity.backend,
            notificationActivity.sharedApp,
            null
        )
    }
    /**
     * One shared instance, so the recycler view and the endless-scroll listener track the same
     * layout manager.
     */
    private val layoutManager by lazy { LinearLayoutManager(notificationActivity) }
    private val mNotifications: ArrayList<PreviewNotification> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_notification_read, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tints the spinner only when a primary colour exists and converts; tint lists need
        // Lollipop or later.
        notificationActivity.sharedApp?.primaryColor?.toColor()?.let { mainColor ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                progressBar?.indeterminateTintList = ColorStateList.valueOf(mainColor)
            }
        }
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = layoutManager

        recyclerView?.adapter = adapter

        recyclerView?.setOnScrollListener(object : EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore(currentPage: Int) {
                getNotifications(currentPage)
            }

        })
        swipeRefreshLayout?.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryComplementaryOneWithoutOpacity,
            R.color.colorPrimaryComplementaryTwoWithoutOpacity
        )
        // The pull gesture only calls the activity's doRefresh(); the spinner is stopped when the
        // next load finishes.
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                notificationActivity.doRefresh()
            }

        })
        getNotifications(0)
    }

    /**
     * Returns to the loading state: the list is emptied, the progress bar and empty layout are
     * shown, and the empty message is hidden before page 0 is fetched.
     */
    fun refresh(){
        mNotifications.clear()
        adapter.notifyDataSetChanged()
        progressBar?.visibility = View.VISIBLE
        emptyTextView?.visibility = View.GONE
        emptyLayout?.visibility = View.VISIBLE
        getNotifications(0)
    }

    private fun getNotifications(page: Int) {
        // Without a backend nothing is fetched, and no view changes.
        if (notificationActivity.backend == null) {
            return
        }
        subscribeAsync(notificationActivity.backend!!.notificationRead.list(page), {
            result ->
            mNotifications.addAll(result)
            // The result may arrive after the fragment is detached, so the adapter and views are
            // touched only while it is added. Example: a list still empty after the load shows the
            // empty text; one item hides the whole empty layout.
            if (isAdded) {
                adapter.notifyDataSetChanged()
                if (mNotifications.size == 0) {
                    progressBar?.visibility = View.GONE
                    emptyTextView?.visibility = View.VISIBLE
                } else {
                    emptyLayout?.visibility = View.GONE
                }
            }
            // Runs even when the fragment is no longer added.
            swipeRefreshLayout?.isRefreshing = false
        })
    }
}
