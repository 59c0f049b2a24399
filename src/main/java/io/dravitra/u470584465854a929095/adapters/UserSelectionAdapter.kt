/*
 * Shows users as checkable rows and keeps a caller-owned list of selected users in step with taps.
 * getView binds each row through a cached holder and loads the photo with Picasso. A tap on the
 * photo, the row or the checkbox toggles the user's membership in selectedUsers. The filter runs a
 * blocking server search on the filter's worker thread. On publish it replaces the shared users
 * list in place and reports the new contents to onResult.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso

import io.dravitra.client.FluentUser
import io.dravitra.client.Session
import io.dravitra.client.models.User
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.utils.IconUtils

import java.io.IOException

/**
 * users is the same list handed to ArrayAdapter, and the filter clears and refills it.
 * selectedUsers is changed in place, so the caller sees every toggle; the resource id 0 is never
 * inflated because getView is overridden.
 */
class UserSelectionAdapter(
    private val ctx: Context,
    private val users: MutableList<User>,
    private val selectedUsers: MutableList<User>,
    private val session: Session,
    private val onResult: ((List<User>) -> Unit)? = null
) : ArrayAdapter<User>(ctx, 0, users), Filterable {

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)

    /**
     * One icon, sized 32 dp, serves every row as the placeholder, the error image and the no-photo
     * image.
     */
    private val personIcon: IconicsDrawable = IconUtils.getDarkPersonIcon(ctx).sizeDp(32)

    /**
     * Reads the backing list directly, so the count follows the filter's in-place replacement.
     */
    override fun getCount(): Int {
        return users.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View

        // Inflates a new row only when no recycled view is offered. The holder kept in the view's
        // tag spares later binds the findViewById lookups.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_user_selection_item, parent, false)
            holder = ViewHolder()
            holder.profilePhotoImageView = view.findViewById(R.id.profile_photo) as RoundedImageView
            holder.fullNameTextView = view.findViewById(R.id.full_name)as TextView
            holder.layout = view.findViewById(R.id.linear_layout) as LinearLayout
            holder.checkBox = view.findViewById(R.id.checkbox) as CheckBox
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        val user = users[position]

        if (user.displayedPhoto != null) {
            Picasso.with(ctx)
                .load(user.displayedPhoto?.bodyImageURL).fit().centerCrop()
                .error(personIcon)
                .placeholder(personIcon)
                .into(holder.profilePhotoImageView)
        } else {
            // A recycled view may still have a pending load for an earlier user. Cancelling it
            // stops that photo from landing on this row after the default icon is set.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.setImageDrawable(personIcon)
        }

        holder.fullNameTextView?.text = user.displayedName

        // Check state is read from selectedUsers on every bind, since a recycled row's checkbox
        // may still show another user's state.
        holder.checkBox?.isChecked = selectedUsers.contains(user)

        // Listeners are set again on each bind so that they capture this position's user, not the
        // user the view was first built for.
        holder.profilePhotoImageView?.setOnClickListener {
            doSelection(holder.checkBox, user)
        }

        holder.layout?.setOnClickListener {
            doSelection(holder.checkBox, user)
        }

        // A tap on the checkbox is handled like a tap on the whole row
        holder.checkBox?.setOnClickListener { holder.layout?.performClick() }

        return view
    }

    /**
     * Removes the user if present, otherwise adds it, and mirrors the result in the checkbox.
     * Membership depends on User equality through contains and remove, and with duplicates remove
     * drops only the first match.
     */
    private fun doSelection(checkBox: CheckBox?, user: User) {
        if (selectedUsers.contains(user)) {
            checkBox?.isChecked = false
            selectedUsers.remove(user)
        } else {
            checkBox?.isChecked = true
            selectedUsers.add(user)
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val results = Filter.FilterResults()
                // A null constraint returns empty results with count 0, which publishResults
                // treats as no matches.
                if (constraint != null) {
                    val request = FluentUser.Search.Builder()
                        .setFullName(constraint.toString())
                        .build()
                    try {
                        // Server-side search by full name, first 100 matches
                        val userList = session.user.blockingSearch(request, 0, 100).mapNotNull { it.data }.flatten()
                        results.values = userList
                        results.count = userList.size
                    } catch (e: IOException) {
                        // The failure is only printed and the results stay empty, so publishing
                        // clears the list.
                        e.printStackTrace()
                    }

                }
                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults?) {
                // The list is cleared before the results are checked, so an empty or failed search
                // leaves no rows. selectedUsers is not touched, so earlier picks survive a new
                // search.
                users.clear()
                if (results != null && results.count > 0) {
                    users.addAll(results.values as List<User>)
                    notifyDataSetChanged()
                    // onResult receives the adapter's own mutable list, not a copy, so later
                    // filtering changes what the caller holds.
                    onResult?.invoke(users)
                } else {
                    // Invalidated rather than changed tells the view that there is no valid data
                    // now.
                    notifyDataSetInvalidated()
                    onResult?.invoke(emptyList())
                }
            }
        }
    }

    /**
     * The fields are filled once at inflation and reused for every later bind of the same row
     * view.
     */
    class ViewHolder {
        var profilePhotoImageView: RoundedImageView? = null
        var fullNameTextView: TextView? = null
        var layout: LinearLayout? = null
        var checkBox: CheckBox? = null
    }
}
