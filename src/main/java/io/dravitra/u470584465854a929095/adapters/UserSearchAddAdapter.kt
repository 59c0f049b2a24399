/*
 * Adapts a list of User objects into rows of a search-and-add list, showing each user's photo,
 * name, common-friend count, location, distance, status-colored border and presentation text.
 * getView inflates or recycles a row, caches its child views in a ViewHolder kept as the view tag,
 * then rebinds every field from the user at that position. The add/remove button sends friend
 * requests or removals through Backend.userFriend and updates the User's isFriend and
 * isRequestedAsFriend flags and the button icon without waiting for the server. Dialogs for common
 * friends and removal confirmation are shown through the context, which must be a BaseActivity.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v4.app.DialogFragment
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.dialogs.fragments.CommonFriendDialogFragment
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.extensions.highlightText
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.views.MyClickableSpan

class UserSearchAddAdapter @JvmOverloads constructor(val ctx: Context, private val users: List<User>, val backend: Backend, private val highlightText: String? = null) : ArrayAdapter<User>(ctx, 0, users) {
    private val inflater = LayoutInflater.from(ctx)
    /**
     * Fixed at 42dp and reused as placeholder, error image and fallback whenever a user has no
     * high-resolution photo.
     */
    private val personIcon = IconUtils.getDarkPersonIcon(ctx).sizeDp(42)
    /**
     * Shown when the user is neither a friend nor requested; removeUserIcon uses the same glyph
     * but comes from the primary-color helper, so the two states differ only in how the icon
     * helper draws them.
     */
    val addUserIcon = IconUtils.getDarkButtonIcon(ctx, GoogleMaterial.Icon.gmd_person_add).sizeDp(24)
    val removeUserIcon = IconUtils.getPrimaryColorButtonIcon(ctx, GoogleMaterial.Icon.gmd_person_add).sizeDp(24)


    /**
     * Counts straight from the constructor list, so rows follow that list rather than any items
     * later added to the ArrayAdapter.
     */
    override fun getCount(): Int {
        return users.size
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        // A fresh row is inflated and its lookups cached in the tag; a recycled row must come from
        // this same layout, or the cast of its tag to ViewHolder fails.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_user_search_add_item, parent, false)
            holder = ViewHolder()
            holder.profilePhotoImageView = view.findViewById(R.id.profile_photo) as RoundedImageView
            holder.titleTextView = view.findViewById(R.id.title) as TextView
            holder.livingLocationTextView = view.findViewById(R.id.living_location) as TextView
            holder.descriptionTextView = view.findViewById(R.id.description) as TextView
            holder.addOrRemoveFriendButton = view.findViewById(R.id.add_or_remove) as ImageButton
            holder.topHeaderLayout = view.findViewById(R.id.top_header) as LinearLayout
            holder.distanceTextView = view.findViewById(R.id.distance) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }


        val user = users[position]

        // Picasso.load is only reached with a non-null URL; fit() and centerCrop() scale it to the
        // rounded view.
        if (user.displayedPhoto?.highURL != null) {
            Picasso.with(ctx).load(user.displayedPhoto?.highURL)
                    .fit()
                    .centerCrop()
                    .error(personIcon)
                    .placeholder(personIcon)
                    .into(holder.profilePhotoImageView)
        } else {
            // Cancelling stops a load started for an earlier user of this recycled row from
            // replacing the fallback icon later.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView!!.setImageDrawable(personIcon)
        }

        // The title is built with append, so it must be cleared first; otherwise a recycled row
        // would keep the previous user's name in front of the new one.
        holder.titleTextView?.text = null

        val name = SpannableString(user.displayedName ?: "")
        // Bolds the whole name; a null name gives an empty span.
        name.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, 0)
        holder.titleTextView?.append(name)
        // For example, 1 common friend appends " with 1 " plus common_friend, and 3 appends " with
        // 3 " plus common_friends; an empty or null list adds nothing.
        if (user.commonFriends != null && user.commonFriends!!.size > 0) {
            holder.titleTextView?.append(" ")
            holder.titleTextView?.append(ctx.getString(R.string.with))
            holder.titleTextView?.append(" ")
            var commonFriendsCountString: String
            if (user.commonFriends!!.size == 1) {
                commonFriendsCountString = "${user.commonFriends!!.size} ${ctx.getString(R.string.common_friend)}"
            } else {
                commonFriendsCountString = "${user.commonFriends!!.size} ${ctx.getString(R.string.common_friends)}"
            }
            val commonFriendsCount = SpannableString(commonFriendsCountString)
            // Tapping the count opens CommonFriendDialogFragment for this user; the context must
            // be a BaseActivity for the cast to its fragment manager.
            val clickableSpan = object : MyClickableSpan(ctx) {
                override fun onClick(widget: View) {
                    val dialog = CommonFriendDialogFragment.newInstance(user)
                    dialog.show((ctx as BaseActivity).supportFragmentManager, "dialog")
                }
            }
            commonFriendsCount.setSpan(clickableSpan, 0, commonFriendsCountString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.titleTextView?.append(commonFriendsCount)
            // Without LinkMovementMethod the TextView would not pass touches to the clickable
            // span.
            holder.titleTextView?.movementMethod = LinkMovementMethod.getInstance()
        }
        // The listener is set again on every bind so it captures the current user and holder, not
        // those of the row's earlier use.
        holder.addOrRemoveFriendButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Friends get a removal confirmation and pending requests a cancel confirmation;
                // both end in the same delete call. Users in neither state get a request posted at
                // once, with no confirmation.
                if (user.isFriend || user.isRequestedAsFriend) {
                    if (user.isFriend) {
                        val dialog = QuestionDialogFragment.newInstance(ctx.getString(R.string.remove_a_friend), ctx.getString(R.string.would_you_really_remove) + " \"" + user.displayedName + "\" " + ctx.getString(R.string.of_your_friend), object : QuestionCallback {
                            override fun onDismiss(fragment: DialogFragment) {
                                fragment.dismiss()
                            }

                            // The delete runs asynchronously and the icon and flags change
                            // immediately, so the row shows the result even if the request later
                            // fails.
                            override fun onSubmit(fragment: DialogFragment) {
                                val userObservable = backend.userFriend.delete(user.id)
                                userObservable.subscribeAsync()
                                holder.addOrRemoveFriendButton?.setImageDrawable(addUserIcon)
                                user.isFriend = false
                                user.isRequestedAsFriend = false
                                fragment.dismiss()
                            }
                        })
                        dialog.show((ctx as BaseActivity).supportFragmentManager, "dialog")
                    } else {
                        val dialog = QuestionDialogFragment.newInstance(ctx.getString(R.string.remove_a_friend), ctx.getString(R.string.would_you_really_remove) + " " + ctx.getString(R.string.your_friend_request_to) + " \"" + user.displayedName + "\" ?", object : QuestionCallback {
                            override fun onDismiss(fragment: DialogFragment) {
                                fragment.dismiss()
                            }

                            override fun onSubmit(fragment: DialogFragment) {
                                val userObservable = backend.userFriend.delete(user.id)
                                userObservable.subscribeAsync()
                                holder.addOrRemoveFriendButton?.setImageDrawable(addUserIcon)
                                user.isFriend = false
                                user.isRequestedAsFriend = false
                                fragment.dismiss()
                            }
                        })
                        dialog.show((ctx as BaseActivity).supportFragmentManager, "dialog")

                    }
                } else {
                    // Same immediate update for adding: the icon switches and isRequestedAsFriend
                    // is set before the post completes.
                    holder.addOrRemoveFriendButton?.setImageDrawable(removeUserIcon)
                    val userObservable = backend.userFriend.post(user.id)
                    userObservable.subscribeAsync()
                    user.isRequestedAsFriend = true
                    user.isFriend = false
                    Toast.makeText(ctx, ctx.getString(R.string.request_friend_confirmation), Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Rows without a living location hide the line entirely instead of leaving an empty gap.
        if (user.livingLocation != null) {
            holder.livingLocationTextView?.text = user.livingLocation!!.completeCityAddress
            holder.livingLocationTextView?.visibility = View.VISIBLE
        } else {
            holder.livingLocationTextView?.text = null
            holder.livingLocationTextView?.visibility = View.GONE
        }
        // The icon is set from the flags on each bind, so flags changed by the button handler show
        // again when the row is recycled back.
        if (user.isFriend || user.isRequestedAsFriend) {
            holder.addOrRemoveFriendButton?.setImageDrawable(removeUserIcon)
        } else {
            holder.addOrRemoveFriendButton?.setImageDrawable(addUserIcon)
        }

        // For example, 1500 shows "1.5 km" and 250 shows "250 m"; 0 or negative values clear the
        // text. String.format uses the default locale, so the decimal separator may be a comma.
        if (user.distance >= 1000) {
            holder.distanceTextView?.text = ctx.getString(R.string.at) + " " + String.format("%.1f km", user.distance / 1000.0)
        } else if (user.distance in 1..999) {
            holder.distanceTextView?.text = ctx.getString(R.string.at) + " " + String.format("%d m", user.distance)
        } else {
            holder.distanceTextView?.text = null
        }

        // The border uses the color resource of the user's status, or colorSeventh when the stat
        // or status is missing.
        holder.profilePhotoImageView?.borderColor = ctx.resources.getColor(user.userStat?.status?.color ?: R.color.colorSeventh)

        // Empty or null presentation hides the description view.
        if (user.presentation.isNullOrEmpty()) {
            holder.descriptionTextView?.text = null
            holder.descriptionTextView?.visibility = View.GONE
        } else {
            holder.descriptionTextView?.text = user.presentation
            holder.descriptionTextView?.visibility = View.VISIBLE
            // Highlighting runs only when the adapter was built with a search text.
            highlightText?.let {
                holder.descriptionTextView?.highlightText(highlightText)
            }
        }
        // Clicks on the header are handed to the User itself, which decides what to open.
        holder.topHeaderLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                user.onClick(ctx)
            }
        })

        return view
    }


    /**
     * Holds the row's child views found once at inflation, so later binds skip findViewById; every
     * field is nullable and set only in the inflation branch of getView.
     */
    class ViewHolder {

        var profilePhotoImageView: RoundedImageView? = null
        var descriptionTextView: TextView? = null
        var titleTextView: TextView? = null
        var distanceTextView: TextView? = null
        var livingLocationTextView: TextView? = null
        var addOrRemoveFriendButton: ImageButton? = null
        var topHeaderLayout: LinearLayout? = null
    }
}
