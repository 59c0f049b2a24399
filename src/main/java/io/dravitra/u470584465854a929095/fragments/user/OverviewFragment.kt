/*
 * Shows a user's profile overview inside UserActivity and keeps it in step with that activity's
 * obsUser stream. onViewCreated applies the app colours and icons, then subscribes to obsUser
 * twice. One subscription fills the distance and presentation views, and the other fetches stats
 * from the backend and fills the remaining fields. It also wires the friends, share and
 * send-message buttons. onCreate turns on the options menu, and onCreateOptionsMenu finds the
 * add-friend item and subscribes again so that the item's icon and click action follow each
 * emitted user. Every view is bound optionally, so every write goes through a null-safe call and
 * is skipped when the layout lacks that view.
 */
package io.dravitra.u470584465854a929095.fragments.user

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.ConversationActivity
import io.dravitra.u470584465854a929095.activities.NewConversationActivity
import io.dravitra.u470584465854a929095.activities.UserActivity
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getTimeAgoWithoutAgo
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.models.AccessControl
import io.dravitra.u470584465854a929095.rest.models.Conversation
import io.dravitra.u470584465854a929095.rest.models.Feature
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LanguageUtils
import io.dravitra.u470584465854a929095.utils.ProgressDialogUtils
import io.dravitra.u470584465854a929095.utils.TimeAgo

import java.util.Arrays

/**
 * The host must be a UserActivity, because the colours, the user stream, the backend and the pager
 * are all read from it through the userActivity cast.
 */
class OverviewFragment : Fragment() {

    companion object {
        private const val TAG = "OverviewFragment"
    }

    /**
     * The flag views are filled only for a user whose flag has text. Each of these bindings is
     * null when the inflated layout has no view with that id.
     */
    private val flagCardView: CardView? by bindOptionalView(R.id.flag_card_view)
    private val flagImageView: RoundedImageView? by bindOptionalView(R.id.flag_image)
    private val flagTextView: TextView? by bindOptionalView(R.id.flag_text)
    private val flagDescriptionTextView: TextView? by bindOptionalView(R.id.flag_description)
    private val flagButtonCardView: CardView? by bindOptionalView(R.id.flag_button_card_view)
    private val flagButton: ImageButton? by bindOptionalView(R.id.flag_button)

    /**
     * Profile fields and buttons. These are filled from the user and the stats on each emission,
     * or wired once in onViewCreated.
     */
    private val friendsButton: Button? by bindOptionalView(R.id.friends)
    private val memberSinceTextView: TextView? by bindOptionalView(R.id.member_since)
    private val statusTextView: TextView? by bindOptionalView(R.id.status)
    private val statusIconImageButton: ImageButton? by bindOptionalView(R.id.status_icon)
    private val livingTextView: TextView? by bindOptionalView(R.id.living)
    private val ageTextView: TextView? by bindOptionalView(R.id.age)
    private val sexTextView: TextView? by bindOptionalView(R.id.sex)
    private val sendMessageButton: Button? by bindOptionalView(R.id.send_message)
    private val presentationCardView: CardView? by bindOptionalView(R.id.presentation_card_view)
    private val presentationTitleTextView: TextView? by bindOptionalView(R.id.presentation_title)
    private val presentationTextView: TextView? by bindOptionalView(R.id.presentation)
    private val shareButton: Button? by bindOptionalView(R.id.share_button)
    private val topSeparatorView: View? by bindOptionalView(R.id.top_separator)
    private val buttonBarLinearLayout: LinearLayout? by bindOptionalView(R.id.button_bar)
    private val customFieldsLinearLayout: LinearLayout? by bindOptionalView(R.id.custom_fields_linearlayout)

    /**
     * These views are shown only when the shared app's features include RIDESHARE.
     */
    private val rideshareDistanceLinearLayout: LinearLayout? by bindOptionalView(R.id.rideshare_distance_linear_layout)
    private val rideshareDistanceTextView: TextView? by bindOptionalView(R.id.rideshare_distance)

    /**
     * The cast runs on first access and throws ClassCastException if the host is another activity.
     * It is first read in onViewCreated or onCreateOptionsMenu, when the fragment is attached.
     */
    val userActivity : UserActivity by lazy { activity as UserActivity }

    /**
     * The add icon takes the primary colour (the theme's when the app sets none) as its contour.
     * The remove icon inverts the colours of the add icon.
     */
    val addToFriendIcon: IconicsDrawable by lazy {
        IconUtils.getButtonIcon(context, GoogleMaterial.Icon.gmd_person_add)
                .contourColor(userActivity.sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
                .colorRes(R.color.colorSeventh).contourWidthDp(1).sizeDp(24)
    }

    /**
     * This is built with userActivity as its context. The menu item switches to it after a friend
     * request is sent, or when the user is already a friend or has been requested.
     */
    val removeFromFriendIcon: IconicsDrawable by lazy {
        IconUtils.getIcon(userActivity, GoogleMaterial.Icon.gmd_person_add)
                .color(userActivity.sharedApp?.primaryColor?.toColor() ?: resources.getColor(R.color.colorPrimary))
                .contourColorRes(R.color.colorSeventh).contourWidthDp(1).sizeDp(24)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called, so the add or remove friend item and
        // its listener would never be set up.
        setHasOptionsMenu(true)
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Icons are set before the subscriptions, so buttons carry their drawables even before any
        // user is emitted.
        loadIcons()

        // Colours are applied once per view creation. A null colour leaves the layout's own
        // background in place.
        val sharedApp = userActivity.sharedApp
        if (sharedApp != null) {
            if (sharedApp.primaryColor != null) {
                val primaryColorInt = sharedApp.primaryColor!!.toColor()
                buttonBarLinearLayout?.setBackgroundColor(primaryColorInt)
                presentationTitleTextView?.setBackgroundColor(primaryColorInt)
            }

            if (sharedApp.secondaryColor != null) {
                val secondaryColorInt = sharedApp.secondaryColor!!.toColor()
                topSeparatorView?.setBackgroundColor(secondaryColorInt)
            }
        }

        // This runs on every user emission. It re-reads sharedApp each time, so the rideshare row
        // follows the current feature list.
        userActivity.obsUser.subscribe { user ->

            val sharedApp = userActivity.sharedApp

            if (sharedApp?.features?.contains(Feature.RIDESHARE) == true) {
                // A null user id throws here, because of the !! operator.
                userActivity.backend.userDistance.get(user.id!!).subscribeAsync { userDistance ->
                    if (!isAdded) {
                        return@subscribeAsync
                    }
                    // For example, 12.345 km becomes "12.3 km", and with ranking 3 of 40 it
                    // becomes "12.3 km (<rank label>: 3/40)". The format uses the default locale,
                    // so the decimal mark may be a comma.
                    var displayedDistance = "%.1f km".format(userDistance.getDistanceInKilometers())
                    if (userDistance.ranking != null && userDistance.totalRanked != null) {
                        displayedDistance += " (${getString(R.string.rank)}: ${userDistance.ranking}/${userDistance.totalRanked})"
                    }
                    rideshareDistanceTextView?.text = displayedDistance
                }
                // The row is made visible at once, before the distance request answers.
                rideshareDistanceLinearLayout?.visibility = View.VISIBLE
            } else {
                rideshareDistanceLinearLayout?.visibility = View.GONE
            }

            // An empty presentation is treated like a missing one and hides the card.
            if (user.presentation != null && user.presentation!!.isNotEmpty()) {
                presentationCardView?.visibility = View.VISIBLE
                presentationTextView?.text = user.presentation
            } else {
                presentationCardView?.visibility = View.GONE
            }
        }

        // A second per-emission subscription. It loads the user's stats, then writes the fields
        // that depend on them together with the user fields.
        userActivity.obsUser.subscribeAsync { user ->
            userActivity.backend.userStat.get(user.id).subscribeAsync { stat ->
                        if (!isAdded) {
                            return@subscribeAsync
                        }

                        // A null friend section or total leaves the button text blank.
                        friendsButton?.text = stat.friend?.total?.toString()

                        sexTextView?.text = user.getGenderStr(context)

                        // The flag is filled only when it has text. The image is loaded only when
                        // a URL exists, with the placeholder shown until it loads.
                        if (user.flag != null && user.flag?.text != null) {
                            flagTextView?.text = user.flag!!.text
                            flagDescriptionTextView?.text = user.flag!!.description

                            if (user.flag?.imageUrl != null) {
                                user.flag?.imageUrl!!.loadImageFromURL(context, flagImageView, R.drawable.placeholder)
                            }

                            // The link is copied into a local value, so the click opens that URL
                            // with ACTION_VIEW. Without a link the arrow button's card is hidden.
                            val link = user.flag!!.link
                            if (link != null) {
                                flagButton?.setOnClickListener {
                                    startActivity(
                                            Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(link)
                                            ))
                                }
                                flagButtonCardView?.visibility = View.VISIBLE
                            } else {
                                flagButtonCardView?.visibility = View.GONE
                            }

                            flagCardView?.visibility = View.VISIBLE
                        }

                        if (user.createdDate != null) {
                            // context!! throws if the fragment is detached, and the isAdded check
                            // above guards against that.
                            memberSinceTextView?.text = user.createdDate!!.getTimeAgoWithoutAgo(context!!)
                        }
                        // The status text and icon are kept from the stat only when both a status
                        // and the icon view exist. For example, a known status with no icon view
                        // still ends with the unknown text.
                        var tvUpdated = false
                        if (stat.status != null) {
                            val pairTextIcon = stat.status!!.getTextAndIcon(context!!)
                            statusTextView?.text = pairTextIcon.first
                            if (statusIconImageButton != null) {
                                statusIconImageButton?.setImageDrawable(pairTextIcon.second)
                                tvUpdated = true
                            }
                        }
                        if (!tvUpdated) {
                            statusTextView?.text = getString(R.string._unknown)
                            statusIconImageButton?.setImageDrawable(null)
                        }

                        // Custom field views are cleared and added again on each emission of
                        // obsUser. Fields
                        // with no data value or with PRIVATE access are left out; each remaining
                        // field may add several views.
                        customFieldsLinearLayout?.removeAllViews()
                        // The list is cleared before this check, so a user without custom fields
                        // leaves the container empty.
                        if (user.customFields != null) {
                            user.customFields
                                    ?.filter { customField ->
                                        customField.data != null
                                                && customField.data?.value != null
                                                && customField.field?.accessControl != AccessControl.PRIVATE
                                    }
                                    ?.map { customField ->
                                        customField.getProfileViews(userActivity, LanguageUtils.currentUserInterfaceLanguage)
                                    }?.forEach { layouts ->
                                layouts.forEach { layout ->
                                    customFieldsLinearLayout?.addView(layout)
                                }
                            }
                        }

                        // tvLivingUpdated is true only when the living view exists. The fallback
                        // text is applied only when no location was written.
                        var tvLivingUpdated = false
                        val livingLocation = user.livingLocation
                        if (livingLocation != null) {
                            livingTextView?.text = livingLocation.completeCityAddress
                            livingTextView?.setTextColor(resources.getColorStateList(R.color.colorPrimary))
                            // The click opens MapDialogFragment for the captured location, with
                            // true as the first argument to newInstance.
                            livingTextView?.setOnClickListener {
                                MapDialogFragment.newInstance(true, livingLocation).show(
                                        userActivity.supportFragmentManager, "dialog")
                            }
                            tvLivingUpdated = livingTextView != null
                        }

                        if (!tvLivingUpdated) {
                            livingTextView?.setText(R.string.not_defined)
                        }

                        // For a birth date 30 years back, TimeAgo.getYears gives 30 and the text
                        // reads "30 <years label>". A null birth date shows the not-defined text.
                        ageTextView?.text = user.dateOfBirth?.let { TimeAgo.getYears(it).toString() + " " + getString(R.string.years) } ?: getString(R.string.not_defined)


                    }

            // The listener is replaced on every emission, so sharing always uses the text of the
            // latest user. ACTION_SEND with text/plain is shown through a chooser.
            shareButton?.setOnClickListener {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, user.getShareText(context))
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
            }
        }

        friendsButton?.setOnClickListener {
            // This switches the activity's pager to page index 3 with a smooth scroll, and does
            // nothing if the pager is null.
            userActivity.mViewPager?.setCurrentItem(3, true)
        }


        // A single progress dialog serves every tap. Both the error and the success branch cancel
        // it.
        val progressDialogUtils = ProgressDialogUtils.getSimpleIndeterminate(context!!, R.string.conversation, R.string.new_conversation_in_progress, true)
        sendMessageButton?.setOnClickListener {
            progressDialogUtils.show()
            // On each tap this subscribes to the cached account and takes a single user from
            // obsUser, so later emissions send no further conversation post.
            userActivity.backend.accountGetFromCache.subscribe { mAcc ->
                userActivity.obsUser.take(1).subscribe { user ->
                    val post = userActivity.backend.conversation.post(Conversation(
                            NewConversationActivity.getNamesOld(Arrays.asList(user, mAcc)),
                            Arrays.asList(user)
                    ))
                    // The first lambda handles failure by printing the stack trace, closing the
                    // dialog and showing a long toast. The second handles success. The
                    // conversation is named from both the user and the account, but lists only the
                    // user as a member.
                    post.subscribeAsync({
                        it.printStackTrace()
                        progressDialogUtils.cancel()
                        Toast.makeText(userActivity, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show()
                    }, { conversation ->
                        progressDialogUtils.cancel()
                        val intent = Intent(userActivity, ConversationActivity::class.java)
                        // ConversationActivity receives the new conversation's id under the "id"
                        // extra.
                        intent.putExtra("id", conversation.id)
                        startActivity(intent)
                    })
                }
            }
        }
    }

    /**
     * Stays null until onCreateOptionsMenu finds the add_a_friend item. Until then, icon updates
     * and listener setup are skipped.
     */
    private var addOrRemoveMenuItem: MenuItem? = null
    /**
     * Called each time the menu is created. Each emitted user resets the icon and replaces the
     * click listener with one bound to that user.
     */
    private fun loadAddOrRemoveFriendButton() {
        userActivity.obsUser.subscribe { user ->
            setCorrectAddOrRemoveIcon(user)
            if (addOrRemoveMenuItem == null) return@subscribe

            // The listener captures this user object, and the flags checked are the ones it held
            // when it was emitted. Removal sets both flags to false on the same object, so the
            // next tap offers a new request again. A sent request marks the user as requested.
            addOrRemoveMenuItem?.setOnMenuItemClickListener {
                // The request is marked as sent and the icon is switched right away, without
                // waiting for the backend's reply.
                if (!user.isFriend && !user.isRequestedAsFriend) {
                    val request_friend_sent = userActivity.backend.userFriend.post(user.id)
                    request_friend_sent.subscribeAsync()
                    user.isRequestedAsFriend = true
                    addOrRemoveMenuItem?.icon = removeFromFriendIcon
                    Toast.makeText(userActivity, getString(R.string.request_as_friend_sent), Toast.LENGTH_SHORT).show()
                    return@setOnMenuItemClickListener true
                }

                // A friend gets the remove-friend confirmation. Otherwise the user must have a
                // pending request, which gets the cancel-request confirmation. Both confirmations
                // call the same delete endpoint.
                if (user.isFriend) {
                    QuestionDialogFragment.newInstance(
                            getString(R.string.remove_a_friend),
                            "${getString(R.string.would_you_really_remove)} \"${user.displayedName}\" ${getString(R.string.of_your_friend)}",
                            object : QuestionCallback {
                                override fun onSubmit(fragment: DialogFragment) {
                                    val friend_delete = userActivity.backend.userFriend.delete(user.id)
                                    friend_delete.subscribeAsync()
                                    user.isFriend = false
                                    user.isRequestedAsFriend = false
                                    fragment.dismiss()
                                    addOrRemoveMenuItem?.icon = addToFriendIcon
                                    Toast.makeText(userActivity, getString(R.string.friend_delete), Toast.LENGTH_SHORT).show()
                                }

                                // Dismissing the dialog only closes it, and leaves the flags and
                                // the icon unchanged.
                                override fun onDismiss(fragment: DialogFragment) {
                                    fragment.dismiss()
                                }
                            }).show(userActivity.supportFragmentManager, "dialog")

                } else {
                    QuestionDialogFragment.newInstance(
                            getString(R.string.remove_a_friend),
                            "${getString(R.string.would_you_really_remove)} ${getString(R.string.your_friend_request_to)} \"${user.displayedName}\" ?",
                            object : QuestionCallback {
                                override fun onSubmit(fragment: DialogFragment) {
                                    val friend_delete = userActivity.backend.userFriend.delete(user.id)
                                    friend_delete.subscribeAsync()
                                    user.isFriend = false
                                    user.isRequestedAsFriend = false
                                    fragment.dismiss()
                                    addOrRemoveMenuItem?.icon = addToFriendIcon
                                    Toast.makeText(userActivity, getString(R.string.friend_request_delete), Toast.LENGTH_SHORT).show()
                                }

                                override fun onDismiss(fragment: DialogFragment) {
                                    fragment.dismiss()
                                }
                            }).show(userActivity.supportFragmentManager, "dialog")
                }

                // Returning true consumes the click, so the dialogs above are the only reaction to
                // it.
                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Does nothing before the menu exists. The add icon shows only when the user is neither a
     * friend nor requested, and the remove icon covers both of the other cases.
     */
    fun setCorrectAddOrRemoveIcon(user: User) {
        if (addOrRemoveMenuItem != null) {
            if (!user.isFriend && !user.isRequestedAsFriend) {
                addOrRemoveMenuItem?.icon = addToFriendIcon
            } else {
                addOrRemoveMenuItem?.icon = removeFromFriendIcon
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.user_overview, menu)
        addOrRemoveMenuItem = menu?.findItem(R.id.add_a_friend)
        loadAddOrRemoveFriendButton()
        // Sets the icon from user right away, so it is correct before obsUser emits.
        userActivity.user?.let { setCorrectAddOrRemoveIcon(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // The item's own click listener handles the tap before this method runs. This branch
            // just reports the item as handled.
            R.id.add_a_friend -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets the fixed drawables on the buttons. Friends, send-message and share get a leading icon,
     * and the flag button gets an arrow at 24 dp in colorSeventh.
     */
    private fun loadIcons() {

        friendsButton?.setCompoundDrawables(
                IconUtils.getButtonIcon(context, GoogleMaterial.Icon.gmd_people),
                null, null, null)

        sendMessageButton?.setCompoundDrawables(
                IconUtils.getButtonIcon(context, GoogleMaterial.Icon.gmd_mail),
                null, null, null)

        flagButton?.setImageDrawable(
                IconUtils.getIcon(context, FontAwesome.Icon.faw_arrow_right, R.color.colorSeventh)
                        .sizeDp(24))

        // The share icon uses colorFourth at 24 dp instead of the default button icon style.
        shareButton?.setCompoundDrawables(
                IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_share, R.color.colorFourth)
                        .sizeDp(24),
                null, null, null)

    }
}
