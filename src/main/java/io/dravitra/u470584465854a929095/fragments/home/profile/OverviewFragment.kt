/*
 * Fills a user's profile overview page, shown inside a HomeProfileActivity, from the cached
 * account and two backend requests, and wires its buttons and edit menu. onViewCreated applies the
 * app colors, then subscribes twice to the cached account: the first subscription handles the
 * rideshare distance and the presentation, and the second fetches the user's stats and fills the
 * flag, status, custom fields, location, age and share action. Every subscription, nested ones
 * included, goes into one CompositeSubscription that onDestroyView clears, and the async callbacks
 * check isAdded before touching views. The edit menu item opens EditProfileActivity for a result,
 * and a result carrying data restarts the host activity.
 */
package io.dravitra.u470584465854a929095.fragments.home.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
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

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.EditProfileActivity
import io.dravitra.u470584465854a929095.activities.HomeProfileActivity
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.NewStatusDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.StatusCallback
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getTimeAgoWithoutAgo
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.models.AccessControl
import io.dravitra.u470584465854a929095.rest.models.Feature
import io.dravitra.u470584465854a929095.rest.models.Status
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LanguageUtils
import io.dravitra.u470584465854a929095.utils.TimeAgo

import rx.subscriptions.CompositeSubscription

class OverviewFragment : Fragment() {

    /**
     * Each view field is nullable and every use goes through a safe call, so a binding that yields
     * null just skips that update.
     */
    private val flagCardView: CardView? by bindOptionalView(R.id.flag_card_view)
    internal val flagImageView: RoundedImageView? by bindOptionalView(R.id.flag_image)
    private val flagTextView: TextView? by bindOptionalView(R.id.flag_text)
    private val flagDescriptionTextView: TextView? by bindOptionalView(R.id.flag_description)
    private val flagButtonCardView: CardView? by bindOptionalView(R.id.flag_button_card_view)
    private val flagButton: ImageButton? by bindOptionalView(R.id.flag_button)
    private val friendsButton: Button? by bindOptionalView(R.id.friends)
    private val statusButton: Button? by bindOptionalView(R.id.change_status)
    private val memberSinceTextView: TextView? by bindOptionalView(R.id.member_since)
    private val statusTextView: TextView? by bindOptionalView(R.id.status)
    private val statusIconImageButton: ImageButton? by bindOptionalView(R.id.status_icon)
    private val livingTextView: TextView? by bindOptionalView(R.id.living)
    private val ageTextView: TextView? by bindOptionalView(R.id.age)
    private val sexTextView: TextView? by bindOptionalView(R.id.sex)
    private val presentationCardView: CardView? by bindOptionalView(R.id.presentation_card_view)
    private val presentationTitleTextView: TextView? by bindOptionalView(R.id.presentation_title)
    private val presentationTextView: TextView? by bindOptionalView(R.id.presentation)
    private val shareButton: Button? by bindOptionalView(R.id.share_button)
    private val topSeparatorView: View? by bindOptionalView(R.id.top_separator)
    private val buttonBarLinearLayout: LinearLayout? by bindOptionalView(R.id.button_bar)
    private val customFieldsLinearLayout: LinearLayout? by bindOptionalView(R.id.custom_fields_linearlayout)
    private val rideshareDistanceLinearLayout: LinearLayout? by bindOptionalView(R.id.rideshare_distance_linear_layout)
    private val rideshareDistanceTextView: TextView? by bindOptionalView(R.id.rideshare_distance)
    /**
     * The cast fails if the fragment is hosted by another activity or read before it is attached;
     * lazy keeps the first result for the fragment's lifetime.
     */
    private val homeProfileActivity: HomeProfileActivity by lazy { context as HomeProfileActivity}
    /**
     * The account and the requests it starts, released with the view.
     */
    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected below are never called
        // for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home_profile_overview, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Button icons are set before any data arrives, so they show while the requests are
        // pending.
        loadIcons()

        // apply the app colors to the button bar, the presentation title and the separator
        val sharedApp = homeProfileActivity.sharedApp
        if (sharedApp != null) {
            if (sharedApp.primaryColor != null) {
                buttonBarLinearLayout?.setBackgroundColor(sharedApp.primaryColor.toColor())
                presentationTitleTextView?.setBackgroundColor(sharedApp.primaryColor.toColor())
            }
            if (sharedApp.secondaryColor != null) {
                topSeparatorView?.setBackgroundColor(sharedApp.secondaryColor.toColor())
            }
        }


        // This first account subscription uses plain subscribe, so its callback has no isAdded
        // check; only the distance request nested in it has one. The nested request is added to
        // the same composite, so clearing the view also cancels it. user.id!! throws if the cached
        // account has no id.
        subscriptions.add(homeProfileActivity.backend.accountGetFromCache.subscribe { user ->
            val app = homeProfileActivity.sharedApp
            val features = app?.features
            // Rideshare distance appears only when the shared app exists and its features list
            // contains RIDESHARE; the row is made visible at once and its text is filled when the
            // distance request answers.
            if (app != null && features != null && features.contains(
                    Feature.RIDESHARE)) {
                subscriptions.add(homeProfileActivity.backend.userDistance.get(user.id!!).subscribeAsync { distance ->
                    if (!isAdded) return@subscribeAsync
                    // For 12.345 km with ranking 3 of 40 the text is "12.3 km (<rank>: 3/40)", and
                    // without both ranking values just "12.3 km". String.format uses the default
                    // locale, so the decimal separator may be a comma.
                    rideshareDistanceTextView?.text = if (distance.ranking != null && distance.totalRanked != null)
                        "${String.format("%.1f", distance.getDistanceInKilometers())} km" +
                                " (${getString(R.string.rank)}: ${distance.ranking}/${distance.totalRanked})"
                    else "${String.format("%.1f", distance.getDistanceInKilometers())} km"
                })
                rideshareDistanceLinearLayout?.visibility = View.VISIBLE
            } else {
                rideshareDistanceLinearLayout?.visibility = View.GONE
            }

            // A null or empty presentation hides the whole presentation card instead of showing a
            // blank one.
            if (user.presentation!= null && user.presentation.length != 0) {
                presentationCardView?.visibility = View.VISIBLE
                presentationTextView?.text = user.presentation
            } else {
                presentationCardView?.visibility = View.GONE
            }
        })


        // A second subscription to the same cached account drives the stats request; the share
        // button listener is also set here, so it captures this user.
        subscriptions.add(homeProfileActivity.backend.accountGetFromCache.subscribe { user ->

            subscriptions.add(homeProfileActivity.backend.userStat.get(user.id).subscribeAsync { stat ->
                if (!isAdded) return@subscribeAsync

                friendsButton?.text = stat.friend?.total.toString()
                sexTextView?.text = user.getGenderStr(context)

                // The flag card is made visible only when the flag has text; with no flag or no
                // text it keeps whatever visibility the layout gives it.
                user.flag?.let { flag ->
                    if (flag?.text != null) {
                        flagTextView?.text = flag.text
                        flagDescriptionTextView?.text = flag.description
                        flag.imageUrl?.let{ imageUrl ->
                            imageUrl.loadImageFromURL(context, flagImageView, R.drawable.placeholder)
                        }
                        // The arrow button card appears only when the flag has a link, and tapping
                        // it opens that link with ACTION_VIEW.
                        flag.link?.let{ link ->
                            flagButton?.setOnClickListener {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                            }
                            flagButtonCardView?.visibility = View.VISIBLE
                        } ?: run {
                            flagButtonCardView?.visibility = View.GONE
                        }
                        flagCardView?.visibility = View.VISIBLE
                    }
                }

                // With no creation date the member-since text is left as the layout has it.
                user.createdDate?.let { createdDate ->
                    memberSinceTextView?.text = createdDate.getTimeAgoWithoutAgo(context!!)
                }

                // A missing status shows the unknown string and clears the icon, so no stale icon
                // stays in the button.
                stat.status?.let { status ->
                    if (homeProfileActivity != null) {
                        val input = status.getTextAndIcon(homeProfileActivity)
                        statusTextView?.text = input.first
                        statusIconImageButton?.setImageDrawable(input.second)
                    }
                } ?: run {
                    statusTextView?.text = getString(R.string._unknown)
                    statusIconImageButton?.setImageDrawable(null)
                }

                // Only fields with a non-null value that are not PRIVATE are shown; each remaining
                // field can produce several views, built for the current interface language, and
                // they are appended to the layout in field order.
                user.customFields?.let { customFields ->
                    customFields.filter {
                        it.data?.value != null
                                && it.field?.accessControl != AccessControl.PRIVATE }
                        .map{
                            it.getProfileViews(homeProfileActivity, LanguageUtils.getCurrentUserInterfaceLanguage())
                        }.forEach {views ->
                            views.forEach{ view ->
                                customFieldsLinearLayout?.addView(view)
                            }}
                }

                // A known location is drawn in the primary color and opens a map dialog on tap;
                // otherwise the "not defined" text is shown and no click listener is set.
                user.livingLocation?.let { livingLocation ->
                    livingTextView?.text = livingLocation.completeCityAddress
                    livingTextView?.setTextColor(resources.getColorStateList(R.color.colorPrimary))
                    livingTextView?.setOnClickListener {
                        MapDialogFragment.newInstance(true, livingLocation).show(homeProfileActivity.supportFragmentManager, "dialog")
                    }
                } ?: run {
                    livingTextView?.setText(R.string.not_defined)
                }

                // The age text is the whole years from getYears followed by a space and the years
                // string, for example "31 " plus that string; without a birth date it is the "not
                // defined" string.
                ageTextView?.text = user.dateOfBirth?.let { dateOfBirth ->
                    TimeAgo.getYears(dateOfBirth).toString() + " " + getString(R.string.years)
                } ?: run {
                    getString(R.string.not_defined)
                }
            })

            // Until the account arrives the share button has no listener from this code; the
            // shared text comes from the user's getShareText as plain text through a chooser.
            shareButton?.setOnClickListener {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, user.getShareText(context))
                }
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
            }
        })

        friendsButton?.setOnClickListener {
            // Switches the host's pager to the friends page with a smooth scroll.
            homeProfileActivity.mViewPager?.setCurrentItem(HomeProfileActivity.PAGE_FRIEND, true)
        }

        statusButton?.setOnClickListener {
            NewStatusDialogFragment.newInstance(object: StatusCallback {
                override fun onPostStatus(status: Status) {
                    // The dialog may post after this fragment has left its activity, so the
                    // activity subtitle is updated only while the fragment is still added.
                    if (isAdded) {
                        homeProfileActivity.subtitleTextView?.text = status.message
                    }
                }
            }).show(homeProfileActivity.supportFragmentManager, "dialog")
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear unsubscribes every request and leaves the composite usable, so a view created
        // again can add new subscriptions to it.
        subscriptions.clear()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.home_profile_overview, menu)

        menu?.findItem(R.id.edit)?.let {
            // The edit icon is drawn in colorSeventh at 24dp, and gets a 1dp outline in the app's
            // primary color only when the shared app defines one.
            val icon = IconUtils.getIcon(homeProfileActivity, GoogleMaterial.Icon.gmd_mode_edit).colorRes(R.color.colorSeventh)
            val contourColor = homeProfileActivity.sharedApp?.primaryColor?.toColor()
                it.icon = if (contourColor != null) icon.contourColor(contourColor).contourWidthDp(1).sizeDp(24) else icon.sizeDp(24)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            R.id.edit -> {
                // EDIT_PROFILE is the request code that onActivityResult matches below.
                startActivityForResult(Intent(homeProfileActivity, EditProfileActivity::class.java), EDIT_PROFILE)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked; the restart happens only when the request code matches and
        // the returned Intent carries a data Uri.
        if (requestCode == EDIT_PROFILE && data != null && data.data != null) {
            // restart the activity after the profile was edited
            homeProfileActivity.finish()
            homeProfileActivity.startActivity(Intent(homeProfileActivity, HomeProfileActivity::class.java))
        }
    }

    private fun loadIcons() {
        // Each icon is placed at the start (left) position of its button.
        friendsButton?.setCompoundDrawables(IconUtils.getButtonIcon(context,
            GoogleMaterial.Icon.gmd_people), null, null, null)
        statusButton?.setCompoundDrawables(IconUtils.getButtonIcon(context,
            GoogleMaterial.Icon.gmd_label), null, null, null)
        flagButton?.setImageDrawable(IconUtils.getIcon(context,
            FontAwesome.Icon.faw_arrow_right, R.color.colorSeventh).sizeDp(24))
        shareButton?.setCompoundDrawables(IconUtils.getIcon(context,
            GoogleMaterial.Icon.gmd_share, R.color.colorFourth).sizeDp(24), null, null, null)
    }

    companion object {
        private const val TAG = "OverviewFragment"
        /**
         * Request code for the edit profile screen, compared in onActivityResult.
         */
        private const val EDIT_PROFILE = 0
    }
}
