/*
 * Fills a list widget with one row per App, showing its logo and name. Each row is inflated once
 * from list_app_item, and a ViewHolder kept in the view's tag caches both child views so that
 * recycled rows skip the lookups.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.loadImageFromURL
import io.dravitra.u470584465854a929095.rest.models.App

/**
 * ctx is kept for loading images and strings, and resource id 0 is passed because getView inflates
 * rows itself.
 */
class AppAdapter(private val ctx: Context, private val apps: List<App>) : ArrayAdapter<App>(ctx, 0, apps) {

    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(ctx)
    }

    override fun getCount(): Int {
        return apps.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_app_item, parent, false)
            holder = ViewHolder()

            holder.logoImageView = convertView!!.findViewById(R.id.logo) as RoundedImageView
            holder.nameTextView = convertView.findViewById(R.id.name) as TextView

            convertView.tag = holder
        } else {
            // A recycled row always carries the holder that was set when it was inflated.
            holder = convertView.tag as ViewHolder
        }

        val app = apps[position]
        if (app.logoXxhdpiURL != null) {
            app.logoXxhdpiURL?.loadImageFromURL(ctx, holder.logoImageView, R.drawable.placeholder)
        }
        // The typeface is set on every bind, bold for known names and italic for the _unknown
        // text, so a recycled row never keeps the previous row's style.
        if (app.name != null) {
            holder.nameTextView?.setTypeface(null, Typeface.BOLD)
            holder.nameTextView?.setText(app.name)
        } else {
            holder.nameTextView?.setTypeface(null, Typeface.ITALIC)
            holder.nameTextView?.setText(ctx.getString(R.string._unknown))
        }

        return convertView
    }

    class ViewHolder {
        var logoImageView: RoundedImageView? = null
        var nameTextView: TextView? = null
    }
}
