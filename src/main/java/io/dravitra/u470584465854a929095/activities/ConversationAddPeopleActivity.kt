/*
 * Lets the user pick friends to add to the conversation passed in the intent. Friends are loaded
 * twenty per page into members, with more pages fetched as the list scrolls. The adapter shares
 * the members and selectedMembers lists, and text typed in the filter box narrows what it shows.
 * On submit, the selected users are turned into conversation member models and appended to the
 * conversation, an update is sent, and the screen closes without waiting for the result.
 */
package io.dravitra.u470584465854a929095.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView

import io.dravitra.client.models.User
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.UserSelectionAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener
import io.dravitra.u470584465854a929095.rest.models.Conversation
import io.dravitra.u470584465854a929095.rest.models.Photo

class ConversationAddPeopleActivity : BaseActivity() {

    companion object {
        const val CONVERSATION = "conversation"
    }

    private val listView: ListView? by bindOptionalView(R.id.list_view)
    private val filterEditText: EditText? by bindOptionalView(R.id.filter)
    private val submitButton: ImageButton? by bindOptionalView(R.id.submit)
    private val cancelButton: ImageButton? by bindOptionalView(R.id.cancel)
    private val members = ArrayList<User>()
    private val selectedMembers = ArrayList<User>()
    /**
     * The adapter holds these same two lists rather than copies, so code that adds to members must
     * call notifyDataSetChanged afterwards.
     */
    private val adapter: UserSelectionAdapter by lazy {
        UserSelectionAdapter(
            this, members, selectedMembers,
            session
        )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_conversation_add_people)

        sharedApp?.changeTheme(this)

        mActionBar?.setDisplayHomeAsUpEnabled(true)

        // The extra is required: if it is missing, this cast to a non-null type throws and the
        // activity fails to start.
        val conversation = intent.getSerializableExtra(CONVERSATION) as Conversation

        listView?.apply {
            setAdapter(this@ConversationAddPeopleActivity.adapter)
            setItemsCanFocus(false)
            setOnScrollListener(object : EndlessScrollListener() {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    // getFriends uses zero-based pages, as the first getFriends(0) call shows, so
                    // the listener's page number is shifted down by one to match.
                    getFriends(
                        page - 1
                    )
                }
            })
        }

        filterEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The adapter's Filter runs again on every keystroke with the full current text.
                adapter.filter.filter(charSequence.toString())
            }
        })

        mActionBar?.title = getString(R.string.add_a_friend)
        mActionBar?.subtitle = conversation.name

        submitButton?.setOnClickListener {
            // A null member list counts as empty, so with 3 existing members and 2 selected, 5
            // members are sent.
            conversation.members = conversation.members.orEmpty() + selectedMembers.map { selected ->
                io.dravitra.u470584465854a929095.rest.models.User().apply {
                    id = selected.id
                    displayedName = selected.displayedName
                    displayedPhoto = selected.displayedPhoto?.let { Photo().apply { mediumURL = it.mediumURL; highURL = it.highURL } }
                }
            }
            // The update is not awaited, so the activity finishes right away and any failure is
            // not shown here.
            backend.conversation.update(conversation.id, conversation)
                .subscribeAsync()
            finish()
        }

        cancelButton?.setOnClickListener {
            finish()
        }

        getFriends(0)
    }

    /**
     * Each user emitted by the request is added to the list one at a time, and the adapter
     * refreshes after each one.
     */
    private fun getFriends(page: Int) {
        session
            .friend.list(page, 20)
            .subscribeAsync {
                members.add(it)
                adapter.notifyDataSetChanged()
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Treats the action bar's up arrow the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
