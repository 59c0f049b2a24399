/*
 * Shows paged user search results for a single search suggestion in a list, fetching them through
 * the hosting SearchActivity. Once the view exists, the list gets its adapter, empty view and an
 * endless scroll listener, and page 0 is requested. Each later scroll load asks for another page
 * of 10 users and appends it to mUsers, the same list the adapter reads. Each page's outcome is
 * also reported to an optional callback.
 */
package io.dravitra.u470584465854a929095.fragments.search

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.mikepenz.fontawesome_typeface_library.FontAwesome

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.SearchActivity
import io.dravitra.u470584465854a929095.activities.SearchActivity.QuerySuggestion
import io.dravitra.u470584465854a929095.adapters.UserSearchAddAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.MyListView

class UserFragment(private val searchSuggestion: SearchSuggestion = QuerySuggestion(""),
                   private val onResultCallback: ((hasResult: Boolean) -> Unit)? = null) : Fragment() {

  private val searchActivity: SearchActivity by lazy {
    // The cast runs on first use and throws if the host activity is not a SearchActivity.
    activity as SearchActivity
  }

  private val listView: MyListView? by bindOptionalView(R.id.recycler_view)
  private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
  private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
  private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)

  private val mUsers = ArrayList<User>()
  private val adapter: UserSearchAddAdapter by lazy {
    // The adapter is handed mUsers itself, so appending to that list and notifying is enough to
    // refresh it.
    UserSearchAddAdapter(searchActivity, mUsers, searchActivity.backend, searchSuggestion.body)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_search_user, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    loadIcons()

    listView?.setAdapter(adapter)
    listView?.setEmptyView(emptyLayout)

    listView?.setOnScrollListener(object : EndlessScrollListener() {
      override fun onLoadMore(page: Int, totalItemsCount: Int) {
        // Shifts the listener's page number down by one, so onLoadMore(2) requests page 1.
        getUsers(page - 1)
      }
    })
    getUsers(0)
  }

  private fun getUsers(page: Int) {
    searchActivity.getUserSearchObservable(searchSuggestion, page, 10, true).subscribeAsync(
        { users: List<User> ->
          onResultCallback?.invoke(users.isNotEmpty())
          populateUsers(users)
        })
  }

  private fun loadIcons() {
    emptyTextView?.setCompoundDrawablesWithIntrinsicBounds(null,
        IconUtils.getIcon(context, FontAwesome.Icon.faw_frown, R.color.colorFifth).sizeDp(42), null, null)
  }

  private fun populateUsers(users: List<User>) {
    mUsers.addAll(users)
    // Skips the refresh when the fragment is not attached, although the list has already grown.
    if (isAdded) {
      adapter.notifyDataSetChanged()
    }
    // The empty message appears only when no page so far has returned a user.
    if (mUsers.isEmpty()) {
      progressBar?.visibility = View.GONE
      emptyTextView?.visibility = View.VISIBLE
    }
  }
}
