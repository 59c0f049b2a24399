/*
 * Shows a group's members in a list with sticky headers, loading them once from the backend and
 * then keeping them current from bus events. The fragment owns one member list, which the adapter
 * reads directly. Each change, from the initial load or from a subscribe or unsubscribe event,
 * edits that list, sorts it by status and then calls refreshMembers. The view starts in a loading
 * state, and refreshMembers switches it to either the list or an empty message.
 */
package io.dravitra.u470584465854a929095.fragments.group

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

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.adapters.GroupMemberAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.models.Subscribe
import io.dravitra.u470584465854a929095.models.SubscribeListener
import io.dravitra.u470584465854a929095.models.Unsubscribe
import io.dravitra.u470584465854a929095.models.UnsubscribeListener
import io.dravitra.u470584465854a929095.rest.models.GroupMember
import io.dravitra.u470584465854a929095.rest.models.GroupStatus
import io.dravitra.u470584465854a929095.utils.BusUtils

class MemberFragment : Fragment() {

    /**
     * Cast on first use, so it fails then if the host activity is not a GroupActivity.
     */
    private val groupActivity: GroupActivity by lazy {
        activity as GroupActivity
    }

    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

    /**
     * Passed by reference to the adapter, so each change must be followed by refreshMembers to
     * reach the screen.
     */
    internal val mMembers: ArrayList<GroupMember> = ArrayList()

    private val adapter: GroupMemberAdapter by lazy { GroupMemberAdapter(groupActivity, mMembers) }
    private val layoutManager: LinearLayoutManager by lazy { LinearLayoutManager(context) }

    /**
     * Upserts the incoming member by user idStr. If both ids are null they still compare equal, so
     * a member with no user replaces the first other member with no user.
     */
    private val onSubscribeMemberListener: SubscribeListener<Subscribe<GroupMember>, GroupMember> by lazy {
        SubscribeListener<Subscribe<GroupMember>, GroupMember> {
            // replace any existing entry for the same user
            val old = mMembers.firstOrNull { existing -> existing.user?.idStr == it.user?.idStr }
            old?.let { mMembers.remove(it) }

            mMembers.add(it)

            // sortBy is stable, so members with equal status keep their arrival order.
            if (mMembers.size > 1) {
                mMembers.sortBy { it.status }
            }

            refreshMembers()
        }
    }

    /**
     * Does the same as the subscribe path: the member stays in the list with its new status and is
     * not dropped.
     */
    private val onUnsubscribeMemberListener: UnsubscribeListener<Unsubscribe<GroupMember>, GroupMember> by lazy {
        UnsubscribeListener<Unsubscribe<GroupMember>, GroupMember> {
            val old = mMembers.firstOrNull { existing -> existing.user?.idStr == it.user?.idStr }
            old?.let { mMembers.remove(it) }
            mMembers.add(it)

            if (mMembers.size > 1) {
                mMembers.sortBy { it.status }
            }

            refreshMembers()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears the list because the fragment instance can outlive its view, and the load below
        // would otherwise append a second copy.
        mMembers.clear()

        val decoration = StickyRecyclerHeadersDecoration(adapter)

        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(decoration)
        recyclerView?.adapter = adapter

        // The result is appended, not merged by id. Only MEMBER and WAITING_FOR_APPROVAL entries
        // are kept, so a list of 5 with 2 of other statuses adds 3.
        groupActivity.backend.groupMember
                .list(groupActivity.groupId)
                .subscribeAsync {
                    mMembers += it.filter {
                        it.status == GroupStatus.MEMBER || it.status == GroupStatus.WAITING_FOR_APPROVAL
                    }

                    if (mMembers.size > 1) {
                        mMembers.sortBy { it.status }
                    }

                    refreshMembers()
                }

        // Paired with the unregister calls in onDestroyView, so events reach the list only while a
        // view exists.
        BusUtils.getInstance().register(onSubscribeMemberListener)
        BusUtils.getInstance().register(onUnsubscribeMemberListener)

        // Runs after the request starts and shows the spinner until refreshMembers replaces it.
        showProgress()
    }

    internal fun refreshMembers() {
        // The adapter is notified only while the fragment is attached, but the empty state below
        // is updated either way.
        if (isAdded) {
            adapter.notifyDataSetChanged()
        }

        if (mMembers.isEmpty()) {
            loadEmptyContent()
        } else {
            hideEmptyLayout()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        BusUtils.getInstance().unregister(onSubscribeMemberListener)
        BusUtils.getInstance().unregister(onUnsubscribeMemberListener)
    }

    private fun showProgress() {
        progressBar?.visibility = View.VISIBLE
        emptyLayout?.visibility = View.VISIBLE
        emptyTextView?.visibility = View.GONE
    }

    /**
     * Leaves emptyLayout visible as showProgress set it, swapping the spinner for the message.
     */
    private fun loadEmptyContent() {
        progressBar?.visibility = View.GONE
        emptyTextView?.visibility = View.VISIBLE
    }

    private fun hideEmptyLayout() {
        emptyLayout?.visibility = View.GONE
    }
}
