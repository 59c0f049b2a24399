/*
 * Shows the users the current user has sent friend requests to, with a per-row callback that
 * deletes a request. After the view is created, it tints the spinner and bottom bar with the app's
 * primary color, attaches the adapter and subscribes to the activity's friend-request stream. The
 * adapter and that subscription share the users list. showMessageIfNoUsers replaces the spinner
 * with the empty text whenever the list is empty.
 */
package io.dravitra.u470584465854a929095.fragments.conversation

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.FriendRequestActivity
import io.dravitra.u470584465854a929095.adapters.FriendRequestOutgoingAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.models.FriendRequest
import io.dravitra.u470584465854a929095.rest.models.User

import rx.functions.Action1

class FriendRequestOutgoingFragment : Fragment() {

    internal val friendRequestActivity: FriendRequestActivity by lazy { activity as FriendRequestActivity }
    private val listView: ListView? by bindOptionalView(R.id.list_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val bottomLinearLayout: LinearLayout? by bindOptionalView(R.id.bottom_linear_layout)

    internal val users = ArrayList<User>()
    /**
     * The callback starts the delete call without waiting for its result, then drops the user from
     * the shared list at once.
     */
    private val adapter: FriendRequestOutgoingAdapter by lazy { FriendRequestOutgoingAdapter(friendRequestActivity, users, { u ->
        friendRequestActivity.backend.userFriend.delete(u.id).subscribeAsync()
        users.remove(u)
        showMessageIfNoUsers()
    })}


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friend_request_outgoing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        friendRequestActivity.sharedApp?.primaryColor?.toColor()?.let { color ->
            if(Build.VERSION.SDK_INT>20){
                progressBar?.indeterminateTintList = ColorStateList.valueOf(color)
            }
            bottomLinearLayout?.setBackgroundColor(color)
        }
        listView?.adapter = adapter
        // The ListView shows this layout by itself whenever the adapter reports no rows.
        listView?.emptyView = emptyLayout
        // The error handler also calls showMessageIfNoUsers, so a failed load still stops the
        // spinner.
        friendRequestActivity.obsFriendRequests.subscribe(object :  Action1<FriendRequest> {
            override fun call(friendRequest: io.dravitra.u470584465854a929095.rest.models.FriendRequest) {
                // Each emission appends to what is already there, so users emitted twice appear
                // twice.
                users.addAll(friendRequest.outgoing)
                adapter.notifyDataSetChanged()
                showMessageIfNoUsers()
            }
        }, { showMessageIfNoUsers() })
    }

    /**
     * This does nothing when users exist, because the list then covers the view.
     */
    internal fun showMessageIfNoUsers(){
        if(users.isEmpty()){
            progressBar?.visibility = View.GONE
            emptyTextView?.visibility = View.VISIBLE
        }
    }
}
