/*
 * Shows the current members of a conversation so the user can choose who to remove. It fetches the
 * conversation again by id, loads its members into both lists so that everyone starts out
 * selected, and refreshes the shared adapter. The submit handler is attached only once that fetch
 * completes, so tapping submit before then does nothing. On submit, the conversation keeps only
 * the members still selected, is saved, and the screen closes.
 */
package io.dravitra.u470584465854a929095.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.ListView

import io.dravitra.client.models.User
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.UserSelectionAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.models.Conversation

class ConversationKickPeopleActivity : BaseActivity() {

    companion object {
        const val CONVERSATION = "conversation"
    }

    private val listView: ListView? by bindOptionalView(R.id.list_view)
    val submitButton: ImageButton? by bindOptionalView(R.id.submit)
    private val cancelButton: ImageButton? by bindOptionalView(R.id.cancel)
    val members = ArrayList<User>()
    val selectedMembers = ArrayList<User>()
    val adapter: UserSelectionAdapter by lazy {
        UserSelectionAdapter(
            this, members, selectedMembers,
            session
        )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(
            savedInstanceState,
            R.layout.activity_conversation_kick_people
        )


        mActionBar?.setDisplayHomeAsUpEnabled(true)

        val conversation = intent.getSerializableExtra(CONVERSATION) as Conversation

        listView?.apply {
            setAdapter(this@ConversationKickPeopleActivity.adapter)
            setItemsCanFocus(false)
        }

        mActionBar?.title = getString(R.string.kick_conversation_member)
        mActionBar?.subtitle = conversation.name

        // A null id is sent as -1.
        session
            .conversation.get(conversation.id ?: -1L)
            .subscribeAsync { conv ->
                members.addAll(conv.members ?: emptyList())
                // Every member starts out selected, so the user removes people by unchecking them.
                selectedMembers.addAll(conv.members ?: emptyList())
                adapter.notifyDataSetChanged()
                // The handler captures the freshly fetched conv, not the intent's conversation, so
                // the save is based on the latest member list.
                submitButton?.setOnClickListener {
                    // members left unselected are removed from the conversation
                    conv.members = selectedMembers.toMutableSet()
                    // The save is not awaited, so finish runs right away.
                    conv.save()
                        .subscribeAsync()
                    finish()
                }
            }

        cancelButton?.setOnClickListener {
            finish()
        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow works like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
