/*
 * Shows an event's members in a list with sticky headers: the full list is loaded once from the
 * backend, then kept current from bus events. The initial load and both bus listeners edit the
 * same mMembers list, sort it by status and call refreshMembers, which redraws the adapter and
 * switches between the list, the progress spinner and the empty message. The listeners are
 * registered in onViewCreated and unregistered in onDestroyView, so their registration follows the
 * view's lifecycle.
 */
package io.dravitra.u470584465854a929095.fragments.event

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.adapters.EventMemberAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.models.Subscribe
import io.dravitra.u470584465854a929095.models.SubscribeListener
import io.dravitra.u470584465854a929095.models.Unsubscribe
import io.dravitra.u470584465854a929095.models.UnsubscribeListener
import io.dravitra.u470584465854a929095.rest.models.EventMember
import io.dravitra.u470584465854a929095.utils.BusUtils

/**
 * This fragment shows the members of an event.
 */
class MemberFragment : Fragment() {

    /**
     * Resolved on first use, so the host must be an EventActivity by then or the cast throws.
     */
    private val eventActivity by lazy { activity as EventActivity }

    /**
     * Each bound view may be null, so every access below goes through a safe call.
     */
    private val recyclerView by bindOptionalView<RecyclerView>(R.id.recycler_view)
    private val emptyLayout by bindOptionalView<LinearLayout>(android.R.id.empty)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)
    private val emptyTextView by bindOptionalView<TextView>(R.id.empty_content)

    /**
     * The one list that the adapter, the initial load and both listeners share; it is only changed
     * in place.
     */
    private val mMembers = ArrayList<EventMember>()

    private val adapter by lazy { EventMemberAdapter(eventActivity, mMembers) }
    private val layoutManager by lazy { LinearLayoutManager(context) }

    private val onSubscribeMemberListener by lazy {
        // Merges by user id: an entry whose user.idStr matches the incoming member is removed
        // before the new one is added, so each user appears once. Two null ids also count as a
        // match. For example, if a member's status changes, the old entry is replaced and the sort
        // moves the new one to its status group.
        SubscribeListener<Subscribe<EventMember>, EventMember>(cls = { member ->
            mMembers.firstOrNull { it.user?.idStr == member.user?.idStr }
                    ?.let { mMembers.remove(it) }
            mMembers.add(member)
            if (mMembers.size > 1)
                mMembers.sortBy { it.status }
            refreshMembers()
        })
    }

    private val onUnsubscribeMemberListener by lazy {
        // Handled the same way as a subscribe: the entry is replaced, not dropped, so the member
        // stays listed with its new status.
        UnsubscribeListener<Unsubscribe<EventMember>, EventMember>(cls = { member ->
            mMembers.firstOrNull { it.user?.idStr == member.user?.idStr }
                    ?.let { mMembers.remove(it) }
            mMembers.add(member)
            if (mMembers.size > 1)
                mMembers.sortBy { it.status }
            refreshMembers()
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decoration = StickyRecyclerHeadersDecoration(adapter)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(decoration)
        recyclerView?.adapter = adapter

        // The result replaces the whole list, overwriting any entries that bus events added
        // earlier.
        eventActivity.backend.eventMember.list(eventActivity.eventId)
                .subscribeAsync {
                    mMembers.clear()
                    mMembers.addAll(it)
                    if (mMembers.size > 1)
                        mMembers.sortBy { it.status }
                    refreshMembers()
                }

        // Registered after the initial list request, so a bus event that arrives first is merged
        // by user id and the later list result then replaces the whole list.
        BusUtils.getInstance().register<Subscribe<EventMember>, EventMember>(onSubscribeMemberListener)
        BusUtils.getInstance().register<Unsubscribe<EventMember>, EventMember>(onUnsubscribeMemberListener)
        // The view starts in the loading state until refreshMembers switches it.
        showProgress()
    }

    private fun refreshMembers() {
        // The adapter is only notified while the fragment is attached, but the empty-state views
        // are still updated through their safe calls.
        if (isAdded)
            adapter.notifyDataSetChanged()
        if (mMembers.isEmpty())
            loadEmptyContent()
        else hideEmptyLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        BusUtils.getInstance().unregister<Subscribe<EventMember>, EventMember>(onSubscribeMemberListener)
        BusUtils.getInstance().unregister<Unsubscribe<EventMember>, EventMember>(onUnsubscribeMemberListener)
    }


    /**
     * Loading shows the empty layout with the spinner and hides its text.
     */
    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
        emptyLayout?.visibility = View.VISIBLE
        emptyTextView?.visibility = View.GONE
    }

    /**
     * Leaves the empty layout's own visibility as it is and swaps the spinner for the empty
     * message inside it.
     */
    private fun loadEmptyContent() {
        progressBar?.visibility = View.GONE
        emptyTextView?.visibility = View.VISIBLE
    }

    private fun hideEmptyLayout() {
        emptyLayout?.visibility = View.GONE
    }
}
