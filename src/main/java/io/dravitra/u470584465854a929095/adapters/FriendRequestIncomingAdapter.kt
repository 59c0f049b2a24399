/*
 * Lists incoming friend requests, one row per user, with profile photo, full name and accept and
 * refuse buttons. Rows are recycled through a ViewHolder kept in the view's tag. Accept or refuse
 * passes the row's user to the matching constructor callback and then asks the list to redraw. The
 * adapter removes no user itself, so any change in the rows must come from the callback acting on
 * the list the adapter was given. Tapping the header or photo runs the user's own onClick.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils

class FriendRequestIncomingAdapter(
        private val ctx: Context,
        private val users: List<User>,
        private val onDismiss: (User) -> Unit,
        private val onAccept: (User) -> Unit) :
        ArrayAdapter<User>(ctx, 0, users) {

    private val inflater = LayoutInflater.from(ctx)

    /**
     * These icons are built once per adapter and shared by every row instead of being created on
     * each getView call.
     */
    private val personIcon = IconUtils.getDarkPersonIcon(ctx).sizeDp(42)
    private val acceptIcon = IconUtils.getDarkButtonIcon(ctx, GoogleMaterial.Icon.gmd_check).sizeDp(24)
    private val refuseIcon = IconUtils.getDarkButtonIcon(ctx, GoogleMaterial.Icon.gmd_close).sizeDp(20)

    override fun getCount() = users.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        val view: View

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_friend_request_incoming_item, parent, false)
            holder = ViewHolder()
            holder.profilePhotoImageView = view.findViewById(R.id.profile_photo) as RoundedImageView
            holder.fullNameTextView = view.findViewById(R.id.full_name) as TextView
            holder.topHeaderLayout = view.findViewById(R.id.top_header) as LinearLayout
            holder.acceptButton = view.findViewById(R.id.accept) as ImageButton
            holder.refuseButton = view.findViewById(R.id.refuse) as ImageButton
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        // Button icons are set on every bind, for new and recycled rows alike.
        loadIcons(holder)

        val item = users[position]

        if (item.bodyImageURL != null) {
            Picasso.with(ctx).load(item.bodyImageURL).fit().centerCrop().error(personIcon).placeholder(personIcon).into(holder.profilePhotoImageView)
        } else {
            // Cancelling stops a load that is still running from when this recycled row showed
            // another user. Without it, that load could later replace the placeholder icon.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.setImageDrawable(personIcon)
        }

        // Listeners are replaced on every bind, so a recycled row acts on its current user and not
        // on the one it showed before.
        holder.topHeaderLayout?.setOnClickListener { item.onClick(ctx) }
        holder.profilePhotoImageView?.setOnClickListener { item.onClick(ctx) }

        holder.fullNameTextView?.text = item.fullName
        holder.acceptButton?.setOnClickListener {
            onAccept(item)
            notifyDataSetChanged()
        }
        holder.refuseButton?.setOnClickListener {
            onDismiss(item)
            notifyDataSetChanged()
        }

        return view
    }

    private fun loadIcons(holder: ViewHolder) {
        holder.acceptButton?.setImageDrawable(acceptIcon)
        holder.refuseButton?.setImageDrawable(refuseIcon)
    }

    class ViewHolder {
        var profilePhotoImageView: RoundedImageView? = null
        var fullNameTextView: TextView? = null
        var acceptButton: ImageButton? = null
        var refuseButton: ImageButton? = null
        var topHeaderLayout: LinearLayout? = null
    }
}
