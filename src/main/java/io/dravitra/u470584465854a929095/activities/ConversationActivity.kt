/*
 * Shows one conversation's messages and lets the user send text with mentions or a photo, rename,
 * leave, or manage the conversation's members. The conversation id comes from the launching intent
 * and keys every backend call; the conversation itself is fetched once and shared through a cached
 * observable. Messages live in one LinkedList that the adapter reads, and it is filled from four
 * paths: full refresh of the newest page, older pages on scroll, local broadcasts of incoming
 * messages, and replies to sends or uploads. The adapter is built only once the current account is
 * known, so UI updates before that touch the list alone. The static visibility flag and
 * conversation id are set in onResume, and only the flag is cleared in onPause.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.linkedin.android.spyglass.mentions.MentionSpanConfig
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.ConversationMessageAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.SimpleTextEditCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.SimpleTextEditDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.UserDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.listeners.ReverseEndlessScrollListener
import io.dravitra.u470584465854a929095.models.Mention
import io.dravitra.u470584465854a929095.rest.models.Conversation
import io.dravitra.u470584465854a929095.rest.models.ConversationMessage
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.ImageUploadUtils
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils
import io.dravitra.u470584465854a929095.views.MyMentionsEditText

import java.io.Serializable
import java.util.LinkedList

import okhttp3.MediaType
import okhttp3.RequestBody

import rx.Observable

/**
 * Every view is bound as optional, so most UI calls are null-safe and are skipped if the layout
 * lacks that view.
 */
class ConversationActivity : BaseActivity() {
    /**
     * Null until the cached account arrives in onCreate; refreshLatestMessages uses this null to
     * skip UI updates while still filling the list.
     */
    internal var adapter: ConversationMessageAdapter? = null
    private var conversation: Conversation? = null
    /**
     * Read once from the launching intent. It is null when the intent has no extras, and
     * Bundle.getLong gives 0 when extras exist but lack the key.
     */
    private val conversationId: Long? by lazy {
        intent.extras?.getLong(ConversationActivity.ID)
    }
    /**
     * cache() replays one result to every subscriber, so onCreate and onCreateOptionsMenu share a
     * single request instead of each fetching the conversation.
     */
    private val obsConversation: Observable<Conversation> by lazy {
        backend.conversation.get(conversationId).prepareAsync().cache()
    }

    private val messageEditText: MyMentionsEditText? by bindOptionalView(R.id.message)
    private val mentionsRecyclerView: RecyclerView? by bindOptionalView(R.id.mentions_recycler_view)
    private val sendButton: ImageButton? by bindOptionalView(R.id.send)
    private val sendPhotoButton: ImageButton? by bindOptionalView(R.id.send_photo)
    private val listView: ListView? by bindOptionalView(R.id.list_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    private val emptyTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val bottomLinearLayout: LinearLayout? by bindOptionalView(R.id.bottom_linear_layout)

    /**
     * Handed to the mentions edit text as its set of users to mention; LinkedHashSet keeps
     * insertion order and drops duplicates.
     */
    private val mMentions = LinkedHashSet<Mention>()
    /**
     * Oldest message first, newest last, which is why every "scroll to newest" call selects count
     * - 1.
     */
    internal val messages = LinkedList<ConversationMessage>()
    /**
     * Counts sends that have come back from the server; refreshLatestMessages compares it before
     * and after its request to detect a send in between.
     */
    private var sent = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_conversation)

        sharedApp?.changeTheme(this)
        val primaryColor = sharedApp?.primaryColor
        if (primaryColor != null) {
            val color = primaryColor.toColor()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar?.indeterminateTintList = ColorStateList.valueOf(color)
            }
            bottomLinearLayout?.setBackgroundColor(color)
        }
        // Shows the title passed in the intent, or a loading text, until the fetched conversation
        // replaces it below.
        mActionBar?.title = intent.extras?.getString(ConversationActivity.TITLE, getString(R.string.loading))
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        loadIcons()
        mActionBar?.setDisplayHomeAsUpEnabled(true)

        obsConversation.subscribe { conversation1 ->
            conversation = conversation1
            mActionBar?.title = conversation?.name
            mActionBar?.subtitle = String.format("%d %s", conversation?.members?.size, getString(R.string._participants))

            // The pre-filled message is sent only on first creation; after recreation
            // savedInstanceState is non-null, so the same text is not posted twice.
            if (savedInstanceState == null) intent.extras?.getString(ConversationActivity.MESSAGE_TO_SEND)?.let {
                if (it.isNotEmpty()) {
                    messageEditText?.setText(it)
                    sendMessage()
                }
            }
        }

        messageEditText?.usersToMention = mMentions
        val mentionSpanConfig = MentionSpanConfig.Builder()
                .setMentionTextColor(resources.getColor(R.color.md_yellow_100))
                .setSelectedMentionTextColor(resources.getColor(R.color.md_yellow_100))
                .setSelectedMentionTextBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                .build()
        messageEditText?.setMentionSpanConfig(mentionSpanConfig)
        messageEditText?.recyclerView = mentionsRecyclerView

        // Enter on key down sends, but returning false leaves the event unconsumed, so the edit
        // text still gets it.
        messageEditText?.setOnKeyListener { _, i, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                sendMessage()
            }
            false
        }

        sendButton?.setOnClickListener { sendMessage() }
        sendPhotoButton?.setOnClickListener { selectPhoto() }

        // Waits for the cached account because the adapter needs the current user; the scroll
        // listener and first refresh are set up only after that.
        backend.accountGetFromCache.subscribeAsync { me ->
            adapter = ConversationMessageAdapter(this, messages, me)
            listView?.adapter = adapter
            listView?.emptyView = emptyLayout
            listView?.setOnScrollListener(object : ReverseEndlessScrollListener() {

                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    // Turns the listener's page number into the backend page index, e.g. page 2
                    // asks for index 1.
                    getConversationMessages(page - 1)
                }
            })

            refreshLatestMessages()
        }
    }

    private fun loadIcons() {
        sendButton?.setImageDrawable(
                IconUtils.getButtonIcon(this, GoogleMaterial.Icon.gmd_send)
                        .colorRes(R.color.colorSeventh))
        sendPhotoButton?.setImageDrawable(
                IconUtils.getButtonIcon(this, GoogleMaterial.Icon.gmd_photo_camera)
                        .colorRes(R.color.colorSeventh))
    }


    /**
     * Receives messages broadcast locally under "conversationReceiver" while this screen is
     * resumed, and keeps only those whose conversation id matches this screen's.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val conversation = intent.getSerializableExtra("conversation") as Conversation
            if (conversation.id == conversationId) {
                messages.addLast(intent.getSerializableExtra("conversationMessage") as ConversationMessage)
                adapter?.notifyDataSetChanged()
                // Scrolls to the newest row; with no adapter the fallback count of 1 gives
                // position 0.
                listView?.setSelection((adapter?.count ?: 1) - 1)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // The visibility flag is static and shared by every instance. It only shows whether some
        // ConversationActivity is between onResume and onPause, and it is cleared before
        // super.onPause; the id beside it tells which conversation that screen shows.
        ConversationActivity.setActivityVisible(true)
        visibleConversationId = conversationId
        refreshLatestMessages()
        // Registered here and unregistered in onPause, so broadcasts reach the list only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver, IntentFilter("conversationReceiver"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        ConversationActivity.setActivityVisible(false)
        super.onPause()
    }

    private fun sendMessage() {
        // trim with it <= ' ' strips spaces and control characters, so text of only whitespace
        // counts as empty and shows an error instead of posting.
        if (messageEditText!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            messageEditText?.error = getString(R.string.you_cant_send_empty_message)
        } else {
            val text = messageEditText?.text.toString().trim { it <= ' ' }
            val cMessage = ConversationMessage(text)
            cMessage.tagEntities = messageEditText?.tagEntities

            // The request is posted with the trimmed text and the mention tags taken from the edit
            // text at this moment.
            val obsMessage = backend.conversationMessage.post(conversationId, cMessage)
            obsMessage.subscribeAsync {conversationMessage ->
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.GONE
                sent++
                if (messages.none { it.id == conversationMessage.id }) messages.addLast(conversationMessage)
                adapter?.notifyDataSetChanged()
                listView?.setSelection((adapter?.count ?: 1) - 1)
            }
            // The box is cleared at once, without waiting for the server to answer.
            messageEditText?.text?.clear()
            // Setting another input type and then restoring the saved one makes the view reapply
            // its input type after the clear.
            val inputType = messageEditText?.inputType
            messageEditText?.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            messageEditText?.inputType = inputType!!
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each menu id handled here returns true; anything else goes to the base class.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.add_a_friend -> {
                goToAddConversationActivity()
                true
            }
            R.id.kick_someone -> {
                goToKickConversationActivity()
                true
            }
            R.id.change_conversation_name -> {
                changeConversationName()
                true
            }
            R.id.show_participants -> {
                showParticipants()
                true
            }
            R.id.quit_conversation -> {
                quitConversation()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.conversation, menu)
        val menuItemNameChange = menu.findItem(R.id.change_conversation_name)
        val menuItemKick = menu.findItem(R.id.kick_someone)
        // Renaming and kicking are shown only when the conversation owner's idStr equals the
        // current account's; this code only ever makes those items visible, never hides them.
        obsConversation.subscribe { conversation1 ->
            backend.accountGetFromCache.subscribe { user ->
                if (conversation1.owner?.idStr == user.idStr) {
                    menuItemNameChange.isVisible = true
                    menuItemKick.isVisible = true
                }
            }
        }
        return true
    }

    private fun showParticipants() {
        // Does nothing until the conversation has loaded and has a members list.
        conversation?.members?.let {
            val title = getString(R.string.the_participants)
            UserDialogFragment.newInstance(title, it as ArrayList<User>).show(supportFragmentManager, "dialog")
        }
    }

    private fun goToAddConversationActivity() {

        val intent = Intent(this, ConversationAddPeopleActivity::class.java)
        // Passes the conversation as loaded so far, which is null if the fetch has not finished.
        intent.putExtra("conversation", conversation as Serializable?)
        startActivity(intent)
    }

    private fun goToKickConversationActivity() {
        val intent = Intent(this, ConversationKickPeopleActivity::class.java)
        intent.putExtra("conversation", conversation as Serializable?)
        startActivity(intent)
    }

    private fun changeConversationName() {
        val title = getString(R.string.change_conversation_name)
        // The dialog starts with the current name; on edit the title and local conversation change
        // first, then the update is sent with no handling of its result.
        SimpleTextEditDialogFragment.newInstance(title, conversation?.name, object : SimpleTextEditCallback {
            override fun onTextEdit(text: String?) {
                mActionBar?.title = text
                conversation?.name = text
                conversation?.let { it.update(backend)?.subscribe() }
            }
        }).show(supportFragmentManager, "dialog")
    }

    private fun quitConversation() {
        QuestionDialogFragment.newInstance(
                getString(R.string.quit_conversation),
                getString(R.string.do_you_really_want_to_quit_this_conversation),
                object : QuestionCallback {
                    // Confirming starts the delete, closes the dialog and finishes the screen
                    // without waiting for the delete.
                    override fun onSubmit(dialogFragment: DialogFragment) {
                        conversation?.delete(backend)
                        dialogFragment.dismiss()
                        this@ConversationActivity.finish()
                    }

                    override fun onDismiss(dialogFragment: DialogFragment) {
                        dialogFragment.dismiss()
                    }
                }
        ).show(supportFragmentManager, "dialog")
    }

    /**
     * A getter, so each access builds a new request for page 0 with 20 messages rather than
     * reusing a stored one.
     */
    private val conversationMessageObservable: Observable<List<ConversationMessage>> get() {
        val observableECM = backend.conversationMessageConsume.list(conversationId, 0, 20)
        return observableECM.prepareAsync()
    }

    /**
     * Replaces the list with the newest page. Called from onResume before the adapter may exist,
     * and again once it is built.
     */
    internal fun refreshLatestMessages() {
        // If the server returns a, b, c, addFirst gives c, b, a, so the list order is the reverse
        // of the response.
        val sentBefore = sent
        conversationMessageObservable.subscribe { data ->
            // A page asked for before a send ended may lack the sent message: ask again.
            if (sent != sentBefore) {
                refreshLatestMessages()
                return@subscribe
            }
            // Clearing and refilling discards anything added by broadcasts or older pages; those
            // older pages are asked for again only as the user scrolls up.
            messages.clear()
            data?.forEach { cm ->
                messages.addFirst(cm)
            }
            // Without an adapter the list is still filled, so the adapter built later sees these
            // messages.
            if (adapter == null) {
                return@subscribe
            }
            adapter?.notifyDataSetChanged()
            listView?.setSelection((adapter?.count ?: 1) - 1)
            // A null or empty page hides the spinner and shows the empty text.
            if (data?.isEmpty() ?: true) {
                progressBar?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Loads an older page and prepends it, reversing its order the same way refreshLatestMessages
     * does.
     */
    internal fun getConversationMessages(index: Int) {
        val observableECM = backend.conversationMessageConsume.list(conversationId, index, 20)
        observableECM.prepareAsync().subscribe { data ->
            data.forEach { cm ->
                messages.addFirst(cm)
            }
            adapter?.notifyDataSetChanged()
            // Only the first pages, index 0 or 1, jump to the newest row; deeper pages keep the
            // user's scroll place.
            if (index <= 1) {
                listView?.setSelection((adapter?.count ?: 0) - 1)
            }
        }
    }

    private fun selectPhoto() {
        try {
            // The chosen image URI is kept in selectedImageUri so onActivityResult can pass it
            // back; any exception while starting the picker is printed and dropped.
            PhotoEditUtils.requestImageIntent(this) { imageUri -> selectedImageUri = imageUri }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With the result image, opens an upload dialog pre-filled with the box's text as caption
        // and its mention tags.
        PhotoEditUtils.onImageActivityResult(this, requestCode, resultCode, data, selectedImageUri) { resultUri: Uri? ->
            val imageUri = resultUri.toString()
            val caption = messageEditText?.text?.toString()
            ImageUploadDialogFragment.newInstance(
                    caption,
                    messageEditText?.tagEntities,
                    imageUri,
                    object : ImageUploadCallback {
                        override fun doUploadImage(caption: String?, tagEntities: TagEntities?, imagePath: Uri?) {
                            publishImage(imagePath!!, caption, tagEntities).subscribe { conversationMessage ->
                                messages.add(conversationMessage)
                                adapter?.notifyDataSetChanged()
                                listView?.setSelection((adapter?.count ?: 0) - 1)
                            }
                        }
                    }
            ).show(supportFragmentManager, "dialog")
        }
    }

    /**
     * Chooses among three multipart posts. Tags with a non-empty caption send image, caption and
     * tags as JSON; a caption alone sends image and caption; otherwise only the image. Tags with
     * an empty or null caption are not sent.
     */
    internal fun publishImage(imageUri: Uri, imageDescription: String?, tagEntities: TagEntities?): Observable<ConversationMessage> {
        val requestFile = ImageUploadUtils.getImageRequestBody(this, imageUri)

        var obs: Observable<ConversationMessage>
        if (tagEntities != null && imageDescription != null && !imageDescription.isEmpty()) {
            val resParams = GsonUtils.gson.toJson(tagEntities)
            val resParamsBody = RequestBody.create(MediaType.parse("multipart/form-data"), resParams)
            val descriptionBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageDescription)
            obs = backend.conversationMessagePhoto.post(conversationId, requestFile, descriptionBody, resParamsBody)
        } else if (imageDescription != null && !imageDescription.isEmpty()) {
            val descriptionBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageDescription)
            obs = backend.conversationMessagePhoto.post(conversationId, requestFile, descriptionBody)
        } else {
            obs = backend.conversationMessagePhoto.post(conversationId, requestFile)
        }
        return obs.prepareAsync()

    }

    companion object {

        /**
         * Static, so it is shared by every instance of this activity and read through
         * isActivityVisible and isVisible.
         */
        private var isActivityVisible: Boolean = false
        /**
         * The conversation of the screen last resumed; it counts only while isActivityVisible.
         */
        private var visibleConversationId: Long? = null
        /**
         * Intent extra keys: ID is read as a long, TITLE as the starting title, MESSAGE_TO_SEND as
         * text to post once the conversation loads.
         */
        const val ID = "id"
        const val MESSAGE_TO_SEND = "messageToSend"
        const val TITLE = "title"

        fun isActivityVisible(): Boolean {
            return isActivityVisible
        }

        /**
         * Whether a conversation screen in the foreground shows [conversationId].
         */
        fun isVisible(conversationId: Long?): Boolean {
            // True only while the flag is set and the ids match, so after onPause it is false
            // whatever id is stored.
            return isActivityVisible && visibleConversationId == conversationId
        }

        private fun setActivityVisible(activityVisible: Boolean) {
            isActivityVisible = activityVisible
        }
    }
}
