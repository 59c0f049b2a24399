/*
 * Lists the signed-in account's friends in a ListView, loading a first page when the view is made
 * and more as the scroll listener asks. Each load reads the cached account to get its id, then
 * asks the friend list for that id and page. Results go into users, which the adapter shows and
 * which is sorted again after every page. When nothing has come back at all, the empty text
 * replaces the progress bar.
 */
package io.dravitra.u470584465854a929095.fragments.home.profile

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
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.adapters.UserAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.SortUtils

/**
 * Paged list of the account's friends, 100 per page.
 */
class FriendFragment : Fragment() {

    /**
     * Cast lazily on first use, after the fragment is attached; any other host activity makes the
     * cast throw.
     */
    private val homeProfileActivity: HomeProfileActivity by lazy { activity as HomeProfileActivity }

    private val listView: ListView? by bindOptionalView(R.id.list_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

    /**
     * The adapter shows this same list, so changes appear once notifyDataSetChanged runs.
     */
    private val users = ArrayList<User>()
    private val adapter: UserAdapter by lazy { UserAdapter(homeProfileActivity, users) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_friend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView?.adapter = adapter
        listView?.emptyView = emptyLayout
        listView?.setOnScrollListener(object : EndlessScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // The listener's pages start at 1 and the backend's at 0.
                getFriends(page - 1)
            }
        })
        getFriends(0)
    }

    private fun getFriends(page: Int) {
        homeProfileActivity.backend.accountGetFromCache.prepareAsync()
                .flatMap { user -> homeProfileActivity.backend.userFriend.list(user.id, page, 100).prepareAsync() }
                .subscribeAsync { list ->
                    if (page == 0) users.clear()
                    // Page 0 starts over, so a reload replaces the list; later pages are added and
                    // the whole list is then sorted, so new friends can land between old ones.
                    users.addAll(list)
                    SortUtils.sort(users)
                    // The list is updated even when detached; only the views wait until the
                    // fragment is added.
                    if (isAdded) {
                        adapter.notifyDataSetChanged()
                        if (users.isEmpty()) {
                            progressBar?.visibility = View.GONE
                            emptyTextView?.visibility = View.VISIBLE
                        }
                    }
                }
    }
}
