package io.dravitra.u470584465854a929095.adapters

import android.content.Intent
import android.graphics.Typeface
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.activities.CommentActivity
import io.dravitra.u470584465854a929095.dialogs.fragments.LikeDialogFragment
import io.dravitra.u470584465854a929095.extensions.getDistance
import io.dravitra.u470584465854a929095.extensions.getTimeAgo
import io.dravitra.u470584465854a929095.extensions.highlightText
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.models.HeaderBanner
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.Display
import io.dravitra.u470584465854a929095.rest.models.Likable
import io.dravitra.u470584465854a929095.rest.models.WallActivity
import io.dravitra.u470584465854a929095.rest.models.Wallable
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LocationUtils
import io.dravitra.u470584465854a929095.views.MyNestedListView
import io.dravitra.u470584465854a929095.views.TagEntityTextView

import java.io.Serializable
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Wall adapter which will synchronize view to the set of wallables objects data
 *
 * @param activity             base activity
 * @param wallables            feed wallables objects
 * @param dropDownMenuCallback menu callback for object
 * @param showCommentsPreview  feed to display on comment preview under the body of object
 * @param headerBanner         top banner
 */
class WallAdapter
/**
 * JvmOverloads generates the shorter constructor overloads so Java callers can rely on the default
 * values of the trailing parameters.
 */
@JvmOverloads
constructor(private val activity: BaseActivity,// hold list of wallables object
            private val wallables: List<Wallable>,
            // callback to set dropdown menu listener on drop down menu touch
            private var dropDownMenuCallback: PopupMenuCallback<Wallable>? = null,
            // to show or display comment preview
            private val showCommentsPreview: Boolean = true,
            // optionnal header banner to display on the top of the adapter
            var headerBanner: HeaderBanner? = null,
            // hold the comment button listener handler to be triggered on comment click
            private val commentButtonHandler: ((View) -> Unit)? = null,
            // hold the text to highlight on the adapter view
            var highlightText: String? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // hold current user home lat lng
    private val myLocation: BaseLocation? by lazy {
        // The location is looked up once, on first use, when a body image text needs a distance,
        // and is then reused for every later bind of this adapter.
        LocationUtils.getLastKnownLocationOrMyLivingLocation(activity)
    }

    // icon to be used on the adapter
    private val personIcon: IconicsDrawable
    private val likeIcon: IconicsDrawable
    private val unlikeIcon: IconicsDrawable
    private val commentIcon: IconicsDrawable
    private val menuIcon: IconicsDrawable
    private val eventIcon: IconicsDrawable
    private val rideIcon: IconicsDrawable
    private val buyIcon: IconicsDrawable
    private val locationCityIcon: IconicsDrawable
    private val globeIcon: IconicsDrawable
    private val pinnedBadgeIcon: IconicsDrawable

    init {
        // load the icons
        personIcon = IconUtils.getDarkPersonIcon(activity).sizeDp(32)
        // Icons are built once per adapter and shared across all holders, so any change to one of
        // these drawables shows on every row using it.
        likeIcon = IconUtils.getPrimaryColorButtonIcon(activity, FontAwesome.Icon.faw_thumbs_up).sizeDp(18)
        unlikeIcon = IconUtils.getDarkButtonIcon(activity, FontAwesome.Icon.faw_thumbs_up).sizeDp(18)
        commentIcon = IconUtils.getDarkButtonIcon(activity, FontAwesome.Icon.faw_comments).sizeDp(18)
        menuIcon = IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_more_vert, R.color.colorFifth).sizeDp(14)
        eventIcon = IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_event, R.color.colorSeventh).sizeDp(14)
        rideIcon = IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_timeline, R.color.colorSeventh).sizeDp(14)
        buyIcon = IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_shopping_cart, R.color.colorSeventh).sizeDp(14)
        locationCityIcon = IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_location_on, R.color.colorFourth).sizeDp(13)
        globeIcon = IconUtils.getIcon(activity, FontAwesome.Icon.faw_globe, R.color.colorFourth).sizeDp(13)
        pinnedBadgeIcon = IconUtils.getIcon(activity, GoogleMaterial.Icon.gmd_bookmark, R.color.colorPrimary).sizeDp(24)

        // customize likeIcon with the SharedApp primaryColor
        activity.sharedApp?.primaryColor?.let {
            // Only likeIcon is tinted with the shared app color; unlikeIcon keeps its dark button
            // color, so the liked and unliked states stay visually distinct.
            likeIcon.color(it.toColor())
        }

        // Item ids come from each wallable's creation time, so two wallables created at the same
        // millisecond report the same stable id to the RecyclerView.
        setHasStableIds(true)
    }

    // define the id of the adapter item using its creation date
    override fun getItemId(position: Int)
            = wallables.getOrNull(if (headerBanner != null) position - 1 else position)?.createdDate?.time ?: RecyclerView.NO_ID

    // show a RecyclerView View holder on each data
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
            = when (viewType) {
        TYPE_HEADER -> {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_header_banner_item, parent, false)
            HeaderViewHolder(view)
        }
        TYPE_ITEM -> {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_wall_item, parent, false)
            WallViewHolder(view)
        }
        else -> throw RuntimeException("there is no type that matches the type $viewType")
    }

    // bind your view to the object in the list at position "position"
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound; only the two types created in
        // onCreateViewHolder are handled.
        when (holder) {
            is WallViewHolder -> onBindWallViewHolder(holder, position)
            is HeaderViewHolder -> onBindHeaderViewHolder(holder, position)
        }
    }

    /**
     * Bind the header list item to the object
     *
     * @param holder   WallAdapter.HeaderViewHolder
     *
     * @param position index of to bind on the list
     */
    private fun onBindHeaderViewHolder(holder: WallAdapter.HeaderViewHolder, position: Int) {
        // if no headerBanner then hide banner
        if (headerBanner == null) {
            // Return early so a recycled header keeps no banner content bound while hidden.
            holder.cardView.visibility = View.GONE
            return
        } else {
            // else join images and buttons to the banner values
            holder.cardView.visibility = View.VISIBLE
        }

        // set text on the button
        holder.negativeButton.text = headerBanner?.getNegativeText()
        holder.positiveButton.text = headerBanner?.getPositiveText()

        // set title text
        holder.topTitleTextView.text = headerBanner?.title

        // set the buttons click listeners
        holder.positiveButton.setOnClickListener { headerBanner?.onPositiveClick() }
        holder.negativeButton.setOnClickListener { headerBanner?.onNegativeClick() }

        // synchronize images
        headerBanner?.getImage1 { holder.photo1ImageView.setImageBitmap(it) }
        headerBanner?.getImage2 { holder.photo2ImageView.setImageBitmap(it) }
        headerBanner?.getImage3 { holder.photo3ImageView.setImageBitmap(it) }
        headerBanner?.getImage4 { holder.photo4ImageView.setImageBitmap(it) }
        headerBanner?.getImage5 { holder.photo5ImageView.setImageBitmap(it) }
        headerBanner?.getImageMore { holder.photoMoreImageView.setImageBitmap(it) }
    }

    /**
     * Bind the Wall list item to the object
     *
     * @param holder   WallAdapter.WallViewHolder
     *
     * @param position index of to bind on the list
     */
    private fun onBindWallViewHolder(holder: WallViewHolder, position: Int) {
        // load the button icons
        loadIcons(holder)

        // get wallable object at this position
        val w = wallables[if (headerBanner != null) position - 1 else position]

        // print feedbackId for troubleShoot
        Log.d("WallAdapter", "Load feed id: ${w.`object`.idStr}")

        // notify the wallable that it is loaded
        w.onItemLoaded(activity.backend)

        // hide price image views
        hidePricesImageViews(holder)

        // hide rate bar views
        hideRateBarViews(holder)

        // show top linear layout
        holder.topHeaderLinearLayout.visibility = View.VISIBLE

        // show bottom linear layout
        holder.bottomButtonsRelativeLayout.visibility = View.VISIBLE

        // show bottom body linear layout
        holder.bottomBodyLinearLayout.visibility = View.VISIBLE


        val wOwner = w.owner
        // load and customize top image owner
        wOwner?.displayedPhoto?.highURL?.let {
            // personIcon serves both as the placeholder while the owner photo loads and as the
            // final image when the owner has no high resolution photo URL.
            it.loadImageFromURL(activity, holder.topPhotoImageView, personIcon)
        } ?: holder.topPhotoImageView.setImageDrawable(personIcon)
        // The border color is the owner status color resource, falling back to colorSeventh when
        // there is no owner, stat or status.
        holder.topPhotoImageView.setBorderColor(activity.resources
                .getColor(wOwner?.userStat?.status?.color ?: R.color.colorSeventh))

        // load the body image view of object
        w.bodyImageURL?.takeIf { it.isNotEmpty() }?.let {
            // show the body image layout
            holder.bodyImageRelativeLayout.visibility = View.VISIBLE
            // hide Preview
            holder.previewRelativeLayout.visibility = View.GONE
            // load object image
            it.loadImageFromURL(activity, holder.bodyImageView, R.drawable.placeholder)
            // set on click listener
            holder.bodyImageView.setOnClickListener { w.onClick(activity) }

            // load the text under the image if exist
            w.bodyImageText?.takeIf { !it.isBlank() }?.let { bodyImageText ->
                // set text under image
                holder.bodyTextView.text = if (w.location != null && myLocation != null) {
                    "$bodyImageText - ${activity.getString(R.string.at)} ${myLocation.getDistance(w.location)}"
                } else {
                    // Without both the item location and a known user location, the text is shown
                    // alone with no distance suffix.
                    bodyImageText
                }
                // set icon on bodyTextView
                holder.bodyTextView.setCompoundDrawablesRelative(when (w.`object`.type) {
                    "Event" -> eventIcon
                    "Ride" -> rideIcon
                    else -> null
                }, null, null, null)
                // The text layout uses INVISIBLE rather than GONE when hidden, so its space under
                // the image stays reserved.
                holder.bodyTextLinearLayout.visibility = View.VISIBLE
                // hide the bodyTextLinearLayout if no bodyImageText
            } ?: kotlin.run { holder.bodyTextLinearLayout.visibility = View.INVISIBLE }
            // if none of condition is verified (no body image) then load url preview
        } ?: w.firstURLTagEntity?.let {
            // get title of the url preview
            val title = it.title ?: "no title"
            // show url preview relative
            holder.previewRelativeLayout.visibility = View.VISIBLE
            // hide body relative
            holder.bodyImageRelativeLayout.visibility = View.GONE
            // hide body text linear layout
            holder.bodyTextLinearLayout.visibility = View.INVISIBLE
            // load preview image
            it.previewURL.loadImageFromURL(activity, holder.previewURLImageView, R.drawable.placeholder)
            // prepare title mixing normal and bold text
            holder.previewTitleTextView.text = SpannableStringBuilder(title).apply {
                // Only the title part is bold; the host is appended after the span, so " - host"
                // stays in normal weight. For a title "News" and host "example.org" the text reads
                // "News - example.org" with "News" bold.
                setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(String.format(" - %s", it.originalHostURL))
            }
            // set highlighting if needed
            highlightText?.let {
                holder.previewTitleTextView.highlightText(it)
            }

            // set onClick listener on the link
            val onTagEntityClick = { view: View ->
                it.onTagEntityClick(activity)
            }

            // The same click handler is set on the preview image and the title, so both open the
            // tagged link.
            holder.previewURLImageView.setOnClickListener(onTagEntityClick)
            holder.previewTitleTextView.setOnClickListener(onTagEntityClick)
            // if not image to show then nothing show
        } ?: kotlin.run {
            // Reached when there is neither a non-empty body image URL nor a URL tag entity; every
            // body media area is hidden.
            holder.bodyImageRelativeLayout.visibility = View.GONE
            holder.previewRelativeLayout.visibility = View.GONE
            holder.bodyTextLinearLayout.visibility = View.INVISIBLE
        }

        // set title to the top under owner photo
        holder.topTitleTextView.text = null
        // The title is built as the owner name in bold, then a space, then the wallable title; it
        // is cleared first because append would otherwise add to the text left by a recycled
        // holder.
        wOwner?.let { owner ->
            SpannableString(owner.displayedName).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
            }.let { title ->
                holder.topTitleTextView.append(title)
            }
        }
        // The space is appended even when there is no owner, so the title may start with a space.
        holder.topTitleTextView.append(" ")
        w.getTitle(activity)?.let {
            holder.topTitleTextView.append(it)
        }
        // LinkMovementMethod is required for clickable spans inside the title to react to taps.
        holder.topTitleTextView.movementMethod = LinkMovementMethod.getInstance()

        // set highlighting if needed
        highlightText?.let {
            // Highlighting runs after the whole title is assembled so it can match across the name
            // and the title text.
            holder.topTitleTextView.highlightText(it)
        }

        // load user lifePlace city image flag if exist. Hide the image view if no flag image exist
        wOwner?.flag?.imageUrl?.let {
            it.loadImageFromURL(activity, holder.topFlagImageImageView, R.drawable.placeholder)

            // The flag view is made visible only after the load is started; without a flag URL it
            // goes INVISIBLE to keep the header alignment, and its drawable is cleared so a
            // recycled row does not show a previous owner's flag.
            holder.topFlagImageImageView.visibility = View.VISIBLE
        } ?: kotlin.run {
            holder.topFlagImageImageView.visibility = View.INVISIBLE
            holder.topFlagImageImageView.setImageDrawable(null)
        }

        // load objects subTitle
        if (wOwner?.livingPlaceName != null) {
            // The city icon is set at the end of the subtitle only when a living place name
            // exists; the other branch clears it so recycled rows do not keep the icon.
            holder.topSubtitleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, locationCityIcon, null)
            holder.topSubtitleTextView.text = w.createdDate?.getTimeAgo(activity) + " - " + wOwner.livingPlaceName

            // set highlighting if needed
            highlightText?.let {
                holder.topSubtitleTextView.highlightText(it)
            }
        } else {
            holder.topSubtitleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            holder.topSubtitleTextView.text = w.createdDate?.getTimeAgo(activity)
        }

        // status for user
        wOwner?.currentStatus?.let {
            holder.statusTextView.text = it.message
            holder.statusTextView.visibility = View.VISIBLE
        } ?: kotlin.run {
            // Hidden with GONE so the status line takes no space when the owner has no current
            // status.
            holder.statusTextView.visibility = View.GONE
        }

        // set owner onClick
        holder.topPhotoImageView.setOnClickListener {
            wOwner?.onClick(activity)
        }

        // check if feed has message to show
        if (!w.bodyMessage.isNullOrEmpty()) {
            // display message
            holder.bodyMessageView.visibility = View.VISIBLE
            // show it
            holder.bodyMessageView.setText(w.bodyMessage, w.bodyMessageTagEntities?.allTagEntities)
            // set highlighting if needed
            highlightText?.let {
                holder.bodyMessageView.highlightText(it)
            }
        } else {
            // The message text is reset before hiding so a recycled row does not keep a previous
            // message.
            holder.bodyMessageView.setText(null)
            holder.bodyMessageView.visibility = View.GONE
        }

        // update body visibility
        if (holder.bodyMessageView.visibility == View.GONE && holder.bodyImageView.visibility == View.GONE)
            // The whole body block is collapsed only when both the message view and the body image
            // view are GONE.
            holder.bodyLinearLayout.visibility = View.GONE
        else
            holder.bodyLinearLayout.visibility = View.VISIBLE

        // set nombre de like sous forme de text
        setTextLikeTextView(holder, w)

        // set nombre de comment sous forme de text
        setTextCommentTextView(holder, w)

        // set like et unlike
        if (w.`object`?.isLiked == true) {
            // The button state, text color and icon are set together here so the recycled toggle
            // matches the stored liked flag before any tap.
            holder.likeButton.isChecked = true
            holder.likeButton.setTextColor(activity.sharedApp?.primaryColor?.toColor()
                    ?: activity.resources.getColor(R.color.colorPrimary))
            holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null)
        } else {
            holder.likeButton.isChecked = false
            holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(unlikeIcon, null, null, null)
            holder.likeButton.setTextColor(activity.resources.getColor(R.color.colorFourth))
        }

        // set drop down menu listener
        if (dropDownMenuCallback != null) {
            holder.menuButton.setOnClickListener {
                // show popupMenu on touch
                dropDownMenuCallback?.onDropDownMenuClicked(
                        activity.backend, w, holder.menuButton
                )
            }
        }

        // set like
        holder.likeButton.setOnClickListener {
            // A ToggleButton flips its checked state before the click listener runs, so isChecked
            // here is already the new state the user asked for.
            val button = it as ToggleButton

            // like comment
            if (button.isChecked) {
                // tell server I liked this object
                w.postLike(activity.backend).subscribe()

                // change color of the button with primary color
                button.setTextColor(activity.sharedApp?.primaryColor?.toColor()
                        ?: activity.resources.getColor(R.color.colorPrimary))
                // change icon in button
                button.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null)

                // increase number like counter
                w.`object`?.likersTotal = w.`object`?.likersTotal?.plus(1) ?: 0
            } else {
                // tell server to delete like
                w.deleteLike(activity.backend)

                // update icon and color in the view
                button.setTextColor(activity.resources.getColor(R.color.colorFourth))
                button.setCompoundDrawablesWithIntrinsicBounds(unlikeIcon, null, null, null)

                // decrease number like counter
                w.`object`?.likersTotal = w.`object`?.likersTotal?.minus(1) ?: 0
            }

            // update liked status
            w.`object`?.isLiked = !(w.`object`?.isLiked ?: false)
            // update text of like
            setTextLikeTextView(holder, w)
        }

        // show list of users who liked
        holder.textLikeTextView.setOnClickListener {
            // load dialog to show list of users
            LikeDialogFragment.newInstance(activity.getString(R.string.users_who_liked) + " \"" +
                    getDialogTitle(holder) + "\"", w.`object` as Likable)
                    .show((activity as FragmentActivity).supportFragmentManager, "dialog")
        }

        // show comment in CommentActivity
        // if user defined comment button handler use this one else use the default showComments()
        val commentHandler = commentButtonHandler ?: { view: View ->
            showComments(holder, w)
        }
        // Comment button and comment count text share one handler: the caller's handler when
        // given, otherwise opening the comment screen.
        holder.commentButton.setOnClickListener { commentHandler(it) }
        holder.textCommentTextView.setOnClickListener { commentHandler(it) }

        // compute public or group view
        if (w.isPublic) {
            // Public wallables show the globe icon and scope text; others clear the icon and keep
            // the text INVISIBLE so the row layout does not shift.
            holder.scopeImageView.setImageDrawable(globeIcon)
            holder.scopeTextView.visibility = View.VISIBLE
        } else {
            holder.scopeImageView.setImageDrawable(null)

            holder.scopeTextView.visibility = View.INVISIBLE
        }

        // badge for the wall object (like pinned)
        w.badge?.let { badge ->
            when (badge) {
                // Only the pinned badge has an icon; any other badge, or no badge, hides the badge
                // image.
                WallActivity.Badge.PINNED -> {
                    holder.badgeImage.setImageDrawable(pinnedBadgeIcon)
                    holder.badgeImage.visibility = View.VISIBLE
                }
                else -> {
                    holder.badgeImage.visibility = View.GONE
                }
            }
        } ?: kotlin.run {
            holder.badgeImage.visibility = View.GONE
        }

        // feed a commment preview to the object
        if (showCommentsPreview) {
            // The preview block is left untouched when showCommentsPreview is false, so its views
            // keep their layout state.
            val lastComments = w.`object`?.commentsSamples
            // show comments if exist
            if (lastComments != null && lastComments.isNotEmpty()) {
                // The sample list is trimmed by case. With samples [a, b, c, d]: a body image
                // gives takeLast(3).reversed() = [d, c, b]; otherwise, with commentsTotal of 3 or
                // more, takeLast(3).drop(1) = [c, d]; otherwise the whole list reversed, [d, c, b,
                // a].
                val finalSubList = when {
                // display only last 3 comment if there is a body image
                    w.bodyImageURL != null -> lastComments.takeLast(3).reversed()
                // display only 2 comment if 3 or more comments
                    w.`object`.commentsTotal?.let { it >= 3 } ?: false -> lastComments.takeLast(3).drop(1)
                    else -> lastComments.reversed()
                }

                // set comment adapter
                val adapter = CommentSampleAdapter(activity, finalSubList, { showComments(holder, w) })
                // set on touch listener which load object CommentActivity
                holder.commentsListView.setOnItemClickListener { parent, view, position, id -> showComments(holder, w) }
                // make sur layout is visible
                holder.commentsRelativeLayout.visibility = View.VISIBLE
                // provide preview adapter to be view
                holder.commentsListView.adapter = adapter

                // refresh the comments list layout once the adapter is set
                Observable.just(1)
                        .delay(200, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { holder.commentsListView.requestLayout() }
            } else {
                // set null adapter
                holder.commentsListView.adapter = null
                // set visibility to gone
                holder.commentsRelativeLayout.visibility = View.GONE
            }
        }

    }

    // return the size of the list
    override fun getItemCount(): Int {

        return wallables.size + if (headerBanner != null) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {

        // The header type is returned when a banner is set, at position 0, before the wallables.
        return if (headerBanner != null && position == 0) {
            TYPE_HEADER
        } else {
            TYPE_ITEM
        }
    }

    fun setDropDownMenuCallback(dropDownMenuCallback: PopupMenuCallback<Wallable>) {
        this.dropDownMenuCallback = dropDownMenuCallback
    }

    /**
     * Start a comment activity for the given feed
     *
     * @param holder view to get data
     * @param wallableObject  feedBack
     */
    private fun showComments(holder: WallViewHolder, wallableObject: Wallable) {
        // The comment screen receives the dialog title and the wallable object; the object must
        // implement Serializable or the cast throws.
        val intent = Intent(activity, CommentActivity::class.java).apply {
            // add title for the comment
            putExtra("title", getDialogTitle(holder))
            // send the comment object to the newt Activity
            putExtra("commentable", wallableObject.`object` as Serializable)
        }
        // load Comment Activity with the intent
        activity.startActivity(intent)
    }

    /**
     * Load the icon to the holder views, from set of icons
     *
     * @param holder object holder
     */
    private fun loadIcons(holder: WallViewHolder) {
        holder.commentButton.setCompoundDrawables(commentIcon, null, null, null)

        holder.menuButton.setImageDrawable(menuIcon)
    }

    private fun setTextLikeTextView(holder: WallViewHolder, w: Wallable) {
        // The count text follows likersTotal: 0 or less shows the "no one like" string, 1 uses the
        // singular string, above 1 the plural, e.g. 3 gives "3 likes" per the resource text.
        val nombreLike = w.`object`.likersTotal
        val nombre = activity.resources.getString(R.string.no_one_like)
        if (nombreLike >= 1) {
            val str = if (nombreLike == 1) {
                activity.resources.getString(R.string._like)
            } else if (nombreLike > 1) {
                activity.resources.getString(R.string.likes)
            } else {
                nombre
            }
            // The number is formatted before the word, as "%d %s".
            holder.textLikeTextView.text = String.format("%d %s", nombreLike, str)
        } else
            holder.textLikeTextView.text = nombre
    }

    // The dialog title is the body message text when it is non-empty, otherwise the full top title
    // text.
    private fun getDialogTitle(holder: WallViewHolder) =
            holder.bodyMessageView.text?.toString()?.takeIf { it.isNotEmpty() } ?: holder.topTitleTextView.text.toString()

    private fun setTextCommentTextView(holder: WallViewHolder, w: Wallable) {
        // Same rule as the like counter: 0 or less shows the no comment string, 1 singular, above
        // 1 plural.
        val nombreComment = w.`object`.commentsTotal
        val nombre = activity.resources.getString(R.string.no_comment)
        if (nombreComment >= 1) {
            val str = if (nombreComment == 1) {
                activity.resources.getString(R.string.comment)
            } else if (nombreComment > 1) {
                activity.resources.getString(R.string.comments)
            } else {
                nombre
            }
            holder.textCommentTextView.text = String.format("%d %s", nombreComment, str)
        } else
            holder.textCommentTextView.text = nombre
    }

    private fun showPricesImageViews(holder: WallViewHolder) {
        holder.bodyPriceLinearLayout.visibility = View.VISIBLE
    }

    private fun showRateBarViews(holder: WallViewHolder) {
        holder.bodyRateLinearLayout.visibility = View.VISIBLE
    }

    private fun hidePricesImageViews(holder: WallViewHolder) {
        holder.bodyPriceLinearLayout.visibility = View.GONE
    }

    private fun hideRateBarViews(holder: WallViewHolder) {
        holder.bodyRateLinearLayout.visibility = View.GONE
    }

    /**
     * Synchronise display action to the view of the given holder to the wallable object
     *
     * @param holder object wallView holder
     * @param w      the object to be displayed
     */
    private fun doDisplayActions(holder: WallViewHolder, w: Wallable) {
        // check if Display type object
        val display: Display = w.`object` as? Display ?: return

        // A negative price means the price is absent. With both prices present the original is
        // struck through: 12.5 and 9.99 show "12.50€" crossed out and "9.99€".
        if (display.originalPrice >= 0 && display.discountPrice >= 0) {
            // add crossing text
            val content = String.format("%.2f€", display.originalPrice)
            val text = SpannableString(content)
            text.setSpan(StrikethroughSpan(), 0, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            holder.bodyOriginalPricePriceTextView.text = text
            holder.bodyDiscountPriceTextView.text = String.format("%.2f€", display.discountPrice)
            holder.bodyDiscountPriceTextView.setCompoundDrawablesRelative(null, null, buyIcon, null)

            showPricesImageViews(holder)
        } else if (display.originalPrice >= 0 && display.discountPrice < 0) {
            // With only an original price, it is shown plain and the discount text is cleared.
            holder.bodyOriginalPricePriceTextView.text = String.format("%.2f€", display.originalPrice)
            holder.bodyDiscountPriceTextView.text = null
            holder.bodyDiscountPriceTextView.setCompoundDrawablesRelative(null, null, buyIcon, null)

            showPricesImageViews(holder)
        }

        // A rate of 0 with no rate text hides the rate views; a rate of -1 with text shows only
        // the text and hides the bar.
        if (display.rate == 0 && (display.rateText == null || display.rateText!!.isEmpty())) {
            hideRateBarViews(holder)
        } else if (display.rate == -1 && display.rateText != null && display.rateText!!.isNotEmpty()) {
            holder.bodyRate.visibility = View.GONE
            holder.bodyRateText.text = display.rateText
        } else if (display.rate >= 0) {
            holder.bodyRateLinearLayout.setOnClickListener { w.onClick(activity) }
            // The stored rate is halved for the bar, so a rate of 8 shows 4 stars.
            holder.bodyRate.rating = display.rate / 2f
            holder.bodyRateText.text = display.rateText
            holder.bodyRate.visibility = View.VISIBLE
            // show rateBar
            showRateBarViews(holder)
        } else {
            // Any other combination, such as a negative rate other than -1 or -1 without text,
            // hides the rate views.
            hideRateBarViews(holder)
        }
    }

    /**
     * View holder wrapper for a wallable object (WallAdapter) which use a RecyclerView
     *
     * @param v object view
     */
    class WallViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        // hold header view (photo, title, subtitle)
        var topHeaderLinearLayout: LinearLayout = v.findViewById(R.id.top_header) as LinearLayout
        // hold buttons view (like and comment)
        var bottomButtonsRelativeLayout: RelativeLayout = v.findViewById(R.id.bottom_buttons) as RelativeLayout
        // hold body view (image and message)
        var bottomBodyLinearLayout: LinearLayout = v.findViewById(R.id.bottom_body) as LinearLayout
        // owner photo
        var topPhotoImageView: RoundedImageView = v.findViewById(R.id.top_photo) as RoundedImageView
        // owner city flag image
        var topFlagImageImageView: ImageView = v.findViewById(R.id.top_flag_image) as ImageView
        // status for the object owner
        var statusTextView: TextView = v.findViewById(R.id.status) as TextView
        // subtitle for the object, which contain owner city and object date
        var topSubtitleTextView: TextView = v.findViewById(R.id.top_subtitle) as TextView
        // button which add like to the wallable object
        var likeButton: ToggleButton = v.findViewById(R.id.like) as ToggleButton
        // button which shows the comments of the wallable object
        var commentButton: Button = v.findViewById(R.id.comment) as Button
        // text which display how people liked the given wallable object
        var textLikeTextView: TextView = v.findViewById(R.id.text_like) as TextView
        // text which display how people comment the given wallable object
        var textCommentTextView: TextView = v.findViewById(R.id.text_comment) as TextView
        // hold the title of the wallable object
        var topTitleTextView: TextView = v.findViewById(R.id.top_title) as TextView
        // hold the image of the body
        var bodyImageRelativeLayout: RelativeLayout = v.findViewById(R.id.body_image_relative_layout) as RelativeLayout
        // hold the prices in the body
        var bodyPriceLinearLayout: LinearLayout = v.findViewById(R.id.body_price_linear_layout) as LinearLayout
        // text which show the original price of the product (crossed when there is a discount price)
        var bodyOriginalPricePriceTextView: TextView = v.findViewById(R.id.body_original_price_image) as TextView
        // text which show the discount price of the product
        var bodyDiscountPriceTextView: TextView = v.findViewById(R.id.body_discount_price_image) as TextView
        // image of the body
        var bodyImageView: ImageView = v.findViewById(R.id.body_image) as ImageView
        // body text wallable message
        var bodyMessageView: TagEntityTextView = v.findViewById(R.id.body_message) as TagEntityTextView
        // text under body image
        var bodyTextView: TextView = v.findViewById(R.id.body_text) as TextView
        // linearlayout which contain body text in the bottom of the body image
        var bodyTextLinearLayout: LinearLayout = v.findViewById(R.id.body_text_linear_layout) as LinearLayout
        // body message view
        var bodyLinearLayout: LinearLayout = v.findViewById(R.id.body) as LinearLayout
        // drop down menu button
        var menuButton: ImageButton = v.findViewById(R.id.menu_button) as ImageButton
        // hold the preview comment relative layout in the bottom of the wallable object
        var commentsRelativeLayout: RelativeLayout = v.findViewById(R.id.comments_relative_layout) as RelativeLayout
        // hold comment samples
        var commentsListView: MyNestedListView = v.findViewById(R.id.comments_list_view) as MyNestedListView
        // layout which contain image and title preview
        var previewRelativeLayout: RelativeLayout = v.findViewById(R.id.preview_relative_layout) as RelativeLayout
        /**
         * Image shown for the URL preview.
         */
        var previewURLImageView: RoundedImageView = v.findViewById(R.id.preview_url_image) as RoundedImageView
        // text view which contain the title on the preview image
        var previewTitleTextView: TextView = v.findViewById(R.id.preview_title) as TextView
        // public image scope view
        var scopeImageView: ImageView = v.findViewById(R.id.scope_image_view) as ImageView
        // text public scope which give info about wallable object privacy
        var scopeTextView: TextView = v.findViewById(R.id.scope_text_view) as TextView
        // hold image rate related view
        var bodyRateLinearLayout: LinearLayout = v.findViewById(R.id.body_rate_linear_layout) as LinearLayout
        /**
         * Rating bar and its text inside the rate layout.
         */
        var bodyRate: RatingBar = v.findViewById(R.id.body_rate) as RatingBar
        var bodyRateText: TextView = v.findViewById(R.id.body_rate_text) as TextView
        // hold badge
        var badgeImage: ImageView = v.findViewById(R.id.badge_image) as ImageView
    }

    /**
     * View holder wrapper for the banner header of the adapter, as the same way than WallViewHolder
     *
     * @param v view corresponding to the header banner object
     */
    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Holds the banner views; the card is hidden or shown as a whole depending on whether a
         * banner is set.
         */
        val cardView: CardView = v.findViewById(R.id.card_view) as CardView
        val topTitleTextView: TextView = v.findViewById(R.id.top_title) as TextView
        val negativeButton: Button = v.findViewById(R.id.negative_button) as Button
        val positiveButton: Button = v.findViewById(R.id.positive_button) as Button
        val photo1ImageView: RoundedImageView = v.findViewById(R.id.photo_1) as RoundedImageView
        val photo2ImageView: RoundedImageView = v.findViewById(R.id.photo_2) as RoundedImageView
        val photo3ImageView: RoundedImageView = v.findViewById(R.id.photo_3) as RoundedImageView
        val photo4ImageView: RoundedImageView = v.findViewById(R.id.photo_4) as RoundedImageView
        val photo5ImageView: RoundedImageView = v.findViewById(R.id.photo_5) as RoundedImageView
        val photoMoreImageView: RoundedImageView = v.findViewById(R.id.photo_more) as RoundedImageView
    }

    // View type values returned by getItemViewType and matched in onCreateViewHolder; any other
    // value throws.
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }
}
