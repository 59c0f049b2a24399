/*
 * Shows one feed post with its comments, and lets the signed-in user add text or photo comments
 * and edit their own. onCreate binds the views and loads the feed, either by parsing JSON passed
 * in the intent or by fetching it from the backend by id. When the feed arrives, it sets up the
 * post and comment lists, fetches the comments and clears the related notification. The lists
 * mFeeds, mComments and mMentions are shared between the adapters and the methods that change
 * them, and each change is followed by a notifyDataSetChanged call. New comments are added to the
 * local list as soon as their post request is started, without waiting for the response.
 */
package io.dravitra.u470584465854a929095.activities

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.cocosw.bottomsheet.BottomSheet
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.CommentAdapter
import io.dravitra.u470584465854a929095.adapters.MyPopupMenuCallback
import io.dravitra.u470584465854a929095.adapters.WallAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.TextEditCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.TextEditDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.models.Mention
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.models.Comment
import io.dravitra.u470584465854a929095.rest.models.Commentable
import io.dravitra.u470584465854a929095.rest.models.Feed
import io.dravitra.u470584465854a929095.rest.models.PhotoComment
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.rest.models.Wallable
import io.dravitra.u470584465854a929095.services.NotificationIntentService
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.ImageUploadUtils
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils
import io.dravitra.u470584465854a929095.views.MyMentionsEditText
import io.dravitra.u470584465854a929095.views.RecyclerItemLongClickListener
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.RequestBody

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class FeedActivity : BaseActivity() {

    companion object {
        /**
         * Keys for the intent extras: ID is read as a long feed id, FEED_JSON as a serialized Feed
         * and FEED_TITLE as the action bar title. IMAGE_UPLOAD_DIALOG_DATA is the saved-state key
         * for a pending photo upload.
         */
        var ID = "id"
        var FEED_JSON = "feedJson"
        var FEED_TITLE = "feedSubtitle"
        val IMAGE_UPLOAD_DIALOG_DATA = "imageUploadDialogData"
    }

    /**
     * Set from the loaded feed's getObject() inside the feed subscription, and null until then.
     * The safe calls on it mean that sending, editing or publishing before the feed has loaded
     * makes no backend request.
     */
    private var commentable: Commentable? = null

    /**
     * Non-null while a photo upload dialog is pending. It is written to the saved state so that
     * onCreate can reopen the dialog, and it is cleared once the upload is started.
     */
    private var imageUploadDialogData: ImageUploadDialogData? = null
    private var imageUploadDialogFragment: ImageUploadDialogFragment? = null
    /**
     * These bindings may resolve to null, so every use below goes through a safe call.
     */
    private val nestedScrollView: NestedScrollView? by bindOptionalView(R.id.nested_scroll_view)
    private val topRecyclerView: RecyclerView? by bindOptionalView(R.id.top_recycler_view)
    private val commentRecyclerView: RecyclerView? by bindOptionalView(R.id.comment_recycler_view)
    private val emptyLayout: LinearLayout? by bindOptionalView(android.R.id.empty)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.load_content)
    private val sendButton: ImageButton? by bindOptionalView(R.id.send)
    private val sendPhotoButton: ImageButton? by bindOptionalView(R.id.send_photo)
    private val messageEditText: MyMentionsEditText? by bindOptionalView(R.id.message)
    private val mentionsRecyclerView: RecyclerView? by bindOptionalView(R.id.mentions_recycler_view)
    private val commentProgressBar: ProgressBar? by bindOptionalView(R.id.comment_load_content)
    private val commentEmptyContentTextView: TextView? by bindOptionalView(R.id.comment_empty_content)
    /**
     * Defaults to 0 when the intent carries no id, and refresh treats any value of 0 or below as
     * "no feed to reload".
     */
    private val feedId: Long by lazy {
        intent.getLongExtra(FeedActivity.ID, 0)
    }

    /**
     * The adapter is built on the same mComments list that the methods below change in place, so
     * list positions match adapter positions.
     */
    internal val commentAdapter by lazy {
        CommentAdapter(this, mComments)
    }
    /**
     * This is a LinkedList because getComments prepends fetched comments while sending appends new
     * ones.
     */
    internal val mComments = LinkedList<Comment>()

    /**
     * Users offered as mention suggestions, gathered from the post owner and from comment owners;
     * as a set it keeps only one entry per equal Mention.
     */
    internal val mMentions = mutableSetOf<Mention>()

    /**
     * Shows the single post. Its comment button scrolls to the bottom, where the message input is.
     */
    private val wallAdapter by lazy {
        WallAdapter(this, mFeeds, null, false, commentButtonHandler = { _ ->
            nestedScrollView?.fullScroll(View.FOCUS_DOWN)
        })
    }
    internal val mFeeds = ArrayList<Wallable>()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_feed)
        sharedApp?.changeTheme(this)

        // indeterminateTintList exists only from Lollipop on, so the tint is skipped on older
        // versions.
        if (sharedApp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedApp?.primaryColor?.toColor()?.run {
                progressBar?.indeterminateTintList = ColorStateList.valueOf(this)
            }
        }

        loadIcons()

        // After recreation, a pending photo upload is shown again from the saved message and image
        // path.
        savedInstanceState?.getSerializable(IMAGE_UPLOAD_DIALOG_DATA)?.let {
            val data = it as ImageUploadDialogData
            showImage(data.message, data.imagePath)
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //to hide keyboard on launch
        commentable?.run {
            if (owner is User) {
                mMentions.add(Mention(owner as User))
            }
        }
        messageEditText?.usersToMention = mMentions
        messageEditText?.recyclerView = mentionsRecyclerView
        // Enter on key-down sends the comment; returning false still lets the edit text handle the
        // key itself.
        messageEditText?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN)
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        sendMessage()
                    }
                }
            false
        }
        mActionBar?.setHomeButtonEnabled(true)
        mActionBar?.setDisplayHomeAsUpEnabled(true)

        // The `!!` throws if the activity was started without extras.
        val feedJson: String? = (intent.extras!!.getString(FEED_JSON, null))
        val feedSubtitle:String? = (intent.extras!!.getString(FEED_TITLE))
        mActionBar?.title = feedSubtitle
        // Both sources produce an Observable<Feed>, so the code after this point doesn't care
        // whether the feed was passed in or fetched.
        val feedObservable: Observable<Feed> = if (feedJson != null) {
            Observable.create<Feed> { subscriber ->
                subscriber.onNext(GsonUtils.getGson().fromJson(feedJson, Feed::class.java))
                subscriber.onCompleted()
            }.prepareAsync()
        } else {
            backend.feed.get(feedId).prepareAsync()
        }


        feedObservable.subscribe({
            val feed = it
            commentable = it.getObject()
            // if feed coming from notification subtitle is not set so we need to set it
            if (feedSubtitle.isNullOrEmpty())
                mActionBar?.title = "${getString(R.string.post_from)} ${feed.actor?.displayedName}"
            // Auto-measure lets the list take its full content height inside the NestedScrollView.
            // Nested scrolling is turned off so that only the outer view scrolls.
            topRecyclerView?.layoutManager = LinearLayoutManager(this).apply {
                isAutoMeasureEnabled = true
            }
            topRecyclerView?.isNestedScrollingEnabled = false
            topRecyclerView?.setHasFixedSize(true)

            commentRecyclerView?.isNestedScrollingEnabled = false
            commentRecyclerView?.layoutManager = LinearLayoutManager(this).apply {
                isAutoMeasureEnabled = true
            }
            commentRecyclerView?.addItemDecoration(SimpleDividerItemDecoration(this, R.drawable.line_divider_4))


            // mFeeds only ever holds this one post.
            mFeeds.add(feed)

            wallAdapter.setDropDownMenuCallback(MyPopupMenuCallback(this, this.supportFragmentManager, wallAdapter, mFeeds))
            topRecyclerView?.adapter = wallAdapter
            commentRecyclerView?.adapter = commentAdapter

            if (mFeeds.isEmpty()) {
                progressBar?.visibility = View.GONE
            } else {
                emptyLayout?.visibility = View.GONE
            }
            // Comment handlers and comments are set up only after commentable has been assigned,
            // because getComments returns early when it gets null.
            initCommentOptions()
            getComments(commentable)
            consumeNotification()
        }, { _ ->
            progressBar?.visibility = View.GONE
        })

        sendButton?.setOnClickListener {
            sendMessage()
        }

        sendPhotoButton?.setOnClickListener { selectPhoto() }
        nestedScrollView?.isSmoothScrollingEnabled = true
    }

    /**
     * Removes the shown notification by its fixed id and tells the backend that this feed's unread
     * notification was consumed; the result of that request is not used.
     */
    private fun consumeNotification() {
        val mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancel(NotificationIntentService.NOTIFICATION_ID)
        backend.notificationUnreadConsume.get(feedId).subscribeAsync()
    }

    /**
     * The dialog is dismissed rather than saved, because onCreate rebuilds it from
     * imageUploadDialogData. A null value is stored when no upload is pending.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        imageUploadDialogFragment?.dismissAllowingStateLoss()
        imageUploadDialogFragment = null
        outState?.putSerializable(IMAGE_UPLOAD_DIALOG_DATA, imageUploadDialogData)
        super.onSaveInstanceState(outState)
    }

    /**
     * A long press opens an edit sheet, but only for comments whose owner id equals the current
     * account's id; presses on other users' comments do nothing.
     */
    private fun initCommentOptions() {
        commentRecyclerView?.addOnItemTouchListener(
            RecyclerItemLongClickListener(this, object : RecyclerItemLongClickListener.OnItemClickListener {
                override fun onItemLongClick(view: View, position: Int) {
                    // The position indexes mComments directly, which works because the adapter
                    // displays that same list.
                    val comment = mComments[position]
                    if (AccountPersistence(this@FeedActivity).find().id != comment.owner?.id)
                        return

                    BottomSheet.Builder(this@FeedActivity, R.style.BottomSheet_StyleDialog)
                        .title(getString(R.string.options))
                        .sheet(
                            R.id.edit,
                            IconUtils.getDarkButtonBottomMenuIcon(
                                this@FeedActivity,
                                GoogleMaterial.Icon.gmd_mode_edit
                            ), getString(R.string.edit)
                        )
                        .listener { _, which ->
                            when (which) {
                                R.id.edit -> editComment(comment)
                            }
                        }.show()

                }
            })
        )
    }

    /**
     * Text that is empty after toString shows an error instead; for example "" sets the error
     * message, while " " is sent as a comment. The comment is appended locally right after its
     * post request starts.
     */
    private fun sendMessage() {
        if (messageEditText?.text.toString().length != 0) {
            val comment = Comment(messageEditText?.text.toString(), AccountPersistence(this).find())
            comment.tagEntities = messageEditText?.tagEntities
            commentable?.postComment(backend, comment)?.subscribeAsync()

            mComments.addLast(comment)
            commentAdapter.notifyDataSetChanged()

            // A size of 1 or less after the append means the list was empty before, so the "no
            // comments" label is hidden.
            if (mComments.size <= 1)
                commentEmptyContentTextView?.visibility = View.GONE

            clearMessageEditText()

            // The post's comment count is raised locally and the wall adapter is refreshed so the
            // shown counter matches the new comment.
            commentable?.commentsTotal = ((commentable?.commentsTotal ?: 0) + 1)
            wallAdapter.notifyDataSetChanged()
            nestedScrollView?.fullScroll(View.FOCUS_DOWN)
        } else {
            messageEditText?.error = getString(R.string.you_cant_send_empty_comment)
        }
    }

    /**
     * The dialog's callback changes the comment object in place before sending the update, so the
     * adapter shows the new text straight away.
     */
    internal fun editComment(comment: Comment) {
        TextEditDialogFragment.newInstance(
            comment.message,
            comment.tagEntities?.allTagEntities,
            object : TextEditCallback {
                override fun onTextEdit(message: String?, tagEntities: TagEntities?) {
                    comment.message = message
                    comment.tagEntities = tagEntities
                    commentable?.putComment(backend, comment)?.subscribeAsync()
                    commentAdapter.notifyDataSetChanged()
                }
            }
        ).show(supportFragmentManager, "dialog")
    }

    /**
     * Clears the post list and fetches the feed again by id, then reloads comments through
     * getComments.
     */
    private fun refresh() {
        if (feedId <= 0) return
        progressBar?.visibility = View.VISIBLE
        mFeeds.clear()
        backend.feed.get(feedId).subscribeAsync({
            populateFeeds(listOf(it))
            getComments(commentable)
        })
    }

    /**
     * Appends the given feeds and hides the empty layout when the list is non-empty.
     */
    private fun populateFeeds(feeds: List<Feed>) {
        mFeeds.addAll(feeds)
        if (mFeeds.isEmpty()) {
            progressBar?.visibility = View.GONE
        } else {
            emptyLayout?.visibility = View.GONE
        }
        wallAdapter.notifyDataSetChanged()
    }

    /**
     * Back first closes an open mention suggestion list, and only leaves the screen if no
     * suggestions are showing.
     */
    override fun onBackPressed() {
        if (messageEditText != null && messageEditText!!.isDisplayingSuggestions()) {
            messageEditText?.displaySuggestions(false)
        } else
            super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.feed, menu)
        val refreshButton = menu.findItem(R.id.refresh)
        // to change colors of the items in menu
        refreshButton.icon = IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_refresh).sizeDp(24)
        return true
    }

    /**
     * Home goes through onBackPressed so open suggestions close first. Refresh falls through to
     * the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        } else if (id == R.id.refresh) {
            refresh()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * When sharedApp is present, the icons are tinted with its primary color and the method
     * returns before the untinted fallback below. The fallback runs only when sharedApp is null.
     */
    private fun loadIcons() {
        sharedApp?.let { app ->
            app.primaryColor?.toColor()?.run {
                sendButton?.setImageDrawable(
                    IconUtils
                        .getPrimaryColorButtonIcon(this@FeedActivity, GoogleMaterial.Icon.gmd_send)
                        .color(this)
                )
                sendPhotoButton?.setImageDrawable(
                    IconUtils
                        .getPrimaryColorButtonIcon(this@FeedActivity, GoogleMaterial.Icon.gmd_photo_camera)
                        .color(this)
                )
            }
            return
        }
        sendButton?.setImageDrawable(
            IconUtils
                .getPrimaryColorButtonIcon(this@FeedActivity, GoogleMaterial.Icon.gmd_send)
        )
        sendPhotoButton?.setImageDrawable(
            IconUtils
                .getPrimaryColorButtonIcon(this@FeedActivity, GoogleMaterial.Icon.gmd_photo_camera)
        )
    }

    /**
     * Makes no request when the count is 0 or below and shows the empty label instead. Otherwise
     * it clears the list first, so a reload doesn't duplicate comments.
     */
    private fun getComments(commentable: Commentable?) {
        commentable ?: return
        if (commentable.commentsTotal <= 0) {
            commentEmptyContentTextView?.visibility = View.VISIBLE
            return
        }
        mComments.clear()
        commentAdapter.notifyDataSetChanged()
        commentProgressBar?.visibility = View.VISIBLE
        commentable.getComments(backend).subscribeAsync({ comments ->
            comments.forEach { mComments.addFirst(it) }
            commentAdapter.notifyDataSetChanged()
            commentProgressBar?.visibility = View.GONE
            if (mComments.size == 0)
                commentEmptyContentTextView?.visibility = View.VISIBLE
            // Owners of the loaded comments become mention suggestions; comments without an owner
            // are skipped.
            mMentions.addAll(comments.mapNotNull { it.owner?.let { owner -> Mention(owner) } })
            // The scroll to the bottom is delayed by 200 ms and run on the main thread, so it
            // happens after the adapter update rather than in the same pass.
            Observable.just(1).delay(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                nestedScrollView?.fullScroll(View.FOCUS_DOWN)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // selectedImageUri holds the target that selectPhoto requested. A returned image opens the
        // upload dialog, with the currently typed text as its caption.
        PhotoEditUtils.onImageActivityResult(
            this,
            requestCode,
            resultCode,
            data,
            selectedImageUri,
            { imageUri ->
                imageUri?.let {
                    showImage(messageEditText?.text.toString(), it.toString())
                }
            })
    }

    /**
     * Empties the input, sets the input type to the visible-password variation and back to the
     * saved type, then hides the keyboard. The `!!` requires messageEditText to be bound.
     */
    private fun clearMessageEditText() {
        messageEditText?.text?.clear()
        val editTextInputType = messageEditText?.inputType
        messageEditText?.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        messageEditText?.inputType = editTextInputType!!// keep ime options
        hideKeyboard()
    }

    /**
     * Hides the keyboard using both the input's and the send button's window tokens. Any exception
     * is swallowed, so a failure leaves the keyboard open without crashing.
     */
    private fun hideKeyboard() {
        try {
            messageEditText?.clearFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                messageEditText?.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY
            )
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                sendButton?.windowToken, 0
            )
        } catch (e: Exception) {
        }

    }

    /**
     * The callback stores the chosen target URI in selectedImageUri, which onActivityResult later
     * passes to PhotoEditUtils.
     */
    private fun selectPhoto() {
        try {
            PhotoEditUtils.requestImageIntent(this) { imageUri ->
                selectedImageUri = imageUri
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The dialog data is recorded before the dialog is shown, so a state save while the dialog is
     * open can restore it.
     */
    private fun showImage(message: String, imagePath: String) {
        imageUploadDialogData = ImageUploadDialogData(message, imagePath)
        val fragment = ImageUploadDialogFragment.newInstance(
            message,
            messageEditText?.tagEntities,
            imagePath,
            object : ImageUploadCallback {
                // Starts the upload, then appends a local comment carrying fakeImageUri so the
                // picture appears before the server responds. It clears the input and drops the
                // pending dialog data.
                override fun doUploadImage(message: String?, tagEntities: TagEntities?, imageUri: Uri) {
                    publishImage(imageUri, message, tagEntities)?.subscribeAsync()
                    val comment = Comment(message, AccountPersistence(this@FeedActivity).find()).apply {
                        this.fakeImageUri = imageUri
                    }
                    mComments.addLast(comment)
                    commentAdapter.notifyDataSetChanged()
                    nestedScrollView?.fullScroll(View.FOCUS_DOWN)
                    clearMessageEditText()
                    imageUploadDialogData = null
                }
            }
        )
        fragment.show(supportFragmentManager, "dialog")
        imageUploadDialogFragment = fragment
    }

    /**
     * Serializable so it can be put into the saved-state Bundle.
     */
    private data class ImageUploadDialogData(val message: String, val imagePath: String) : Serializable

    /**
     * Returns null when no image request body can be built or when commentable is null; in that
     * case doUploadImage subscribes to nothing. A blank message, such as "  ", sends no message
     * part, and tag entities are sent as JSON.
     */
    private fun publishImage(imageUri: Uri, message: String?, tagEntities: TagEntities?): Observable<Comment>? {
        return ImageUploadUtils.getImageRequestBody(this@FeedActivity, imageUri)?.let {
            val messageBody = if (message.isNullOrBlank()) null else RequestBody.create(
                MediaType.parse("multipart/form-data"),
                message
            )
            val tagEntitiesBody = tagEntities?.run {
                RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    GsonUtils.getGson().toJson(tagEntities)
                )
            }
            val photoComment = PhotoComment(it, messageBody, tagEntitiesBody)
            return commentable?.postComment(backend, photoComment)
        }
    }


}
