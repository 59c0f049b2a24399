/*
 * Shows one ride-share point of interest, loaded by the id passed in the launching intent, and
 * lets the user rate it, add photos, share it or start a conversation. onCreate reads the extras,
 * wires the collapsing app bar and swipe-to-refresh, then calls refresh. refresh empties the
 * shared lists mImages and mReviews and starts three async loads: details, photos and reviews.
 * Loaded reviews flow through initReviewsLinearLayout into addReview, which keeps mReviews and the
 * adapter positions aligned. Photo upload runs selectPhoto, then onActivityResult, then sendPhoto,
 * which hands the file to ImageUploaderIntentService.
 */
package io.dravitra.u470584465854a929095.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatRatingBar
import android.support.v7.widget.CardView
import android.support.v7.widget.ShareActionProvider
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.adapters.SimpleCommentAdapter
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.isFullyExpanded
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AccountPersistence
import io.dravitra.u470584465854a929095.rest.models.BaseLocation
import io.dravitra.u470584465854a929095.rest.models.Conversation
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.rest.models.RideShareReview
import io.dravitra.u470584465854a929095.rest.models.TagEntities
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.services.ImageUploaderIntentService
import io.dravitra.u470584465854a929095.utils.DimensionUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.PhotoEditUtils
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils
import io.dravitra.u470584465854a929095.views.MyAppBarLayout
import io.dravitra.u470584465854a929095.views.MyCollapsingToolbarLayout

import java.io.Serializable

import me.relex.circleindicator.CircleIndicator

import rx.Observable

/**
 * Needs an ID extra; without it the screen shows an error toast and closes in onCreate before any
 * backend call is made.
 */
class RideSharePointOfInterestActivity : BaseActivity() {

    /**
     * Read once, on first access; every backend call in this class is keyed by this value.
     */
    internal val mId: String? by lazy {
        intent.extras.getString(ID, null)
    }
    /**
     * Created in onCreate over mReviews, so adapter position i is mReviews[i]; addReview relies on
     * that.
     */
    private var adapter: SimpleCommentAdapter? = null

    /**
     * Stays null until assigned; refresh only reaches it through a safe call, so before then the
     * notification is skipped.
     */
    internal var mPagerAdapter: PagerAdapter? = null
    /**
     * Taken from the share menu item in onCreateOptionsMenu, so it is null until the options menu
     * has been built.
     */
    internal var mShareActionProvider: ShareActionProvider? = null
    /**
     * Every view binding is optional, so nearly every access below goes through a safe call and a
     * missing view is skipped.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout? by bindOptionalView(
            R.id.swipe_refresh_layout)
    private val nestedScrollView: NestedScrollView? by bindOptionalView(R.id.nested_scroll_view)
    private val collapsingToolbar: MyCollapsingToolbarLayout? by bindOptionalView(R.id.collapsing_toolbar)
    private val myAppBarLayout: MyAppBarLayout? by bindOptionalView(R.id.appbar_layout)

    internal val ownerLinearLayout: LinearLayout? by bindOptionalView(R.id.owner_linear_layout)
    internal val ownerPhotoImageView: RoundedImageView? by bindOptionalView(R.id.owner_photo)
    internal val createdByTextView: TextView? by bindOptionalView(R.id.created_by)
    internal val titleTextView: TextView? by bindOptionalView(R.id.title)
    internal val descriptionTextView: TextView? by bindOptionalView(R.id.description)
    internal val addressTextView: TextView? by bindOptionalView(R.id.address)
    private val totalNoteTextView: TextView? by bindOptionalView(R.id.total_note)
    private val totalReviewersTextView: TextView? by bindOptionalView(R.id.total_reviewers)
    internal val poiTypeTextView: TextView? by bindOptionalView(R.id.poi_type)
    internal val poiTypeIconImageView: ImageView? by bindOptionalView(R.id.poi_type_icon)
    private val rateBar: RatingBar? by bindOptionalView(R.id.rate_bar)
    internal val mapImageButton: ImageButton? by bindOptionalView(R.id.map_button)

    internal val viewPagerIndicator: CircleIndicator? by bindOptionalView(R.id.view_pager_indicator)
    internal val viewPager: ViewPager? by bindOptionalView(R.id.view_pager)
    internal val addPhotoButton: ImageButton? by bindOptionalView(R.id.add_photo_button)
    internal val shareButton: ImageButton? by bindOptionalView(R.id.share_button)

    internal val editCardView: CardView? by bindOptionalView(R.id.edit_card_view)
    internal val editButton: ImageButton? by bindOptionalView(R.id.edit_button)
    internal val contactMeCardView: CardView? by bindOptionalView(R.id.contact_me_card_view)
    internal val contactMeButton: Button? by bindOptionalView(R.id.contact_me_button)

    internal val myRateBar: AppCompatRatingBar? by bindOptionalView(R.id.my_rate_bar)
    internal val messageLinearLayout: LinearLayout? by bindOptionalView(R.id.message_linear_layout)
    internal val rateMessageEditText: EditText? by bindOptionalView(R.id.rate_message)
    private val sendRateButton: ImageButton? by bindOptionalView(R.id.send_rate)
    private val showMoreReviewsButton: Button? by bindOptionalView(R.id.show_more_reviews_button)
    private val allReviewsLinearLayout: LinearLayout? by bindOptionalView(
            R.id.all_reviews_linear_layout)
    private val reviewsLinearLayout: LinearLayout? by bindOptionalView(R.id.reviews_linear_layout)
    private val emptyContentTextView: TextView? by bindOptionalView(R.id.empty_content)
    private val progressBar: ProgressBar? by bindOptionalView(R.id.progress_bar)
    /**
     * Loaded lazily from local persistence; used to find the user's own review and to name new
     * conversations.
     */
    internal val mAccount: User by lazy {
        AccountPersistence(this).find()
    }

    /**
     * Element type is Any; refresh empties it before photos are reloaded.
     */
    internal val mImages = ArrayList<Any>()
    /**
     * Reviews in display order; contains() here is the duplicate guard in addReview, so it depends
     * on RideShareReview equality.
     */
    private val mReviews = ArrayList<RideShareReview>()

    override fun onCreate(savedInstanceState: Bundle?) {

        // Sets the content layout, which must happen before loadIcons and any bound view is
        // touched.
        super.onCreateWithViewId(savedInstanceState, R.layout.activity_rideshare_point_of_interest)
        loadIcons()
        mActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        mActionBar?.apply {
            // Falls back to the generic point-of-interest label when no TITLE extra was given.
            setTitle(intent.extras.getString(TITLE, null) ?: getString(
                    R.string.point_of_interest))
        }
        titleTextView?.text = mActionBar?.title
        descriptionTextView?.text = intent.extras.getString(NOTE, null)

        // Checked after the title and note are shown, so a missing id still fails before any
        // listener or request is set up.
        if (mId == null) {
            Toast.makeText(this, R.string.an_error_occured, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        adapter = SimpleCommentAdapter(this, mReviews)
        // Both locals are captured by the listener below and persist across callbacks; -1 means
        // the scroll range has not been read yet.
        var isShow = true
        var scrollRange = -1
        myAppBarLayout?.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout,
                                         verticalOffset: Int) {
                // The range is read on the first callback and cached, since it is only known after
                // layout.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // Offset runs from 0 (expanded) to minus the range (collapsed); e.g. range 300 and
                // offset -300 sum to 0, so the title appears, while offset -100 sums to 200 and
                // blanks it once.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar?.title = mActionBar?.title
                    isShow = true
                } else if (isShow) {
                    // blank title while the toolbar is expanded
                    collapsingToolbar?.title = " "
                    isShow = false
                }
            }
        })

        swipeRefreshLayout?.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryComplementaryOneWithoutOpacity,
                R.color.colorPrimaryComplementaryTwoWithoutOpacity)
        // Set the listener to be notified when a refresh is triggered via the
        // swipe
        // gesture.
        swipeRefreshLayout?.setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        // The spinner is cleared right after the loads are started, not when they
                        // finish, because each load completes asynchronously.
                        refresh(mId!!)
                        swipeRefreshLayout?.isRefreshing = false
                    }
                })
        // A second listener on the same app bar: pull-to-refresh is allowed only while the bar is
        // fully expanded, so a downward drag on a collapsed bar expands it instead of refreshing.
        myAppBarLayout?.addOnOffsetChangedListener(
                object : AppBarLayout.OnOffsetChangedListener {
                    override fun onOffsetChanged(appBarLayout: AppBarLayout,
                                                 verticalOffset: Int) {
                        if (myAppBarLayout != null) {
                            swipeRefreshLayout!!.isEnabled = myAppBarLayout!!.isFullyExpanded()
                        }
                    }
                })

        // Initial load; the same path is reused by pull-to-refresh.
        refresh(mId!!)

    }

    /**
     * The lists and the review views are cleared before reloading. Without this, addReview's
     * duplicate check and the adapter positions would keep reviews from the previous load. The
     * pager is told at once that its images went, before the next layout pass counts them.
     */
    internal fun refresh(id: String) {
        mImages.clear()
        mPagerAdapter?.notifyDataSetChanged()
        mReviews.clear()
        reviewsLinearLayout?.removeAllViews()
        init(id)
        initViewPager(id)
        initReview(id)
    }

    /**
     * A null location yields a one-item observable with the "not found" text; otherwise the
     * address lookup is prepared for async use.
     */
    internal fun getAddress(location: BaseLocation?): Observable<String> {
        return if (location == null) {
            Observable.just(getString(R.string.not_found))
        } else location.getCompleteAddressObservable(this)?.prepareAsync()!!

    }

    private fun init(id: String) {
        backend.pointOfInterestDetail.get(id).subscribeAsync(InitDetailSubscriber(this, id))
    }

    /**
     * A null user returns quietly with no dialog.
     */
    internal fun goToPrivateConversation(user: User?) {
        if (user == null) {
            return
        }
        val dialog = ProgressDialogUtils.getSimpleIndeterminate(this,
                R.string.conversation, R.string.conversation_creation_in_progress, true)
        dialog.show()
        // The conversation is named from both the other user and the current account, but only the
        // other user is passed as a member.
        backend.conversation.post(
                Conversation(NewConversationActivity.getNamesOld(listOf(user, mAccount)), listOf(user)))
                .subscribeAsync({ throwable ->
                    throwable.printStackTrace()
                    dialog.cancel()
                    Toast.makeText(this,
                            getString(R.string.an_error_occured), Toast.LENGTH_LONG).show()

                }, { conversation ->
                    dialog.cancel()
                    val intent = Intent(this,
                            ConversationActivity::class.java)
                    // ConversationActivity receives the new conversation's id under the "id"
                    // extra.
                    intent.putExtra("id", conversation.id as Serializable)
                    startActivity(intent)
                })
    }

    private fun initReview(id: String) {
        // Called after reviews load and also handed to the error handler, so the user's rate bar
        // is activated on both paths.
        val activateMyRateBar: () -> AppCompatRatingBar? = ActivateMyRateBarFunction(this)
        // Rebound on every refresh so the click always targets the current id.
        sendRateButton?.setOnClickListener(SendRateClickListener(this, id))
        backend
                .pointOfInterestReview.list(id).subscribeAsync(
                        ReviewLoadErrorHandler(activateMyRateBar)) { reviews ->
                    totalReviewersTextView?.text = "${reviews.size} ${getString(
                            R.string.reviews)}"
                    // With no reviews the text shows 2.5 and rateBar keeps its previous value.
                    if (reviews.isEmpty()) {
                        totalNoteTextView?.text = "2.5"
                    } else {
                        var total = 0
                        // Rates are summed on a 0-10 scale, with a missing rate counted as 5.
                        reviews.iterator().forEach { total += it.rate ?: 5 }
                        // Halving maps the sum onto five stars before averaging; e.g. rates 8 and
                        // 6 give 14 / 2 / 2 = 3.5.
                        val rate = total / 2.0f / if (reviews.size > 0) reviews.size else 1
                        rateBar?.rating = rate
                        totalNoteTextView?.text = String.format("%.1f", rate)
                    }

                    // Only the first review by the current account pre-fills the user's own bar
                    // and message.
                    reviews.firstOrNull { it.userId == mAccount.id }?.let {
                        // 0 stays 0, 1-10 is halved (7 becomes 3.5), and any other value,
                        // including null, shows 2.5.
                        myRateBar?.rating = when (it.rate) {
                            0 -> 0f
                            in 1..10 -> it.rate!! / 2.0f
                            else -> 2.5f
                        }
                        rateMessageEditText?.setText(it.message)
                    }
                    initReviewsLinearLayout(reviews)
                    activateMyRateBar()

                }
    }

    private fun loadIcons() {
        mapImageButton?.setImageDrawable(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_location_on,
                        R.color.colorPrimary).sizeDp(24))
        sendRateButton?.setImageDrawable(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_send,
                        R.color.colorFifth).sizeDp(24))
        addPhotoButton?.setImageDrawable(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_add_a_photo,
                        R.color.colorPrimary).sizeDp(24))
        shareButton?.setImageDrawable(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_share,
                        R.color.colorPrimary).sizeDp(24))
        editButton?.setImageDrawable(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_edit,
                        R.color.colorPrimary).sizeDp(24))
        contactMeButton?.setCompoundDrawables(
                IconUtils.getIcon(this, GoogleMaterial.Icon.gmd_mail,
                        R.color.colorSeventh).sizeDp(24), null, null, null)
    }

    /**
     * Inflates the menu and keeps the share item's provider for later share intents.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.rideshare_point_of_interest, menu)

        val shareItem = menu.findItem(R.id.share)
        mShareActionProvider = MenuItemCompat.getActionProvider(
                shareItem) as ShareActionProvider
        return true
    }

    /**
     * Plain-text ACTION_SEND whose body comes from the point of interest's own share text.
     */
    internal fun getShareIntent(poi: RideSharePointOfInterest): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                poi.getShareText(this, sharedApp))
        return shareIntent
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The parameter receives the point-of-interest id from refresh.
     */
    private fun initViewPager(trackingId: String) {
        backend
                .pointOfInterestPhoto.list(trackingId).subscribeAsync(PhotoListSubscriber(this))

    }

    private fun initReviewsLinearLayout(reviews: List<RideShareReview>) {

        // Only the first three reviews are shown at first; addReview records them in mReviews.
        reviews.take(3).forEach { addReview(it) }
        // Makes the review block visible from transparent, then animates it to full opacity while
        // shifting it down by its own height.
        val showAllReviews = {
            allReviewsLinearLayout?.apply {
                visibility = View.VISIBLE
                alpha = 0f
                animate()
                        .translationY(height.toFloat())
                        .alpha(1.0f)
            }
        }

        // No reviews shows the empty text; one or two hide the button; three or more show "show
        // more", including exactly three, where every review is already displayed.
        if (reviews.size == 0) {
            emptyContentTextView?.visibility = View.VISIBLE
            showMoreReviewsButton?.visibility = View.GONE
        } else if (reviews.size < 3) {
            emptyContentTextView?.visibility = View.GONE
            showMoreReviewsButton?.visibility = View.GONE
        } else {
            emptyContentTextView?.visibility = View.GONE
            showMoreReviewsButton?.visibility = View.VISIBLE
        }
        showAllReviews()

        showMoreReviewsButton?.setOnClickListener {
            progressBar?.visibility = View.VISIBLE
            emptyContentTextView?.visibility = View.GONE
            showMoreReviewsButton?.visibility = View.GONE
            // Reversed, so the remaining reviews are appended newest-last-first; the three already
            // shown are skipped by addReview's duplicate check. E.g. A-E: A, B, C are shown, then
            // E and D are appended.
            reviews.reversed()
                    .forEach { addReview(it, true) }
            progressBar?.visibility = View.GONE
            // Reached only if nothing was ever added, in which case the empty text returns.
            if (mReviews.size == 0) {
                emptyContentTextView?.visibility = View.VISIBLE
                return@setOnClickListener
            }
            showAllReviews()
        }
    }

    /**
     * Adds one review view preceded by a thin separator, skipping reviews already in mReviews.
     */
    private fun addReview(review: RideShareReview, scrollToTheView: Boolean = false) {
        if (mReviews.contains(review)) return
        // Must be added before getView below, since the view is requested at the last index.
        mReviews.add(review)
        reviewsLinearLayout?.apply {
            //add separator
            addView(View(this@RideSharePointOfInterestActivity).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DimensionUtils.dpToHeight(context, .1f))
                setBackgroundColor(context.resources
                        .getColor(R.color.colorSixth))
            })
        }
        // mReviews.size - 1 is the review just added, matching the adapter's position.
        reviewsLinearLayout?.addView(adapter?.getView(mReviews.size - 1, null, null))
        // Used by "show more" so each appended review scrolls into view.
        if (scrollToTheView) nestedScrollView?.fullScroll(View.FOCUS_DOWN)
    }

    internal fun selectPhoto() {
        try {
            // The chosen URI is stored in selectedImageUri; onActivityResult later needs it to
            // read the result.
            PhotoEditUtils.requestImageIntent(this) { uri -> selectedImageUri = uri }
        } catch (e: Exception) {
            // Any failure to start the picker is printed and swallowed, so nothing happens on
            // screen.
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the stored URI and hands the image to ImageResultCallback, so selectPhoto must
        // run first in this activity instance.
        PhotoEditUtils.onImageActivityResult(this, requestCode, resultCode, data,
                selectedImageUri, ImageResultCallback(this))
    }

    /**
     * Only queues the upload; the result returns as soon as the service starts, not when the
     * upload finishes.
     */
    internal fun sendPhoto(id: String, imageUri: Uri, photoTitle: String?,
                           tagEntities: TagEntities?): Boolean {
        val uploadService = Intent(this,
                ImageUploaderIntentService::class.java)
        uploadService.putExtra(ImageUploaderIntentService.ID, id)
        uploadService.putExtra(ImageUploaderIntentService.UPLOAD_SELECTOR,
                ImageUploaderIntentService.UPLOAD_SELECT_RIDESHARE_POI_PHOTO)
        uploadService.putExtra(ImageUploaderIntentService.PHOTO_NAME, photoTitle)
        uploadService.putExtra(ImageUploaderIntentService.IMAGE_PATH, imageUri)
        // Tag entities are attached only when present; the service receives no TAG_ENTITIES extra
        // otherwise.
        if (tagEntities != null) {
            uploadService.putExtra(ImageUploaderIntentService.TAG_ENTITIES,
                    tagEntities as Serializable)
        }
        startService(uploadService)
        return true

    }

    /**
     * Extra keys read in onCreate and by mId; callers launching this screen must use them.
     */
    companion object {

        val ID = "id"
        val TITLE = "title"
        val NOTE = "note"

    }

}
