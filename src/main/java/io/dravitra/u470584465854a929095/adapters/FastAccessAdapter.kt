/*
 * Fills a list with fast-access tiles, one per FastAccess entry, each showing its background
 * colour, icon and title in Roboto Condensed. getView reuses a recycled row when it is given one.
 * It caches the row's child views in a ViewHolder kept in the view's tag, so lookups by id happen
 * only when a row is first inflated.
 */
package io.dravitra.u470584465854a929095.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.Font
import io.dravitra.u470584465854a929095.extensions.setFont
import io.dravitra.u470584465854a929095.models.FastAccess

class FastAccessAdapter(private val ctx: Context, private val fastAccesses: List<FastAccess>) :
        ArrayAdapter<FastAccess>(ctx, 0, fastAccesses) {

    private val inflater = LayoutInflater.from(ctx)

    override fun getCount() = fastAccesses.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val fastAccessHolder: ViewHolder
        val view: View

        // A null convertView means no recycled row is available. A new row is inflated using
        // parent for layout params without attaching it, since the list adds the row itself.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_fast_access_item, parent, false)
            fastAccessHolder = ViewHolder()
            fastAccessHolder.relativeLayout = view.findViewById(R.id.relative_layout) as RelativeLayout
            fastAccessHolder.imageView = view.findViewById(R.id.image) as ImageView
            fastAccessHolder.titleTextView = view.findViewById(R.id.title) as TextView
            view.tag = fastAccessHolder
        } else {
            // Recycled rows come from this method, so their tag holds a ViewHolder.
            fastAccessHolder = convertView.tag as ViewHolder
            view = convertView
        }

        val item = fastAccesses[position]
        fastAccessHolder.relativeLayout?.setBackgroundColor(item.backgroundColor)
        fastAccessHolder.imageView?.setImageDrawable(item.icon)
        fastAccessHolder.titleTextView?.setFont(ctx, Font.ROBOTO_CONDENSED)
        fastAccessHolder.titleTextView?.text = item.title

        return view
    }

    class ViewHolder {
        var relativeLayout: RelativeLayout? = null
        var imageView: ImageView? = null
        var titleTextView: TextView? = null
    }
}
