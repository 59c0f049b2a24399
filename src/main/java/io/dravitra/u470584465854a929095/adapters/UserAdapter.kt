/*
 * Shows a list of User objects as list_user_item rows. getView inflates a row only when no
 * recycled view is given, caches its child views in a ViewHolder kept in the view's tag, and then
 * rebinds every field on each call. Fields a user lacks are cleared or hidden, so a recycled row
 * keeps nothing from its previous user.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.User
import io.dravitra.u470584465854a929095.utils.IconUtils

import kotlin.jvm.JvmOverloads

open class UserAdapter @JvmOverloads constructor(private val ctx: Context, private val users: List<User>, private val showDescription : Boolean = true) : ArrayAdapter<User>(ctx, 0, users) {
    private val inflater = LayoutInflater.from(ctx)
    /**
     * One 42 dp icon is built per adapter and reused as placeholder, error and fallback image for
     * every row.
     */
    private val personIcon = IconUtils.getDarkPersonIcon(ctx).sizeDp(42)

    override fun getCount(): Int {
        return users.size
    }

    class ViewHolder {
        var profilePhotoImageView: RoundedImageView? = null
        var descriptionTextView: TextView? = null
        var livingLocationTextView: TextView? = null
        var fullNameTextView: TextView? = null
        var topHeaderLayout : LinearLayout? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var holder: ViewHolder
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.list_user_item, parent, false)
            holder = ViewHolder()
            // The casts assume list_user_item holds these ids with these view types; otherwise the
            // first inflated row throws here.
            holder.profilePhotoImageView = view!!.findViewById<View>(R.id.profile_photo) as RoundedImageView
            holder.fullNameTextView = view.findViewById<View>(R.id.full_name) as TextView
            holder.livingLocationTextView = view.findViewById<View>(R.id.living_location) as TextView
            holder.descriptionTextView = view.findViewById<View>(R.id.description) as TextView
            holder.topHeaderLayout  = view.findViewById<View>(R.id.top_header) as LinearLayout
            view.tag = holder
        } else {
            // Relies on recycled views having been inflated by this adapter, whose tag holds a
            // ViewHolder.
            holder = view.tag as ViewHolder
        }
        val user = users[position]

        if (user.displayedPhoto?.highURL != null) {
            Picasso.with(ctx).load(user.displayedPhoto?.highURL).fit().centerCrop().error(personIcon).placeholder(personIcon).into(holder.profilePhotoImageView)
        } else {
            // Cancelling stops a pending load for the row's previous user from later replacing the
            // default icon.
            Picasso.with(ctx).cancelRequest(holder.profilePhotoImageView)
            holder.profilePhotoImageView?.setImageDrawable(personIcon)
        }

        if (user.livingLocation != null) {
            holder.livingLocationTextView?.text = user.livingLocation.completeCityAddress
            holder.livingLocationTextView?.visibility = View.VISIBLE
        } else {
            holder.livingLocationTextView?.text = null
            holder.livingLocationTextView?.visibility = View.GONE
        }

        // Listeners are set on every bind so they capture the current user, not the one the
        // recycled row showed before.
        holder.topHeaderLayout?.setOnClickListener { user.onClick(ctx) }
        holder.profilePhotoImageView?.setOnClickListener { user.onClick(ctx) }

        holder.fullNameTextView?.text = user.displayedName
        // The border takes the color resource of the user's status, or colorSeventh when the stat
        // or its status is null.
        holder.profilePhotoImageView?.borderColor = ctx.resources.getColor(user.getUserStat()?.getStatus()?.color ?: R.color.colorSeventh)

        if (showDescription) {
            holder.descriptionTextView?.text = user.presentation
            holder.descriptionTextView?.visibility = View.VISIBLE
        } else {
            holder.descriptionTextView?.text = null
            holder.descriptionTextView?.visibility = View.GONE
        }
        return view
    }
}
