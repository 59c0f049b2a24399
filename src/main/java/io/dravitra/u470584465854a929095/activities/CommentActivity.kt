/*
 * Shows the comment thread of one Commentable passed in the launching intent and lets the user
 * post text or photo comments and edit their own. Comments live in mComments, a list the
 * CommentAdapter reads directly, so every change to it is followed by notifyDataSetChanged.
 * Loading, sending and editing all go through the Commentable with the backend, and new or edited
 * comments appear locally before any response arrives. The owners of the commentable and of loaded
 * comments are collected into mMentions, which the message field uses for mention suggestions. The
 * photo flow is: pick an image, get the activity result, open an upload dialog, and post a
 * multipart PhotoComment; the dialog's data is saved so it can be reopened after recreation.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import com.cocosw.bottomsheet.BottomSheet
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.CommentAdapter
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.ImageUploadDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.TextEditCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.TextEditDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.models.Mention
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.models.Comment
import io.dravitra.u470584465854a929095.rest.models.Commentable
import io.dravitra.u470584465854a929095.rest.models.PhotoComment
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.GsonUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.ImageUploadUtils
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils
import io.dravitra.u470584465854a929095.views.MyMentionsEditText
import io.dravitra.u470584465854a929095.views.RecyclerItemLongClickListener
import io.dravitra.u470584465854a929095.views.SimpleDividerItemDecoration

import java.io.Serializable
import java.util.LinkedHashSet
import java.util.LinkedList

import okhttp3.MediaType
import okhttp3.RequestBody

import rx.Observable

class CommentActivity : BaseActivity() {

    /**
     * Resolved on first access from the COMMENTABLE extra and null when that extra is absent;
     * every backend call below is guarded by commentable?, so a null value only skips network
     * work.
     */
    private val commentable: Commentable? by lazy { if (intent.extras.getSerializable(COMMENTABLE) != null) intent.extras.getSerializable(COMMENTABLE) as Commentable else null }
    private val messageEditText : MyMentionsEditText? by bindOptionalView(R.id.message)
    private val mentionsRecyclerView : RecyclerView? by bindOptionalView(R.id.mentions_recycler_view)
    private val sendButton : ImageButton? by bindOptionalView(R.id.send)
    private val sendPhotoButton : ImageButton? by bindOptionalView(R.id.send_photo)
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(R.id.swipe_refresh_layout)
    private val recyclerView: RecyclerView? by bindOptionalView(R.id.recycler_view)
    private val emptyContentTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    /**
     * Lazy, so it is built after mComments is initialized even though declared above it; it wraps
     * that same list instance rather than a copy.
     */
    private val adapter by lazy { CommentAdapter(this, mComments) }

    /**
     * Index 0 holds the oldest shown comment and the end holds the newest, which is where new
     * comments are appended and where the view scrolls.
     */
    val mComments: LinkedList<Comment> = LinkedList()
    /**
     * A LinkedHashSet, so repeated owners collapse according to Mention equality and insertion
     * order is kept; the same instance is handed to the message field in onCreate.
     */
    private val mMentions: MutableSet<Mention> = LinkedHashSet()
    private var imageUploadDialogFragment: ImageUploadDialogFragment? = null
    /**
     * Non-null only while an upload dialog is open or pending, and written into the saved state so
     * onCreate can reopen the dialog.
     */
    private var imageUploadDialogData: ImageUploadDialogData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_comment)
        // Rebuilds the image upload dialog from the saved message and path; the fragment itself is
        // dismissed in onSaveInstanceState, so this is the only way it comes back.
        savedInstanceState?.let {
            (it.getSerializable(IMAGE_UPLOAD_DIALOG_DATA) as ImageUploadDialogData?)?.let {
                showImage(it.message, it.imagePath)
            }
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        sharedApp?.apply {
            changeTheme(this@CommentActivity)
            val primaryColor = this.primaryColor?.toColor()
            primaryColor?.let {
                // indeterminateTintList exists only from API 21, so older devices keep the default
                // progress colour.
                if (Build.VERSION.SDK_INT >= 21) {
                    progressBar?.indeterminateTintList = ColorStateList.valueOf(primaryColor)
                }
            }
        }
        loadIcons()
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.title = intent.extras?.getString(TITLE)
        // Seeds the mention candidates with the commentable's owner so that user can be mentioned
        // before any comments have loaded.
        commentable?.let {
            if (it.owner is User) {
                (it.owner as User).let {
                    mMentions.add(Mention(it))
                }
            }
        }
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.addItemDecoration(SimpleDividerItemDecoration(this, R.drawable.line_divider_4))
        recyclerView?.adapter = adapter
        messageEditText?.usersToMention = mMentions
        messageEditText?.recyclerView = mentionsRecyclerView
        // Sends only on ACTION_DOWN so one Enter press does not send twice; returning false lets
        // the key event continue to the field.
        messageEditText?.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                sendMessage()
            }
            false
        }
        sendButton?.setOnClickListener { sendMessage() }
        sendPhotoButton?.setOnClickListener { selectPhoto() }
        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryComplementaryOneWithoutOpacity, R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        swipeRefreshLayout?.setOnRefreshListener { getComments() }
        recyclerView?.addOnItemTouchListener(RecyclerItemLongClickListener(this, object : RecyclerItemLongClickListener.OnItemClickListener {
            override fun onItemLongClick(view: View, position: Int) {
                // The position indexes mComments directly because the adapter is backed by that
                // list.
                val comment = mComments[position]
                // only the author of a comment may edit it
                if (AccountPersistence(this@CommentActivity).find().id != comment.owner?.id) {
                    return
                }
                // A sheet with one Edit entry; it is reached only when the account id matches the
                // comment owner's id.
                BottomSheet.Builder(this@CommentActivity, R.style.BottomSheet_StyleDialog)
                        .title(getString(R.string.options))
                        .sheet(R.id.edit,
                                IconUtils.getDarkButtonBottomMenuIcon(this@CommentActivity, GoogleMaterial.Icon.gmd_mode_edit),
                                getString(R.string.edit))
                        .listener { dialog, it ->
                            when (it) {
                                R.id.edit -> editComment(comment)
                            }
                        }
                        .show()
            }
        }))
        getComments()
    }

    /**
     * Edits the comment object in place, the same instance held in mComments, sends it with
     * putComment, and redraws at once without waiting for the server.
     */
    fun editComment(comment: Comment) {
        TextEditDialogFragment.newInstance(comment.message, comment.tagEntities?.allTagEntities, object : TextEditCallback {
            override fun onTextEdit(message: String?, tagEntities: TagEntities?) {
                comment.message = message
                comment.tagEntities = tagEntities
                commentable?.let {
                    val commentObservable = it.putComment(backend, comment)
                    commentObservable?.subscribeAsync()
                }
                adapter.notifyDataSetChanged()
            }
        }).show(supportFragmentManager, "dialog")
    }

    /**
     * The dialog is dismissed with state loss allowed because state is already being saved; only
     * its plain data is stored, and onCreate rebuilds it.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        imageUploadDialogFragment?.dismissAllowingStateLoss()
        imageUploadDialogFragment = null
        outState?.putSerializable(IMAGE_UPLOAD_DIALOG_DATA, imageUploadDialogData)
        super.onSaveInstanceState(outState)
    }

    /**
     * Untinted icons are set only when sharedApp is null; when sharedApp exists, the return means
     * the icons are set only if its primary colour converts to a colour.
     */
    private fun loadIcons() {
        sharedApp?.let { app ->
            app.primaryColor?.toColor()?.let { primaryColor ->
                sendButton?.setImageDrawable(IconUtils.getPrimaryColorButtonIcon(this, GoogleMaterial.Icon.gmd_send).color(primaryColor))
                sendPhotoButton?.setImageDrawable(IconUtils.getPrimaryColorButtonIcon(this, GoogleMaterial.Icon.gmd_photo_camera).color(primaryColor))
            }
            return
        }
        sendButton?.setImageDrawable(IconUtils.getPrimaryColorButtonIcon(this, GoogleMaterial.Icon.gmd_send))
        sendPhotoButton?.setImageDrawable(IconUtils.getPrimaryColorButtonIcon(this, GoogleMaterial.Icon.gmd_photo_camera))
    }

    /**
     * Appends the new comment locally right after starting the post, so it shows even before the
     * backend answers.
     */
    private fun sendMessage() {
        if (messageEditText?.text.toString().isNotEmpty()) {
            val newComment = Comment(messageEditText?.text.toString(), AccountPersistence(this).find())
            newComment.tagEntities = messageEditText?.tagEntities
            commentable?.let {
                val commentObservable = it.postComment(backend, newComment)
                commentObservable?.subscribeAsync()
            }
            mComments.addLast(newComment)
            adapter.notifyDataSetChanged()
            // A size of 1 after appending means the list was empty until now, so the empty message
            // is hidden; for example, 0 comments plus 1 sent gives 1.
            if (mComments.size <= 1) {
                emptyContentTextView?.visibility = GONE
            }
            // Scrolls to the last index; with 5 items that is position 4.
            recyclerView?.scrollToPosition(adapter.getItemCount() - 1)
            clearMessageEditText()
        } else {
            messageEditText?.error = getString(R.string.you_cant_send_empty_comment)
        }
    }

    private fun clearMessageEditText() {
        messageEditText?.text?.clear()
        hideKeyboard()
    }

    /**
     * Hides the keyboard twice, first through the message field's window token with
     * HIDE_IMPLICIT_ONLY, then through the send button's token with no flags; any exception is
     * swallowed so clearing the field never fails.
     */
    private fun hideKeyboard() {
        try {
            messageEditText?.clearFocus()
            var imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(messageEditText?.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
            imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(sendButton?.windowToken, 0)
        } catch (ignored: Exception) {
        }

    }

    private fun selectPhoto() {
        try {
            // The chosen capture URI is kept in selectedImageUri so onActivityResult can pass it
            // back to PhotoEditUtils.
            PhotoEditUtils.requestImageIntent(this) { uri -> selectedImageUri = uri }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Clears the list and redraws before the request, so a refresh shows the spinner over an empty
     * list until the response arrives.
     */
    private fun getComments() {
        mComments.clear()
        adapter.notifyDataSetChanged()
        progressBar?.visibility = VISIBLE
        commentable?.let {
            val commentsObservable = it.getComments(backend)
            commentsObservable?.subscribeAsync { comments ->
                for (comment in comments) {
                    // Prepending each item reverses the received order; received A, B, C end up as
                    // C, B, A.
                    mComments.addFirst(comment)
                }
                adapter.notifyDataSetChanged()
                recyclerView?.scrollToPosition(adapter.getItemCount() - 1)
                progressBar?.visibility = GONE
                // The empty message is shown only when the response has no comments.
                if (mComments.size == 0) {
                    emptyContentTextView?.visibility = VISIBLE
                }
                swipeRefreshLayout?.isRefreshing = false
                // Owners of loaded comments become mention candidates; flatMap drops comments
                // whose owner is null.
                mMentions.addAll(comments.flatMap {
                    it.owner?.let { owner -> listOf(Mention(owner)) } ?: emptyList()
                })
            }
        }
    }

    /**
     * An open suggestion list is closed first, so Back takes two presses to leave while
     * suggestions show.
     */
    override fun onBackPressed() {
        if (messageEditText?.isDisplayingSuggestions() == true) {
            messageEditText?.displaySuggestions(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.comment, menu)
        menu.findItem(R.id.refresh).icon = IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_refresh).sizeDp(24)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button goes through onBackPressed, so it also closes suggestions first.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.refresh -> {
                getComments()
            }
        }
        return false
    }

    /**
     * PhotoEditUtils gets the stored selectedImageUri; a null result means nothing was picked, so
     * no dialog opens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PhotoEditUtils.onImageActivityResult(this, requestCode, resultCode, data, selectedImageUri) { imageUri ->
            if (imageUri == null) {
                return@onImageActivityResult
            }
            showImage(messageEditText?.text.toString(), imageUri.toString())
        }
    }

    private fun showImage(message: String, imagePath: String) {
        // Stored before the dialog opens so that rotating the screen while it is open can restore
        // it.
        imageUploadDialogData = ImageUploadDialogData(message, imagePath)
        imageUploadDialogFragment = ImageUploadDialogFragment.newInstance(message, messageEditText?.tagEntities, imagePath, object : ImageUploadCallback {
            override fun doUploadImage(message: String?, tagEntities: TagEntities?, selectedImageUri: Uri) {
                // If publishImage returns null because no request body could be built, nothing is
                // sent, but the comment below is still added to the list.
                publishImage(selectedImageUri, message, tagEntities)?.subscribeAsync()
                val newComment = Comment(message, AccountPersistence(this@CommentActivity).find())
                // fakeImageUri lets the local image be shown in the list before the server has the
                // photo.
                newComment.fakeImageUri = selectedImageUri
                mComments.addLast(newComment)
                adapter.notifyDataSetChanged()
                recyclerView?.scrollToPosition(adapter.getItemCount() - 1)
                clearMessageEditText()
                // Cleared once the upload starts so a later state save does not reopen the dialog.
                imageUploadDialogData = null
            }
        })
        imageUploadDialogFragment?.show(supportFragmentManager, "dialog")
    }

    /**
     * Builds a multipart PhotoComment; returns null when no image request body can be made or when
     * commentable is null.
     */
    private fun publishImage(selectedImageUri: Uri, message: String?, tagEntities: TagEntities?): Observable<Comment>? {
        val fileRequestBody = ImageUploadUtils.getImageRequestBody(this, selectedImageUri)
        fileRequestBody?.let {
            // A blank or null message is left out as a part rather than sent as empty text.
            val messageRequestBody = if (message.isNullOrBlank()) null else RequestBody.create(MediaType.parse("multipart/form-data"), message)
            val tagEntitiesRequestBody = tagEntities?.let {
                // Tag entities go as their Gson JSON form in their own part.
                RequestBody.create(MediaType.parse("multipart/form-data"), GsonUtils.getGson().toJson(tagEntities))
            }
            val photoComment = PhotoComment(fileRequestBody, messageRequestBody, tagEntitiesRequestBody)
            return commentable?.postComment(backend, photoComment)
        }
        return null
    }

    /**
     * Serializable so it can go into the saved-state Bundle under IMAGE_UPLOAD_DIALOG_DATA.
     */
    private data class ImageUploadDialogData(val message: String,
                                             val imagePath: String) : Serializable

    /**
     * Keys for the intent extras and the saved-state entry read in onCreate.
     */
    companion object {
        const val COMMENTABLE = "commentable"
        const val TITLE = "title"
        const val IMAGE_UPLOAD_DIALOG_DATA = "imageUploadDialogData"
    }
}
