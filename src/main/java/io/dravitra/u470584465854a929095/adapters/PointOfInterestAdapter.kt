/*
 * Fills a list view with points of interest, one row per point, showing the point's title. A point
 * with photos shows its first photo's image, with a small flag icon as an overlay. A point without
 * photos shows the large flag icon inside a padded view. Image URLs come from the imageURLById
 * cache when present. Otherwise they are fetched through the lazily built Backend and stored in
 * the cache. Each image view is tagged with its point, so an async result that arrives after the
 * row has been recycled is dropped.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.squareup.picasso.Picasso

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.persistence.AppPersistence
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest
import io.dravitra.u470584465854a929095.utils.DimensionUtils
import io.dravitra.u470584465854a929095.utils.IconUtils

import rx.Observable

class PointOfInterestAdapter(private val ctx: Context,
                             private val pointOfInterests: MutableList<RideSharePointOfInterest>
) : ArrayAdapter<RideSharePointOfInterest>(ctx, 0, pointOfInterests) {

    private val inflater: LayoutInflater = LayoutInflater.from(this.ctx)
    private val transformation = RoundedTransformationBuilder().oval(false).build()
    private val photoIcon = IconUtils.getIcon(context, GoogleMaterial.Icon.gmd_photo_camera).sizeDp(24)

    /**
     * Pixel sizes are computed once per adapter and used as padding around the flag icon when a
     * point has no photos.
     */
    private val twentyDp = DimensionUtils.dpToPx(this.ctx, 20f).toInt()
    private val fortyDp = DimensionUtils.dpToPx(this.ctx, 40f).toInt()

    internal val backend: Backend by lazy {
        Backend(ctx, AppPersistence(ctx).find())
    }

    /**
     * Maps a photo id to its image URL and is filled on cache misses. It lives as long as the
     * adapter, so scrolling back to a row skips the backend call.
     */
    internal val imageURLById = mutableMapOf<Long, String>()

    override fun getCount(): Int {
        return pointOfInterests.size
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var holder: ViewHolder
        var convertView: View? = view
        // A new row is inflated and its child views are cached in a ViewHolder stored as the tag.
        // A recycled row reuses that holder.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_point_of_interest_item, parent, false)
            holder = ViewHolder()
            holder.imageView = convertView.findViewById(R.id.image) as ImageView
            holder.titleTextView = convertView.findViewById(R.id.title) as TextView
            holder.typeImageView = convertView.findViewById(R.id.type_image) as ImageView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val pointOfInterest = pointOfInterests[position]
        // The tag marks which point this view currently shows. The async callback at 173 compares
        // by identity before loading into the view.
        holder.imageView?.tag = pointOfInterest
        holder.imageView?.setBackgroundColor(ctx.resources.getColor(pointOfInterest.flagColorRes))

        val flagIcon = pointOfInterest
                .getFlagIcon(ctx, R.color.colorSeventh).sizeDp(96)

        val photos = pointOfInterest.photos

        if ((photos?.size ?: 0) > 0) {
            holder.imageView?.setPadding(0, 0, 0, 0)

            // Use the cached URL of the first photo, otherwise fetch it and cache it
            val observable =
                    Observable.just(imageURLById[pointOfInterest.photos!!.first()]).flatMap { url ->
                        if (url != null) Observable.just(url)
                        else {
                            // On a cache miss, only the first photo emitted is used, and its URL
                            // is cached under that photo's own id.
                            pointOfInterest.getPhotosObservables(backend)?.first()?.map {
                                imageURLById[it.id!!] = it.bodyImageURL!!
                                it.bodyImageURL
                            }
                        }
                    }

            if (observable != null) {
                observable.subscribeAsync { url ->
                    if (holder.imageView?.tag === pointOfInterest) {
                        // Picasso resizes the image to a 500x500 centre crop with the rounded
                        // transformation.
                        Picasso.with(ctx).load(url)
                                .resize(500, 500).centerCrop()
                                .transform(transformation)
                                .into(holder.imageView)
                    }
                }
            }

            holder.typeImageView?.setImageDrawable(flagIcon)
            holder.typeImageView?.visibility = View.VISIBLE
        } else {
            holder.imageView?.setPadding(twentyDp, twentyDp, twentyDp, fortyDp)
            // Cancelling any pending Picasso load stops a photo from an earlier binding from
            // replacing the flag icon afterwards.
            Picasso.with(ctx).cancelRequest(holder.imageView)
            holder.imageView?.setImageDrawable(null)
            holder.imageView?.setImageDrawable(flagIcon)
            holder.typeImageView?.visibility = View.GONE
        }

        holder.titleTextView?.text = pointOfInterest.title

        // The view is non-null here, because it was either passed in or inflated above.
        return convertView!!
    }

    class ViewHolder {
        var imageView: ImageView? = null
        var titleTextView: TextView? = null
        var typeImageView: ImageView? = null
    }
}
