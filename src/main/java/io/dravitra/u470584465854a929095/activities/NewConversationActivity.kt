/*
 * Lets the user pick friends and create a conversation with them. Friends are fetched page by
 * page, 20 per request, into the shared users list. The first page is requested from onCreate and
 * later pages when the endless scroll listener asks for more. The adapter reads users and is
 * handed selectedUsers, which the create button reads. Text in the filter box goes to the
 * adapter's filter and swaps the empty-state message. Create joins the selection with the
 * signed-in account from a cached observable, builds a Conversation named after their first names,
 * opens ConversationActivity on success and then finishes.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.res.ColorStateList
import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import io.dravitra.client.extensions.prepareAsync
import io.dravitra.client.extensions.subscribeAsync
import io.dravitra.client.models.Account
import io.dravitra.client.models.Conversation
import io.dravitra.client.models.User
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.UserSelectionAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener

import rx.Observable

class NewConversationActivity : BaseActivity() {

    /**
     * Views are typed nullable, and every use below goes through a safe call.
     */
    private val listView: ListView? by bindOptionalView(R.id.list_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val filterEditText: EditText? by bindOptionalView(R.id.filter)
    private val createButton: ImageButton? by bindOptionalView(R.id.create)
    private val cancelButton: ImageButton? by bindOptionalView(R.id.cancel)
    /**
     * Both lists are shared with the adapter: users grows as friend pages arrive, and
     * selectedUsers is the selection that the create button reads.
     */
    val users = ArrayList<User>()
    val selectedUsers = ArrayList<User>()
    /**
     * cache() makes the account request run once and replays its result, so the subscription in
     * onCreate and every later create click share one load.
     */
    private val obsAccount: Observable<Account> by lazy {
        prepareAsync(session.account.get())
                .cache()
    }

    private val adapter: UserSelectionAdapter by lazy {
        // The trailing block is passed to the adapter as a callback; it hides the spinner and
        // shows the empty text when no friend has been loaded.
        UserSelectionAdapter(this, users, selectedUsers, session) {
            progressBar?.visibility = View.GONE
            if (users.isEmpty()) {
                emptyTextView?.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_new_conversation)
        sharedApp?.changeTheme(this)
        val primaryColor = sharedApp?.primaryColor
        primaryColor?.apply {
            val buttonTextColor = toColor()
            // indeterminateTintList exists only from Lollipop on, so older devices keep the
            // default spinner colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar?.indeterminateTintList = ColorStateList.valueOf(buttonTextColor)
            }
        }
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.new_conversation)
        mActionBar?.subtitle = getString(R.string.select_people)
        // Subscribing here starts the account load early; the result is discarded and only a
        // failure is logged.
        obsAccount.subscribe({ }, { e -> Log.e(TAG, "could not load account", e) })
        listView?.apply {
            adapter = this@NewConversationActivity.adapter
            itemsCanFocus = false
            emptyView = emptyLayout
        }
        filterEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The spinner is shown before filtering, and the block given to the adapter hides
                // it again. The message set here is the one shown for an empty result: no_friends
                // for blank text, no_matching_user otherwise.
                progressBar?.visibility = View.VISIBLE
                if (charSequence.isBlank()) {
                    emptyTextView?.text = getString(R.string.no_friends)
                } else {
                    emptyTextView?.text = getString(R.string.no_matching_user)
                }
                adapter.filter.filter(charSequence.toString())
            }

            override fun afterTextChanged(editable: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })

        listView?.setOnScrollListener(object : EndlessScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // The listener's page number is reduced by one before the request, so a reported
                // page 2 fetches page 1 of 20 friends.
                getFriends(page - 1)
            }
        })

        createButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // With nothing selected, no conversation is created and a toast asks for at least
                // one user.
                if (selectedUsers.size > 0) {
                    obsAccount.subscribeAsync { account ->
                        val newConversationUserList = ArrayList<User>(selectedUsers.size + 1)
                        newConversationUserList.addAll(selectedUsers)
                        newConversationUserList.add(account)
                        val names = getNames(newConversationUserList)
                        // The logged count is selectedUsers.size, so it leaves out the signed-in
                        // account.
                        Log.i(TAG, String.format("create conversation with %d users (%s)", selectedUsers.size, names))
                        val dialog = ProgressDialog(this@NewConversationActivity)
                        with(dialog) {
                            isIndeterminate = true
                            setTitle(getString(R.string.conversation_creation))
                            setMessage(getString(R.string.conversation_creation_in_progress))
                            setProgressStyle(ProgressDialog.STYLE_SPINNER)
                            // The dialog cannot be cancelled, so it stays until the request
                            // succeeds or fails.
                            setCancelable(false)
                            show()
                        }
                        val conversation = Conversation.Builder()
                                .setName(names)
                                .addMembers(newConversationUserList.toSet())
                                .build()
                        prepareAsync(session.conversation.create(conversation)).subscribe({
                            val intent = Intent(this@NewConversationActivity, ConversationActivity::class.java)
                            // The new conversation's id goes under the "id" key; MESSAGE_TO_SEND
                            // is copied from the intent that opened this screen and is null when
                            // that intent carried none.
                            intent.putExtra("id", it.id)
                            intent.putExtra(MESSAGE_TO_SEND, getIntent().getStringExtra(MESSAGE_TO_SEND))
                            startActivity(intent)
                            // The dialog is cancelled; this screen then finishes so Back skips
                            // it.
                            dialog.cancel()
                            finish()
                        }, { e ->
                            Log.e(TAG, "conversation creation failed", e)
                            // On failure only the dialog closes, and the screen stays open with
                            // the selection unchanged.
                            dialog.cancel()
                        })
                    }
                } else {
                    Toast.makeText(this@NewConversationActivity, getString(R.string.select_at_least_one_user), Toast.LENGTH_SHORT).show()
                }
            }
        })

        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        // This loads the first page of friends; later pages come from the scroll listener.
        getFriends(0)
    }

    private fun getFriends(page: Int) {
        // Each emitted friend is appended to users and the adapter is refreshed, so the list grows
        // one item at a time.
        prepareAsync(session.friend.list(page, 20)).subscribe({ friend ->
            users.add(friend)
            adapter.notifyDataSetChanged()
        }, { e ->
            Log.e(TAG, "could not load friends", e)
        }, {
            // This runs when the page completes, including when it emitted no friend at all.
            if (users.isEmpty()) {
                progressBar?.visibility = View.GONE
                emptyTextView?.text = getString(R.string.no_friends)
                emptyTextView?.visibility = View.VISIBLE
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves like Back.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private const val TAG = "NewConversationActivity"
        const val MESSAGE_TO_SEND = "messageToSend"
        /**
         * This joins first names with ", " and no trailing separator: first names A, B and C give
         * "A, B, C", and a single user gives just that name.
         */
        fun getNames(users: List<User>): String {
            val builder = StringBuilder()
            users.indices
                    .forEach {
                        if (it + 1 >= users.size) {
                            builder.append(users[it].firstName)
                        } else {
                            builder.append(users[it].firstName + ", ")
                        }
                    }
            return builder.toString()
        }

        /**
         * This does the same joining as getNames, for the rest models' User type.
         */
        fun getNamesOld(users: List<io.dravitra.u470584465854a929095.rest.models.User>): String {
            val builder = StringBuilder()
            users.indices
                    .forEach {
                        if (it + 1 >= users.size) {
                            builder.append(users[it].firstName)
                        } else {
                            builder.append(users[it].firstName + ", ")
                        }
                    }
            return builder.toString()
        }
    }
}
