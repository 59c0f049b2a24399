/*
 * Shows one group's overview inside GroupActivity: name, description, owner photo, location,
 * member count, custom fields, a join switch and an owner-only edit menu item. Each emission of
 * the activity's obsGroup refills the views and rewires the click listeners. Each emission also
 * replaces the bus listeners that keep the member count current. Toggling the join switch calls
 * the backend's groupMember post or delete, then posts a Subscribe or Unsubscribe event on the
 * bus, and those listeners pick it up to change group.members. groupOwner and editMenuItem are
 * shared between the account subscription and onCreateOptionsMenu, and onDestroyView ends the
 * group subscription and unregisters the listeners.
 */
package io.dravitra.u470584465854a929095.fragments.group

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.kyleduo.switchbutton.SwitchButton
import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.GroupActivity
import io.dravitra.u470584465854a929095.dialogs.fragments.MapDialogFragment
import io.dravitra.u470584465854a929095.extensions.bindOptionalView
import io.dravitra.u470584465854a929095.extensions.getCompleteAddressObservable
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.models.Subscribe
import io.dravitra.u470584465854a929095.models.SubscribeListener
import io.dravitra.u470584465854a929095.models.Unsubscribe
import io.dravitra.u470584465854a929095.models.UnsubscribeListener
import io.dravitra.u470584465854a929095.rest.models.GroupMember
import io.dravitra.u470584465854a929095.rest.models.Location
import io.dravitra.u470584465854a929095.utils.BusUtils
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.LanguageUtils

import rx.Subscription

class OverviewFragment : Fragment() {

    /**
     * Casting context means the fragment must be attached to a GroupActivity; any other host
     * throws ClassCastException on first access, which happens in loadIcons during onViewCreated.
     */
    val groupActivity by lazy {
        context as GroupActivity
    }
    /**
     * Each view here is nullable, so every use below goes through ?. and a missing view just skips
     * its update.
     */
    val ownerPhotoImageView: RoundedImageView? by bindOptionalView(R.id.owner_photo)
    val nameTextView: TextView? by bindOptionalView(R.id.name)
    val descriptionTextView: TextView? by bindOptionalView(R.id.description)
    val totalMembersButton: Button? by bindOptionalView(R.id.total_members)
    val shareButton: Button? by bindOptionalView(R.id.share_button)
    val groupLocationButton: Button? by bindOptionalView(R.id.group_location)
    val customFieldsLinearLayout: LinearLayout? by bindOptionalView(R.id.custom_fields_linearlayout)
    val joinButton: SwitchButton? by bindOptionalView(R.id.join_button)

    /**
     * Serves as the placeholder while the owner photo loads and as the fallback when there is no
     * photo URL.
     */
    val personIcon by lazy {
        IconUtils.getDarkPersonIcon(groupActivity)
            .backgroundColorRes(R.color.colorSeventh)
            .sizeDp(32)
    }

    /**
     * Null until onCreateOptionsMenu runs, so the account subscription checks it before touching
     * visibility.
     */
    var editMenuItem: MenuItem? = null

    /**
     * Starts false, so the edit item stays hidden until an account whose idStr matches the group
     * owner's is seen.
     */
    var groupOwner = false
    /**
     * Kept so onDestroyView can end the group stream; a new one is made on each onViewCreated.
     */
    private var groupSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the edit item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadIcons()
        // force the lazy placeholder icon to initialise
        personIcon
        // Stays disabled until the first group arrives, so membership cannot be toggled before the
        // listener knows the group id.
        joinButton?.isEnabled = false
        // The whole block runs again on every group emission, so each setter and listener in it
        // must tolerate being applied repeatedly.
        groupSubscription = groupActivity.obsGroup.subscribe { group ->
            nameTextView?.text = group.name
            descriptionTextView?.text = group.description
            // The edit item exists only after onCreateOptionsMenu. If the account arrives first,
            // only groupOwner is set here, and the menu callback uses it for the item.
            groupActivity.obsAccount.subscribe { account ->
                groupOwner = account.idStr == group.owner?.idStr
                // Visibility is set both ways, so losing ownership hides the item again; with no
                // group owner, the match holds only if account.idStr is also null.
                if(editMenuItem != null) {
                    if(account.idStr == group.owner?.idStr) {
                        editMenuItem?.isVisible = true
                    } else {
                        editMenuItem?.isVisible = false
                    }
                }
            }
            // Falls back to personIcon when the owner, its displayed photo or the high URL is
            // null.
            group.owner?.displayedPhoto?.highURL?.let {
                it.loadImageFromURL(
                    groupActivity,
                    ownerPhotoImageView,
                    personIcon
                )
            } ?: ownerPhotoImageView?.setImageDrawable(personIcon)
            // Groups without a location leave the location button untouched, and the click handler
            // is attached only after the address resolves, with that address as the map dialog
            // title.
            group.location?.let {location ->
                location.getCompleteAddressObservable(groupActivity)?.subscribeAsync { address ->
                    groupLocationButton?.text = address
                    groupLocationButton?.setOnClickListener({
                        showGroupLocationPoint(address, group.location)
                    })
                }
            }
            totalMembersButton?.text = group.totalMembers.toString()
            totalMembersButton?.setOnClickListener {
                // Smooth-scrolls the activity's pager to the members page.
                groupActivity.mViewPager().setCurrentItem(GroupActivity.PAGE_MEMBERS, true)
            }
            ownerPhotoImageView?.setOnClickListener {
                // Does nothing when the group has no owner.
                group.owner?.onClick(groupActivity)
            }
            // The state is restored without firing the current listener, so a repeat emission does
            // not send a join or leave request.
            joinButton?.setCheckedNoEvent(group.isMember)
            joinButton?.isEnabled=true
            joinButton?.setOnCheckedChangeListener { compoundButton, isChecked ->
                if(isChecked) {
                    // The returned member goes out on the bus as Subscribe, where the listener
                    // registered below adds it to group.members and refreshes the count.
                    groupActivity.backend.groupMember.post(group.id).subscribeAsync {groupMember ->
                        BusUtils.getInstance().post(Subscribe(groupMember))
                    }
                } else {
                    // The returned member is broadcast as Unsubscribe, which the matching listener
                    // removes from group.members.
                    groupActivity.backend.groupMember.delete(group.id).subscribeAsync {groupMember ->
                        BusUtils.getInstance().post(Unsubscribe(groupMember))
                    }
                }
            }
            shareButton?.setOnClickListener {
                // Wraps the activity's share intent in a chooser titled with R.string.share.
                startActivity(Intent.createChooser(groupActivity.doShare(), getString(R.string.share)))
            }
            // Read once per emission, so every custom field row uses the same language.
            val currentLanguage = LanguageUtils.currentUserInterfaceLanguage
            customFieldsLinearLayout?.removeAllViews()
            group.customFields?.let {
                // Fields without a value are skipped, so empty entries add no rows. The layout is
                // cleared before each emission's rows are added.
                for(customField in it
                    .filter { it.data?.value != null }) {
                    // One field can yield several views, added in the order returned.
                    for(customFieldView in customField.getProfileViews(groupActivity, currentLanguage)) {
                        customFieldsLinearLayout?.addView(customFieldView)
                    }
                }
            }
            // Removing the previous pair before creating new ones means one bus event updates the
            // count only once.
            onSubscribeMemberListener?.let {
                BusUtils.getInstance().unregister(it)
            }
            onUnsubscribeMemberListener?.let {
                BusUtils.getInstance().unregister(it)
            }
            onSubscribeMemberListener = SubscribeListener<Subscribe<GroupMember>, GroupMember> { member ->
                group.members.add(member)
                // The count text is re-read from group after the change rather than incremented
                // here.
                totalMembersButton?.text = group.totalMembers.toString()
            }
            onUnsubscribeMemberListener = UnsubscribeListener<Unsubscribe<GroupMember>, GroupMember> { member ->
                group.members.remove(member)
                totalMembersButton?.text = group.totalMembers.toString()
            }
            // These listeners are registered once per group emission. The previous pair is
            // unregistered first, so onDestroyView only unregisters the pair stored in the fields.
            BusUtils.getInstance().register(onSubscribeMemberListener)
            BusUtils.getInstance().register(onUnsubscribeMemberListener)
        }
    }

    /**
     * Holds only the pair currently registered on the bus; null before the first group and after
     * onDestroyView.
     */
    var onSubscribeMemberListener: SubscribeListener<Subscribe<GroupMember>, GroupMember>? = null
    var onUnsubscribeMemberListener: UnsubscribeListener<Unsubscribe<GroupMember>, GroupMember>? = null

    /**
     * The group subscription and the listeners are removed with the view because they write to
     * views that no longer exist after this point.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further emissions from reaching views that are gone.
        groupSubscription?.unsubscribe()
        onSubscribeMemberListener?.let {
            BusUtils.getInstance().unregister(it)
        }
        onUnsubscribeMemberListener?.let {
            BusUtils.getInstance().unregister(it)
        }
        // Clearing the fields keeps a later emission or onDestroyView from unregistering the same
        // listeners a second time.
        onSubscribeMemberListener = null
        onUnsubscribeMemberListener = null
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.group_overview, menu)
        editMenuItem = menu?.findItem(R.id.edit)
        // The item keeps its menu-resource visibility only for the owner; the account subscription
        // may still change it afterwards.
        if (!groupOwner) {
            editMenuItem?.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // The result of goToEditGroupActivity is returned as the handled flag.
            R.id.edit -> {
                groupActivity.goToEditGroupActivity()
            }
            else ->   super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs in onViewCreated before any group arrives, so the icons show even while texts are
     * empty; setCompoundDrawables uses each drawable's own bounds, and every icon goes on the
     * left.
     */
    private fun loadIcons() {
        shareButton?.setCompoundDrawables(
            IconUtils.getIcon(groupActivity, GoogleMaterial.Icon.gmd_share, R.color.colorFourth).sizeDp(24),
            null, null, null)
        totalMembersButton?.setCompoundDrawables(
            IconUtils.getDarkButtonIcon(groupActivity, GoogleMaterial.Icon.gmd_people),
            null, null, null)
        groupLocationButton?.setCompoundDrawables(
            IconUtils.getDarkButtonIcon(groupActivity, GoogleMaterial.Icon.gmd_place),
            null, null, null)
    }

    fun showGroupLocationPoint(title: String, location: Location) {
        // Shown through the activity's support fragment manager under the tag "dialog".
        MapDialogFragment.newInstance(title, location).show(groupActivity.supportFragmentManager, "dialog")
    }
}
