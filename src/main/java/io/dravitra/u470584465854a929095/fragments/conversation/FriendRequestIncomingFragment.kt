/*
 * Lists incoming friend requests for the hosting FriendRequestActivity and lets the user act on
 * each one. Users arrive through the activity's friend-request observable and go into a shared
 * list that backs the adapter. Each adapter callback sends a backend request and removes the user
 * from that list. Whenever the list becomes empty, including after a load error, the progress bar
 * is hidden and the empty message is shown.
 */
package io.dravitra.u470584465854a929095.fragments.conversation

import android.annotation.SuppressLint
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
import io.dravitra.u470584465854a929095.adapters.FriendRequestIncomingAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.models.User

class FriendRequestIncomingFragment : Fragment() {

    /**
     * Lazy, so the cast to FriendRequestActivity runs only on first use after the fragment is
     * attached; any other host activity throws.
     */
    private val friendRequestActivity by lazy {
        activity as FriendRequestActivity
    }
    private val listView by bindOptionalView<ListView>(R.id.list_view)
    private val emptyLayout by bindOptionalView<LinearLayout>(android.R.id.empty)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)
    private val emptyTextView by bindOptionalView<TextView>(R.id.empty_content)
    private val bottomLinearLayout by bindOptionalView<LinearLayout>(R.id.bottom_linear_layout)
    private val users = arrayListOf<User>()
    /**
     * The first callback sends a delete for the user's id and the second sends a post. Each
     * removes the user from the list at once, without waiting for the server's answer.
     */
    private val adapter: FriendRequestIncomingAdapter by lazy {
        FriendRequestIncomingAdapter(friendRequestActivity, users,
                {
                    friendRequestActivity.backend.userFriend.delete(it.id).subscribeAsync()
                    users.remove(it)
                    showMessageIfNoUsers()
                },
                {
                    friendRequestActivity.backend.userFriend.post(it.id).subscribeAsync()
                    users.remove(it)
                    showMessageIfNoUsers()
                })
    }

    @SuppressLint("NewApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the shared app or its primary color is null, the default theme colors stay;
        // indeterminateTintList exists only from Lollipop, hence the version check.
        friendRequestActivity.sharedApp?.primaryColor?.toColor()?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar?.indeterminateTintList = ColorStateList.valueOf(this)
            }
            bottomLinearLayout?.setBackgroundColor(this)
        }
        listView?.adapter = adapter
        listView?.emptyView = emptyLayout
        // Incoming users are appended to the existing list, not replacing it; on error only the
        // empty-state check runs.
        friendRequestActivity.obsFriendRequests.subscribe({
            users += it.incoming
            adapter.notifyDataSetChanged()
            showMessageIfNoUsers()
        }, { showMessageIfNoUsers() })
    }

    /**
     * This only ever hides the spinner and shows the message; nothing here reverses that if users
     * arrive later.
     */
    private fun showMessageIfNoUsers() {
        if (users.isEmpty()) {
            progressBar?.visibility = View.GONE
            emptyTextView?.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friend_request_incoming, container, false)
    }
}
