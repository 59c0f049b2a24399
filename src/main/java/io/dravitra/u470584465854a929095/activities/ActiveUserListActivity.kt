/*
 * Shows a list of users, taken from a serialized array in the launching intent or, when none is
 * given, from the backend's active-user list. onCreate binds the optional views, applies the theme
 * and progress tint, sets the title and listeners, then calls init. init appends the loaded users
 * to mUsers and notifies the adapter. Swipe-to-refresh clears mUsers and runs init again, so both
 * the list and the count title are rebuilt. Intent extras keyed by the companion constants choose
 * the users, the title and whether the bottom button bar shows.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.UserAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils

import rx.Observable

class ActiveUserListActivity : BaseActivity() {

    companion object {
        /**
         * Callers must put USERS as an array of User, since it is cast to Array<User> when read.
         */
        val USERS = "users"
        val TITLE = "title"
        val SHOW_BOTTOM_BUTTONS = "showBottomButtons"
    }

    private val swipeRefreshLayout by bindOptionalView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    private val listView by bindOptionalView<ListView>(R.id.recycler_view)
    private val emptyLayout by bindOptionalView<LinearLayout>(android.R.id.empty)
    private val progressBar by bindOptionalView<ProgressBar>(R.id.progress_bar)
    private val emptyTextView by bindOptionalView<TextView>(R.id.empty_content)
    private val bottomLinearLayout by bindOptionalView<LinearLayout>(R.id.bottom_linear_layout)
    private val showActiveFriendsButton by bindOptionalView<Button>(R.id.show_active_friends_button)
    /**
     * Null when no USERS extra was passed, which makes init fetch from the backend; it is read
     * once, so every refresh reuses the same intent list.
     */
    private val users by lazy {
        (this.intent.getSerializableExtra(USERS) as Array<User>?)?.toMutableList()
    }

    /**
     * List handed to the adapter; it is changed in place and the adapter notified rather than
     * replaced, so the adapter keeps seeing the current data.
     */
    private val mUsers = mutableListOf<User>()
    private val adapter by lazy { UserAdapter(this, mUsers, false) }

    private val customTitle by lazy {
        this.intent.getStringExtra(TITLE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_active_user_list)
        loadIcons()
        sharedApp?.let { app ->
            app.changeTheme(this@ActiveUserListActivity)
            app.primaryColor?.let {
                val primaryColor = it.toColor()
                // indeterminateTintList needs API 21, so older devices keep the default progress
                // color.
                if (Build.VERSION.SDK_INT >= 21) {
                    progressBar?.let {
                        it.indeterminateTintList = ColorStateList.valueOf(primaryColor)
                    }
                }
            }
        }
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = customTitle ?: getString(R.string.my_connected_friends)

        listView?.adapter = adapter
        listView?.emptyView = emptyLayout

        if (this.intent.getBooleanExtra(SHOW_BOTTOM_BUTTONS, false)) {
            bottomLinearLayout?.visibility = View.VISIBLE
        }

        swipeRefreshLayout?.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryComplementaryOneWithoutOpacity,
            R.color.colorPrimaryComplementaryTwoWithoutOpacity
        )

        swipeRefreshLayout?.setOnRefreshListener {
            refresh()
            // The refreshing indicator is turned off right after the reload starts, not when the
            // async load finishes.
            swipeRefreshLayout?.isRefreshing = false
        }

        showActiveFriendsButton?.setOnClickListener {
            // Starts another instance of this same activity with no extras, so that instance loads
            // active users from the backend under the default title.
            startActivity(Intent(this@ActiveUserListActivity, javaClass));
        }

        init()
    }

    private fun refresh() {
        // Clearing first matters because init appends; without it a refresh would duplicate every
        // entry.
        mUsers.clear()
        adapter.notifyDataSetChanged()
        init()
    }

    private fun init() {
        // Without users passed in the intent, the active users are loaded from the backend
        (if (users == null) backend.userActive.list()
        else Observable.just(users))
                .subscribeAsync { users ->
                    mUsers.addAll(users!!)
                    // The count title is set only when no custom title was passed; for example, 3
                    // users give "3 " plus connected_friends, and exactly one user uses the
                    // singular string.
                    if (customTitle == null && mUsers.size == 1) {
                        mActionBar?.title = "1 " + getString(R.string.connected_friend)
                    } else if (customTitle == null) {
                        mActionBar?.title = "${mUsers.size} " + getString(R.string.connected_friends)
                    }
                    adapter.notifyDataSetChanged()
                    // On an empty result the progress bar is hidden and the empty-content text is
                    // shown in its place.
                    if (mUsers.size == 0) {
                        progressBar?.visibility = View.GONE
                        emptyTextView?.visibility = View.VISIBLE
                    }
                }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow acts like Back, returning to the previous screen rather than
                // opening a parent activity.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadIcons() {
        // A 24dp icon is set as the button's left compound drawable.
        showActiveFriendsButton?.setCompoundDrawables(IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_wifi_tethering, R.color.colorSeventh).sizeDp(24), null, null, null)
    }


}
