/*
 * Lists the account's conversations twenty per page. onResume loads page 0 afresh, the endless
 * scroll listener requests further pages, and each reply goes into conversations, the list the
 * adapter shows. A tap opens a conversation by its id and name, and the menu's create item opens
 * NewConversationActivity.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.listeners.EndlessScrollListener
import io.dravitra.u470584465854a929095.rest.models.Conversation

/**
 * The account's conversations: a tap opens one (ConversationActivity), the menu starts a new one.
 */
class ConversationListActivity : BaseActivity() {

    private val listView: ListView? by bindOptionalView(R.id.list_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val conversations = ArrayList<Conversation>()

    private val adapter by lazy {
        // Resource 0 is unused because getView inflates its own two-line rows. The adapter shares
        // conversations, so notifyDataSetChanged is enough after changing that list.
        object : ArrayAdapter<Conversation>(this, 0, conversations) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
                val conversation = conversations[position]
                view.findViewById<TextView>(android.R.id.text1).text = conversation.name
                // Null members count as 0; three members give 3 followed by the participants
                // string.
                view.findViewById<TextView>(android.R.id.text2).text =
                        String.format("%d %s", conversation.members?.size ?: 0, getString(R.string._participants))
                return view
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_conversation_list)
        sharedApp?.changeTheme(this)
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = getString(R.string.title_conversation)
        emptyTextView?.text = getString(R.string.no_results)
        listView?.adapter = adapter
        // The empty layout replaces the list while the adapter has no items.
        listView?.emptyView = emptyLayout
        listView?.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, ConversationActivity::class.java)
                    .putExtra(ConversationActivity.ID, conversations[position].id)
                    .putExtra(ConversationActivity.TITLE, conversations[position].name))
        }
        listView?.setOnScrollListener(object : EndlessScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // The listener's page is lowered by one, and a result of 0 would clear the list
                // just like onResume's load.
                getConversations(page - 1)
            }
        })
    }

    /**
     * Reloads on each return, so renamed and left conversations show as they are now.
     */
    override fun onResume() {
        super.onResume()
        getConversations(0)
    }

    private fun getConversations(page: Int) {
        // Page 0 replaces the list, and later pages append to it.
        backend.conversation.list(page, 20).subscribeAsync { data ->
            if (page == 0) conversations.clear()
            conversations.addAll(data)
            adapter.notifyDataSetChanged()
            // The progress bar is hidden after the first reply and stays hidden.
            progressBar?.visibility = View.GONE
            // The empty text shows only when the reply left the list empty.
            emptyTextView?.visibility = if (conversations.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Shown in the action bar when there is room; selecting it is handled in
        // onOptionsItemSelected.
        menu.add(Menu.NONE, R.id.create, Menu.NONE, R.string.new_conversation).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button acts like back. Handled items return true, and others go to the base
            // class.
            android.R.id.home -> onBackPressed()
            R.id.create -> startActivity(Intent(this, NewConversationActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
