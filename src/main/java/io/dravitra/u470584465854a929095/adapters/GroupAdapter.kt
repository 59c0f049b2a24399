/*
 * Binds groups to RecyclerView rows that show an image, the name with an optional highlighted
 * search term, the city, a member count and, for groups not yet joined, a follow button. Images
 * load through Picasso with one shared transformation. Tapping the image or the row opens the
 * group through its own onClick. A follow tap posts a membership through a lazily built Backend.
 * When the result arrives, the group is marked a member, the list redraws and the button is
 * hidden.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.Group
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TextViewUtils

class GroupAdapter @JvmOverloads constructor(private val context: Context,
                   private val groups: List<Group>,
                   private val highlightText: String? = null) : RecyclerArrayAdapter<List<Group>, GroupAdapter.ViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so onBindViewHolder only has to fill them
     * in.
     */
    open class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var relativeLayout: RelativeLayout? = null
        var imageView: ImageView? = null
        var groupNameTextView: TextView? = null
        var groupLocationTextView: TextView? = null
        var followButton: ImageButton? = null
        var groupMembersTextView: TextView? = null

        init {
            relativeLayout = v.findViewById(R.id.relative_layout)
            imageView = v.findViewById(R.id.image) as RoundedImageView?
            groupNameTextView = v.findViewById(R.id.group_name)
            groupLocationTextView = v.findViewById(R.id.group_location)
            groupMembersTextView = v.findViewById(R.id.group_members)
            followButton = v.findViewById(R.id.follow)
        }
    }

    private val transformation: Transformation
    private val followGroupIcon: IconicsDrawable

    init {
        // Built once and applied to every image load; oval(false) keeps images from being cut to
        // an oval.
        transformation = RoundedTransformationBuilder().oval(false).build()
        followGroupIcon = IconUtils.getDarkButtonIcon(context, GoogleMaterial.Icon.gmd_add_circle).sizeDp(24)
    }

    /**
     * Created on first access, which happens only inside a follow click, from the application
     * context and the value AppPersistence.find returns.
     */
    private val backend: Backend by lazy {  Backend(context.applicationContext, AppPersistence(context).find()) }

    override fun getItemCount(): Int  = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.list_group_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = groups[position]

        if (group.bodyImageURL != null) {
            // Each image is resized to 500 by 500 and center cropped before the transformation, so
            // every row gets the same size whatever the source. Groups without an image fall back
            // to the splash mipmap through the same chain.
            Picasso.with(context).load(group.bodyImageURL).resize(500, 500).centerCrop().transform(transformation).into(holder.imageView)
        } else {
            Picasso.with(context).load(R.mipmap.splash).resize(500, 500).centerCrop().transform(transformation).into(holder.imageView)
        }

        holder.groupNameTextView?.text = group.name
        setHighlightText(holder.groupNameTextView)

        // A row with no location has its location text cleared, since the view may be recycled.
        if (group.location != null) {
            holder.groupLocationTextView?.setText(group.location.completeCityAddress)
        } else {
            holder.groupLocationTextView?.text = null
        }

        // For example, a group with 12 members gives the number 12, a space, then the text of
        // R.string.members.
        holder.groupMembersTextView?.text = String.format("%d %s", group.totalMembers, context.getString(R.string.members))

        if (!group.isMember) {
            holder.followButton?.setImageDrawable(followGroupIcon)
            holder.followButton?.visibility = View.VISIBLE
            holder.followButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Posts membership for this group id; nothing in the row changes until the
                    // result is delivered.
                    val observable = backend.groupMember.post(group.id)
                    observable.subscribeAsync { member ->
                        group.isMember = true
                        // The group object is updated in place before the redraw, so any rebind
                        // sees isMember as true and takes the else branch.
                        notifyDataSetChanged()
                        holder.followButton?.setOnClickListener(null)
                        holder.followButton?.visibility = View.GONE
                    }
                }
            })
        } else {
            // For groups already joined, the button keeps no icon and no listener, so tapping it
            // on a recycled row does nothing.
            holder.followButton?.setImageDrawable(null)
            holder.followButton?.setOnClickListener(null)
        }

        holder.imageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                group.onClick(context)
            }
        })

        holder.relativeLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                group.onClick(context)
            }
        })
    }

    private fun setHighlightText(textView: TextView?) {
        // Highlighting is skipped when no search term was given or the term is empty.
        if (highlightText != null && highlightText.length > 0 && textView != null) {
            TextViewUtils.highlightText(textView, highlightText)
        }
    }
}
