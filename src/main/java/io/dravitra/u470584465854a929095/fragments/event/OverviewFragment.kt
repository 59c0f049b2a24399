/*
 * Shows one event's details inside an EventActivity and lets the user join, leave, share, link or
 * edit it. Once the view is created, the fragment subscribes to the activity's event stream,
 * linked-rides stream and account stream. Each event emission refills the views, rewires the click
 * listeners and replaces the pair of bus listeners that keep the member count current. Join and
 * quit requests go to the backend, and their results are posted on the bus as Subscribe or
 * Unsubscribe messages, the types those listeners are declared for. The eventOwner flag is shared
 * by the account subscription, the options menu and linkEvent, and onDestroyView releases the
 * linked-rides subscription and the bus listeners.
 */
package io.dravitra.u470584465854a929095.fragments.event

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cocosw.bottomsheet.BottomSheet
import com.kyleduo.switchbutton.SwitchButton
import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.activities.EventActivity
import io.dravitra.u470584465854a929095.activities.SelectRideListActivity
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.humanDateHourMinute
import io.dravitra.u470584465854a929095.extensions.humanDayOfWeekDayMonthYear
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.models.Subscribe
import io.dravitra.u470584465854a929095.models.SubscribeListener
import io.dravitra.u470584465854a929095.models.Unsubscribe
import io.dravitra.u470584465854a929095.models.UnsubscribeListener
import io.dravitra.u470584465854a929095.rest.models.Event
import io.dravitra.u470584465854a929095.rest.models.Feature
import io.dravitra.u470584465854a929095.rest.models.EventMember
import io.dravitra.u470584465854a929095.rest.models.EventStatus
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.DateParser
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LanguageUtils

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Only an EventActivity can host this fragment: eventActivity casts the host activity, so any
 * other host makes the first access fail with a ClassCastException.
 */
class OverviewFragment : Fragment() {

    /**
     * Bus listener that is replaced on each event emission; it adds a joined member to the current
     * event and redraws the members/seats count. It is kept in a field so it can be unregistered
     * before it is replaced and in onDestroyView.
     */
    var onSubscribeEventMemberListener: SubscribeListener<Subscribe<EventMember>, EventMember>? =
            null
    /**
     * Counterpart that removes a member on an Unsubscribe message; it has the same lifetime as the
     * subscribe listener.
     */
    var onUnsubscribeEventMemberListener: UnsubscribeListener<Unsubscribe<EventMember>,
            EventMember>? = null

    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu exists; the account
     * subscription uses ?. to cover that case.
     */
    var editMenuItem: MenuItem? = null
    /**
     * True when the signed-in account's idStr equals the event owner's; it gates the edit menu
     * item and linkEvent. It starts false, so the edit item stays hidden until ownership is
     * confirmed.
     */
    var eventOwner = false
    /**
     * Held so onDestroyView can stop updates to views that no longer exist.
     */
    private var linkedRidesSubscription: Subscription? = null

    /**
     * Lazy, so the cast runs on first use, after the fragment is attached, and the result is then
     * reused.
     */
    internal val eventActivity: EventActivity by lazy {
        activity as EventActivity
    }
    /**
     * Each view binding is nullable, so every access below goes through ?. and does nothing when
     * the layout lacks that id.
     */
    private val nestedScrollView: NestedScrollView? by bindOptionalView(R.id.nested_scroll_view)
    private val actionsLinearLayout: LinearLayout? by bindOptionalView(R.id.actions_linear_layout)
    private val actionsText: TextView? by bindOptionalView(R.id.actions_text)
    private val noActionButton: Button? by bindOptionalView(R.id.no_action_button)
    private val yesActionButton: Button? by bindOptionalView(R.id.yes_action_button)
    private val buttonBarOneRelativeLayout: RelativeLayout? by bindOptionalView(R.id.button_bar_one)
    private val ownerPhotoImageView: RoundedImageView? by bindOptionalView(R.id.owner_photo)
    private val participateButton: SwitchButton? by bindOptionalView(R.id.participate_button)
    private val startTimeTopTextView: TextView? by bindOptionalView(R.id.start_time_top)
    private val startTimeBottomTextView: TextView? by bindOptionalView(R.id.start_time_bottom)
    private val endTimeTopTextView: TextView? by bindOptionalView(R.id.end_time_top)
    private val endTimeBottomTextView: TextView? by bindOptionalView(R.id.end_time_bottom)
    private val imageSeparatorTextView: ImageView? by bindOptionalView(R.id.image_separator)
    private val nameTextView: TextView? by bindOptionalView(R.id.name)
    private val descriptionTextView: TextView? by bindOptionalView(R.id.description)
    private val totalMembersButton: Button? by bindOptionalView(R.id.total_members)
    private val startLocationButton: Button? by bindOptionalView(R.id.start_location)
    private val calendarButton: Button? by bindOptionalView(R.id.calendar_button)
    private val shareButton: Button? by bindOptionalView(R.id.share_button)
    private val showRoadtripsCardView: CardView? by bindOptionalView(R.id.show_roadtrips_cardview)
    private val showRoadtripsButton: Button? by bindOptionalView(R.id.show_roadtrips_button)
    private val showRoadbooksCardView: CardView? by bindOptionalView(R.id.show_roadbooks_cardview)
    private val showRoadbooksButton: Button? by bindOptionalView(R.id.show_roadbooks_button)
    private val customFieldsLinearLayout: LinearLayout? by bindOptionalView(R.id.custom_fields_linearlayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_event_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Icons are set before any event arrives, since they do not depend on event data.
        loadIcons()

        // Placeholder avatar, used both while the owner's photo loads and when the owner has no
        // high-resolution photo URL.
        val personIcon = IconUtils.getDarkPersonIcon(eventActivity)
                .backgroundColorRes(R.color.colorSeventh)
                .sizeDp(32)

        // Results are observed on the main thread because they touch views. An empty list leaves
        // the card as it is and does not hide a card already shown by the link offer below.
        linkedRidesSubscription = eventActivity.linkedRidesPublishSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // display the section with the link to rides
                    if (!it.isEmpty()) {
                        showRoadbooksCardView?.visibility = View.VISIBLE
                        // Example: three linked rides give the _show and __the strings followed by
                        // "3" and associated_roadbooks; a single ride uses the singular string
                        // instead.
                        showRoadbooksButton?.text = if (it.size > 1) {
                            getString(R.string._show) + " " +
                                    getString(R.string.__the) + " " +
                                    "${it.size} ${getString(R.string.associated_roadbooks)}"
                        } else {
                            getString(R.string.show_the_associated_roadbook)
                        }
                        // Jumps, with animation, to the roadbooks page of the activity's pager.
                        showRoadbooksButton?.setOnClickListener {
                            eventActivity.getmViewPager().setCurrentItem(EventActivity.PAGE_ROADBOOKS, true)
                        }
                    }
                }

        // Runs again on every event emission, so each step below must be repeatable: text is
        // overwritten, listeners are replaced and the custom-field container is cleared first.
        eventActivity.obsEvent.subscribeAsync { event ->
            if (!isAdded) {
                return@subscribeAsync
            }

            // eventOwner is recorded so onCreateOptionsMenu can apply the same visibility if the
            // menu is created later; the edit item is toggled here only if the menu exists.
            eventActivity.obsAccount.subscribe {
                eventOwner = it.idStr == event.owner?.idStr
                editMenuItem?.isVisible = eventOwner
            }

            // Action buttons are set up only for members; see loadActionButtons.
            loadActionButtons(event)
            // With no linked roadbook yet, the roadbook card offers to link one instead.
            if (eventActivity.sharedApp?.features?.contains(Feature.RIDE) == true && showRoadbooksCardView?.visibility != View.VISIBLE) {
                // If the linked-rides emission came first, the card is already visible and keeps
                // its show text. If that emission comes later, it overwrites this text and click
                // listener.
                showRoadbooksCardView?.visibility = View.VISIBLE
                showRoadbooksButton?.setText(R.string.link_this_event_to)
                showRoadbooksButton?.setOnClickListener { linkEvent(event) }
            }

            // Loads the high-resolution URL with the person icon as placeholder; the Elvis branch
            // applies the icon directly when the owner, their photo or its URL is missing.
            event.owner?.displayedPhoto?.highURL?.let {
                it.loadImageFromURL(eventActivity,
                        ownerPhotoImageView,
                        personIcon)
            } ?: ownerPhotoImageView?.setImageDrawable(personIcon)


            val sb = StringBuilder(event.getShareDescription(eventActivity))
            event.distanceInMeters?.let {
                if (isAdded) {
                    if (it >= 1000) {
                        sb.append(" ").append(getString(R.string.at)).append(" ")
                        sb.append(String.format("%.1f km", (it / 1000.0)))
                    } else if (it in 1..999) {
                        sb.append(" ").append(getString(R.string.at)).append(" ")
                        sb.append(String.format("%d m", it))
                    }
                }
            }

            // Example: 5 members and 12 seats show "5/12".
            totalMembersButton?.text = String.format("%d/%d", event.totalMembers, event.maxSeats)

            // Both dates pass through DateParser.getLocalDate before formatting. The top line
            // joins the __start and at strings with humanDateHourMinute, and the bottom line holds
            // the weekday form.
            val startDate = DateParser.getLocalDate(event.startDate)
            startTimeTopTextView?.text =
                    "${getString(R.string.__start)} ${getString(R.string.at)} " +
                            "${startDate.humanDateHourMinute()}"
            startTimeBottomTextView?.text = startDate.humanDayOfWeekDayMonthYear()

            val endDate = DateParser.getLocalDate(event.endDate)
            endTimeTopTextView?.text =
                    "${getString(R.string.__end)} ${getString(R.string.at)} ${endDate.humanDateHourMinute()}"
            endTimeBottomTextView?.text = endDate.humanDayOfWeekDayMonthYear()

            startLocationButton?.text = event.location?.completeAddress
            // The click does nothing when the event has no location; the address falls back to an
            // empty string if completeAddress is null.
            startLocationButton?.setOnClickListener {
                event.location?.let {
                    eventActivity.showDeparturePoint(event.location?.completeAddress
                            ?: "", it)
                }
            }
            nameTextView?.text = event.name
            descriptionTextView?.text = event.description
            // Opening the owner's profile is delegated to the owner object itself.
            ownerPhotoImageView?.setOnClickListener { _ ->
                event.owner?.onClick(eventActivity)
            }
            totalMembersButton?.setOnClickListener {
                eventActivity.getmViewPager().setCurrentItem(EventActivity.PAGE_MEMBERS, true)
            }


            // The switch is disabled when the event is not available. The NoEvent setters change
            // the switch without calling the change listener set below, so syncing it to isMember
            // does not trigger a join or a quit.
            participateButton?.isEnabled = event.isAvailable
            participateButton?.setCheckedNoEvent(event.isMember)
            participateButton?.setOnCheckedChangeListener { _, isChecked ->
                if (event.freeSeats <= 0 && !event.isMember) {
                    participateButton?.setCheckedImmediatelyNoEvent(false)
                    askForWaitingList(event) {
                        participateButton?.setCheckedNoEvent(it)
                    }
                } else if (!isChecked) {
                    participateButton?.setCheckedImmediatelyNoEvent(true)
                    quitEvent(event) {
                        participateButton?.setCheckedNoEvent(!it)
                    }
                } else {
                    joinEvent(event)
                }
            }
            imageSeparatorTextView?.setImageDrawable(IconUtils.getIcon(eventActivity,
                    GoogleMaterial.Icon.gmd_event,
                    R.color.colorSixth).sizeDp(24))


            val currentLanguage = LanguageUtils.getCurrentUserInterfaceLanguage()

            // display the custom fields if any
            customFieldsLinearLayout?.removeAllViews()
            // Fields whose data value is null are skipped; each remaining field can add several
            // views.
            event.customFields
                    ?.filter { it.data?.value != null }
                    ?.forEach {
                        it.getProfileViews(eventActivity, currentLanguage)
                                .forEach {
                                    customFieldsLinearLayout?.addView(it)
                                }
                    }


            // The previous pair is removed before new ones capture the new event, so only one pair
            // is registered at a time.
            onSubscribeEventMemberListener?.let { BusUtils.getInstance().unregister(it) }
            onUnsubscribeEventMemberListener?.let { BusUtils.getInstance().unregister(it) }
            onSubscribeEventMemberListener = SubscribeListener { item ->
                event.members?.add(item)
                totalMembersButton?.text = String.format("%d/%d", event.totalMembers, event.maxSeats)
            }
            onUnsubscribeEventMemberListener = UnsubscribeListener { item ->
                event.members?.remove(item)
                totalMembersButton?.text = String.format("%d/%d", event.totalMembers, event.maxSeats)
            }
            // Registered on each event emission after the previous pair is unregistered;
            // onDestroyView unregisters the listeners currently stored in these fields.
            BusUtils.getInstance().register(onSubscribeEventMemberListener)
            BusUtils.getInstance().register(onUnsubscribeEventMemberListener)

        }

        // These two listeners need no event data, so they are wired once per view rather than on
        // each emission.
        shareButton?.setOnClickListener {
            startActivity(Intent.createChooser(eventActivity.doShare(), getString(R.string.share)))
        }

        calendarButton?.setOnClickListener {
            eventActivity.addEventToCalendar()
        }
    }

    /**
     * Only members get the confirm/decline bar. For non-members the method returns before wiring
     * anything, leaving the bar's visibility untouched.
     */
    internal fun loadActionButtons(event: Event) {
        if (!event.isMember) {
            return
        }

        // Yes joins the event through joinEvent and hides the bar.
        yesActionButton?.setOnClickListener {
            joinEvent(event)
            hideActionsLinearLayout()
        }
        // No leaves without a confirmation dialog and switches participation off silently; the
        // switch is changed before the backend delete completes.
        noActionButton?.setOnClickListener {
            quitEvent(event, false)
            participateButton?.setCheckedNoEvent(false)
            hideActionsLinearLayout()
        }

        // Finds the current user among the event members by idStr. WAITING_CONFIRMATION always
        // shows the bar. WAITING_FOR_FREE_SEAT shows it only when a seat is free: freeSeats 1
        // shows it, while freeSeats 0 leaves visibility unchanged. Any other status, or no
        // matching member, hides it.
        eventActivity.obsAccount.subscribe { user ->
            val currentUserMember = event.members?.firstOrNull {
                it.user?.idStr == user.idStr
            }
            when (currentUserMember?.status) {
                EventStatus.WAITING_CONFIRMATION -> {
                    actionsText?.text = getString(R.string.waiting_confirmation_action_text)
                    actionsLinearLayout?.visibility = View.VISIBLE
                }
                EventStatus.WAITING_FOR_FREE_SEAT -> {
                    if (event.freeSeats > 0) {
                        actionsText?.text = getString(R.string.waiting_for_free_seat_action_text)
                        actionsLinearLayout?.visibility = View.VISIBLE
                    }
                }
                else -> {
                    actionsLinearLayout?.visibility = View.GONE
                }
            }
        }
    }

    private fun hideActionsLinearLayout() {
        actionsLinearLayout?.let {
            BaseActivity.startAlphaAnimation(it, 200, View.GONE)
        }
        // Visibility is also set to GONE right away, so the bar counts as gone without waiting for
        // the 200 animation.
        actionsLinearLayout?.visibility = View.GONE
    }

    /**
     * Asks whether to join a full event's waiting list. The callback receives false on no and true
     * on yes, and true is reported as soon as the join request is sent, not after it succeeds.
     * Dismissing with back or an outside touch invokes no callback. An attached activity is
     * required because of activity!!.
     */
    internal fun askForWaitingList(event: Event, onComplete: (joined: Boolean) -> Unit) {
        AlertDialog.Builder(activity!!)
                .setTitle(R.string.full_event)
                .setMessage(R.string.full_event_message)
                .setCancelable(true)
                .setNeutralButton(android.R.string.no, { dialog, _ ->
                    onComplete.invoke(false)
                    dialog.dismiss()
                })
                .setPositiveButton(android.R.string.yes, { dialog, _ ->
                    joinEvent(event)
                    onComplete.invoke(true)
                    dialog.dismiss()
                })
                .show()
    }

    /**
     * Posts the backend's result as a Subscribe bus message so the member count updates, then
     * offers to add the event to the phone calendar. The dialog is skipped if the fragment is
     * detached when the response arrives. It is not cancelable, so one of its two buttons must be
     * chosen.
     */
    internal fun joinEvent(event: Event) {
        val obs = eventActivity.backend.eventMember.post(event.id)
        obs.subscribeAsync {
            BusUtils.getInstance().post(Subscribe(it))
            val ctx = activity ?: return@subscribeAsync
            AlertDialog.Builder(ctx)
                    .setTitle(R.string.add_to_calendar)
                    .setMessage(R.string.would_you_add_this_event_to_your_phone_calendar)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.no, { dialog, _ -> dialog.dismiss() })
                    .setPositiveButton(android.R.string.yes, { dialog, _ ->
                        eventActivity.addEventToCalendar()
                        dialog.dismiss()
                    })
                    .show()
        }
    }

    /**
     * With askForConfirmation false, the member is deleted at once. Otherwise a dialog asks first:
     * no reports false, and yes deletes and reports true only once the backend responds.
     * Cancelling the dialog reports nothing. In both paths, the callback runs before the
     * Unsubscribe message is posted.
     */
    private fun quitEvent(event: Event, askForConfirmation: Boolean = true,
                          onComplete: ((deleted: Boolean) -> Unit)? = null) {
        if (!askForConfirmation) {
            val obs = eventActivity.backend.eventMember.delete(event.id)
            obs.subscribeAsync {
                onComplete?.invoke(true)
                BusUtils.getInstance().post(Unsubscribe(it))
            }
            return
        }

        AlertDialog.Builder(activity!!)
                .setTitle(R.string.quit_event)
                .setMessage(R.string.quit_event_message)
                .setCancelable(true)
                .setNeutralButton(android.R.string.no, { dialog, _ ->
                    onComplete?.invoke(false)
                    dialog.dismiss()
                })
                .setPositiveButton(android.R.string.yes, { dialog, _ ->
                    val obs = eventActivity.backend.eventMember.delete(event.id)
                    obs.subscribeAsync {
                        onComplete?.invoke(true)
                        BusUtils.getInstance().post(Unsubscribe(it))
                    }
                    dialog.dismiss()
                })
                .show()
    }

    /**
     * Stops linked-rides updates, then unregisters and forgets the bus listeners so they no longer
     * write to destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        linkedRidesSubscription?.unsubscribe()
        onSubscribeEventMemberListener?.let { BusUtils.getInstance().unregister(it) }
        onUnsubscribeEventMemberListener?.let { BusUtils.getInstance().unregister(it) }
        onSubscribeEventMemberListener = null
        onUnsubscribeEventMemberListener = null
    }

    /**
     * Covers a menu created either after ownership is known or before the account emits: the item
     * starts hidden unless eventOwner is already true.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.event_overview, menu)
        editMenuItem = menu?.findItem(R.id.edit)
        if (!eventOwner) {
            editMenuItem?.isVisible = false
        }
    }

    /**
     * For the edit item, the handled flag comes from goToEditEventActivity; all other items get
     * the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.edit -> return eventActivity.goToEditEventActivity()
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Non-owners only see an explanatory message. Owners choose between a new roadbook, opened in
     * EditRideActivity with the event and its location as extras, and an existing one, picked in
     * SelectRideListActivity with the event under LINKED_EVENT.
     */
    private fun linkEvent(event: Event) {
        if (!eventOwner) {
            AlertDialog.Builder(eventActivity)
                    .setMessage(R.string.not_event_owner_message)
                    .setNeutralButton(android.R.string.ok, null)
                    .show()
            return
        }
        BottomSheet.Builder(eventActivity, R.style.BottomSheet_StyleDialog).title(R.string.link_this_event_to)
                .sheet(R.id._new, IconUtils.getDarkButtonBottomMenuIcon(eventActivity,
                        GoogleMaterial.Icon.gmd_timeline), getString(R.string.a_new_roadbook))
                .sheet(R.id.existing, IconUtils.getDarkButtonBottomMenuIcon(eventActivity,
                        FontAwesome.Icon.faw_road), getString(R.string.an_existing_roadbook))
                .listener { _, id ->
                    when (id) {
                        R.id._new -> {
                            val i = Intent(eventActivity, EditRideActivity::class.java)
                            i.putExtra("linkedEvent", event)
                            i.putExtra("targetLocation", event.location)
                            startActivity(i)
                        }
                        R.id.existing -> {
                            val i = Intent(eventActivity, SelectRideListActivity::class.java)
                            i.putExtra(SelectRideListActivity.LINKED_EVENT, event)
                            startActivity(i)
                        }
                    }
                }.show()
    }

    /**
     * Each drawable goes in the left slot of its button; the other three slots are null.
     */
    private fun loadIcons() {
        totalMembersButton?.setCompoundDrawables(
                IconUtils.getDarkButtonIcon(eventActivity, GoogleMaterial.Icon.gmd_people),
                null, null, null)
        startLocationButton?.setCompoundDrawables(
                IconUtils.getDarkButtonIcon(eventActivity, GoogleMaterial.Icon.gmd_place),
                null, null, null)
        calendarButton?.setCompoundDrawables(
                IconUtils.getIcon(eventActivity,
                        GoogleMaterial.Icon.gmd_event_note,
                        R.color.colorFourth)
                        .sizeDp(24), null, null, null)
        shareButton?.setCompoundDrawables(
                IconUtils.getIcon(eventActivity,
                        GoogleMaterial.Icon.gmd_share,
                        R.color.colorFourth)
                        .sizeDp(24), null, null, null)
        showRoadtripsButton?.setCompoundDrawables(
                IconUtils.getIcon(eventActivity,
                        GoogleMaterial.Icon.gmd_landscape,
                        R.color.colorSeventh)
                        .sizeDp(24), null, null, null)
        showRoadtripsButton?.setCompoundDrawables(
                IconUtils.getIcon(eventActivity,
                        FontAwesome.Icon.faw_road,
                        R.color.colorSeventh)
                        .sizeDp(24), null, null, null)
        noActionButton?.setCompoundDrawables(
                IconUtils.getIcon(eventActivity,
                        GoogleMaterial.Icon.gmd_cancel,
                        R.color.colorSeventh)
                        .sizeDp(24), null, null, null)
        yesActionButton?.setCompoundDrawables(
                IconUtils.getIcon(eventActivity,
                        GoogleMaterial.Icon.gmd_check,
                        R.color.colorSeventh)
                        .sizeDp(24), null, null, null)
    }
}
