/*
 * Lists outgoing friend requests as rows with the user's photo, full name and a cancel button,
 * reusing row views through ViewHolder objects kept in each view's tag. The person and close icons
 * are built once in init and shared by every row. Tapping the header or the photo passes control
 * to the user's own onClick. The cancel button calls the caller's onDismiss callback and then asks
 * the list to redraw.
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
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils

class FriendRequestOutgoingAdapter(private val ctx: Context, private val users: List<User>, private val onDismiss: (user: User) -> Unit) : ArrayAdapter<User>(ctx, 0, users) {

    /**
     * Caches a row's child views so a recycled row skips findViewById; getView creates one and
     * stores it as the view tag only when it inflates a new row.
     */
    class ViewHolder {
        var profilePhotoImageView: RoundedImageView? = null
        var fullNameTextView: TextView? = null
        var cancelButton: ImageButton? = null
        var topHeaderLayout: LinearLayout? = null
    }

    private val inflater: LayoutInflater
    private val personIcon: IconicsDrawable
    private val cancelIcon: IconicsDrawable

    init {
        inflater = LayoutInflater.from(ctx)
        personIcon = IconUtils.getDarkPersonIcon(ctx).sizeDp( 42)
        cancelIcon = IconUtils.getDarkButtonIcon(ctx, GoogleMaterial.Icon.gmd_close).sizeDp( 20)
    }

    /**
     * The count is read from the list passed to the constructor, so a change onDismiss makes to
     * that same list shows up once notifyDataSetChanged runs.
     */
    override fun getCount(): Int = users.size


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_friend_request_outgoing_item, parent, false)
            holder = ViewHolder()
            holder.profilePhotoImageView = view.findViewById(R.id.profile_photo) as RoundedImageView
            holder.fullNameTextView = view.findViewById(R.id.full_name) as TextView
            holder.topHeaderLayout = view.findViewById(R.id.top_header) as LinearLayout
            holder.cancelButton = view.findViewById(R.id.cancel) as ImageButton
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        // Runs on every bind, for new and recycled rows alike, and puts the shared close icon on
        // the cancel button.
        loadIcons(holder)

        val user = users[position]

        if (user.bodyImageURL != null) {
            Picasso.with(ctx).load(user.bodyImageURL).fit().centerCrop().error(personIcon).placeholder(personIcon).into(holder.profilePhotoImageView)
        } else {
            // A recycled row may still have a pending load for an earlier user; cancelling it
            // stops that image from later replacing the placeholder icon.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.setImageDrawable(personIcon)
        }

        holder.topHeaderLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                user.onClick(ctx)
            }
        })

        holder.profilePhotoImageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                user.onClick(ctx)
            }
        })

        holder.fullNameTextView?.text = user.fullName

        holder.cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The callback runs before the redraw, so any list change it makes is already in
                // place when the rows are rebuilt.
                onDismiss(user)
                notifyDataSetChanged()

            }
        })

        return view
    }

    private fun loadIcons(holder: ViewHolder) {
        holder.cancelButton?.setImageDrawable(cancelIcon)
    }


}
