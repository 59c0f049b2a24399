/*
 * Describes one quick-access entry: its id, title, icon, background colour resource and click
 * action.
 */
package io.dravitra.u470584465854a929095.models

import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes

data class FastAccess(val id: Int, val title: String, val icon: Drawable, @ColorRes val backgroundColor: Int, val onClick: () -> Unit)
