/*
 * Builds its form in code: a wall spinner, a multi-line message field prefilled from TEXT, and
 * photo and publish buttons. Publishing posts the text as a TextWallMessage to the selected wall,
 * broadcasts the returned feed on the bus and finishes with RESULT_OK. Choosing a photo instead
 * goes through PhotoEditUtils. The result starts ImageUploaderIntentService with the caller's
 * extras, the picked image and the typed text as the photo name, and then the activity finishes.
 */
package io.dravitra.u470584465854a929095.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.persistence.MyGroupsPersistence
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.rest.models.Base
import io.dravitra.u470584465854a929095.rest.models.TextWallMessage
import io.dravitra.u470584465854a929095.rest.models.WallTextable
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils

/**
 * Writes a text on a wall (WALL_TEXTABLE, else the user's own), or on one of the user's clubs when
 * SHOW_CLUB_SELECTION is set; a photo can be sent instead unless PHOTO_UPLOAD is false, through the
 * upload service with the ID and UPLOAD_SELECTOR extras given.
 */
class PublishActivity : BaseActivity() {

    /**
     * Intent extra keys that this activity reads from the intent that started it.
     */
    companion object {
        const val WALL_TEXTABLE = "wallTextable"
        const val TEXT = "text"
        const val SHOW_CLUB_SELECTION = "showClubSelection"
        const val PHOTO_UPLOAD = "photoUpload"
    }

    /**
     * Built on first use. The explicit wall, or the account when it is a WallTextable, comes
     * first. The clubs follow only when SHOW_CLUB_SELECTION is true and a stored groups JSON
     * exists. The list is empty when neither a wall nor any club is found.
     */
    private val walls: List<WallTextable> by lazy {
        val wall = intent.getSerializableExtra(WALL_TEXTABLE) as WallTextable?
                ?: AccountPersistence(this).find() as? WallTextable
        val clubs = if (intent.getBooleanExtra(SHOW_CLUB_SELECTION, false) && MySharedPrefs(this).myGroupsJson != null)
            MyGroupsPersistence(this).find().filterIsInstance<WallTextable>() else emptyList()
        listOfNotNull(wall) + clubs
    }

    private lateinit var wallSpinner: Spinner
    private lateinit var messageEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        // 16 dp in pixels, so 32 at density 2.0; toInt drops any fraction.
        val padding = resources.displayMetrics.density.times(16).toInt()
        wallSpinner = Spinner(this)
        messageEditText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            gravity = Gravity.TOP
            setText(intent.getStringExtra(TEXT))
        }
        val photoButton = Button(this).apply { setText(R.string.upload_photos) }
        val publishButton = Button(this).apply { setText(R.string.share) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(wallSpinner)
            // Zero height with weight 1 lets the message field fill the space left between the
            // spinner and the buttons.
            addView(messageEditText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(this@PublishActivity).apply {
                gravity = Gravity.END
                addView(photoButton)
                addView(publishButton)
            }, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // The views are created first because onCreateWithContent installs this layout as the
        // content.
        super.onCreateWithContent(savedInstanceState, content)
        mActionBar?.setTitle(R.string.share)

        // Names follow the order of walls, so a spinner position indexes walls directly; a wall
        // that is not a Base shows as an empty entry.
        wallSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                walls.map { (it as? Base)?.displayedName ?: "" })
        // With one wall or none the choice is implied, so the spinner is hidden.
        wallSpinner.visibility = if (walls.size > 1) View.VISIBLE else View.GONE
        photoButton.visibility = if (intent.getBooleanExtra(PHOTO_UPLOAD, true)) View.VISIBLE else View.GONE
        // The callback's URI is kept in selectedImageUri, which onActivityResult hands back to
        // PhotoEditUtils.
        photoButton.setOnClickListener { PhotoEditUtils.requestImageIntent(this) { uri -> selectedImageUri = uri } }
        publishButton.setOnClickListener { publish(it) }
    }

    private fun publish(button: View) {
        val text = messageEditText.text.toString()
        // selectedItemPosition is -1 when the spinner has no items, so getOrNull yields null and
        // the first wall, if any, is used.
        val wall = walls.getOrNull(wallSpinner.selectedItemPosition) ?: walls.firstOrNull()
        // Blank text and an empty wall list give the same empty-message toast.
        if (text.isBlank() || wall == null) {
            Toast.makeText(this, R.string.you_cant_send_empty_message, Toast.LENGTH_LONG).show()
            return
        }
        // Disabled while the post is in flight so repeated taps cannot send twice. Only the error
        // path enables it again, because success finishes the activity.
        button.isEnabled = false
        wall.postWallText(backend, TextWallMessage(text)).subscribeAsync({ throwable ->
            throwable.printStackTrace()
            button.isEnabled = true
            Toast.makeText(this, R.string.an_error_occured, Toast.LENGTH_LONG).show()
        }, { feed ->
            // The home feed listens on the bus and shows the new post first.
            feed?.let { BusUtils.getInstance().post(it) }
            setResult(Activity.RESULT_OK)
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PhotoEditUtils.onImageActivityResult(this, requestCode, resultCode, data, selectedImageUri) { uri ->
            if (uri == null) return@onImageActivityResult
            // The caller's ID and UPLOAD_SELECTOR extras tell the service where the photo goes.
            val uploadService = Intent(this, ImageUploaderIntentService::class.java).putExtras(intent)
            uploadService.putExtra(ImageUploaderIntentService.IMAGE_PATH, uri)
            // The typed message, possibly empty, becomes the photo's name.
            uploadService.putExtra(ImageUploaderIntentService.PHOTO_NAME, messageEditText.text.toString())
            startService(uploadService)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
