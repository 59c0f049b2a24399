package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.graphics.drawable.Drawable
import com.mikepenz.iconics.IconicsDrawable
import io.dravitra.u470584465854a929095.R
import java.io.Serializable

/**
 * Aggregate figures of a user, from user/{id}/stat.
 */
class UserStat(var friend: Counter? = null, var status: Status? = null) : Serializable {

    class Counter(var total: Long? = null) : Serializable

    /**
     * The status the server computes for a user: its text and an Iconics icon key (e.g.
     * "gmd_motorcycle") come with the stats.
     */
    class Status(var text: String? = null, var icon: String? = null) : Serializable {

        enum class Size(val dp: Int) {
            SMALL(12), MEDIUM(16), LARGE(24)
        }

        /**
         * Colour resource of the profile photo border.
         */
        val color: Int
            get() = R.color.colorPrimary

        /**
         * The text (unknown when absent) and the icon sized for a compound drawable, or null
         * without an icon key.
         */
        fun getTextAndIcon(context: Context, size: Size = Size.LARGE): Pair<String, Drawable?> {
            val drawable = icon?.let {
                val d = IconicsDrawable(context, it).colorRes(color).sizeDp(size.dp)
                d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
                d
            }
            return Pair(text ?: context.getString(R.string._unknown), drawable)
        }
    }
}
