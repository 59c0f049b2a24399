/*
 * Builds the default menu badge style from fixed resource colors, taking one color from the shared
 * app's primary color when it has one.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import com.mikepenz.actionitembadge.library.utils.BadgeStyle
import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.models.App

object BadgeUtils {
  fun getWhiteBadgeStyle(context: Context, sharedApp: App? = null): BadgeStyle {
    // The third color falls back to colorPrimary when sharedApp or its primaryColor is null.
    return BadgeStyle(BadgeStyle.Style.DEFAULT, R.layout.menu_action_item_badge,
        context.resources.getColor(R.color.colorEight),
        context.resources.getColor(R.color.colorSixth),
        sharedApp?.primaryColor?.toColor() ?: context.resources.getColor(R.color.colorPrimary))
  }

}
