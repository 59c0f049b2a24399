/*
 * Builds font-icon drawables tinted from a colour resource. Every drawable helper goes through
 * getIcon and then sets either the action bar size or a fixed 24 dp; the person icon is the
 * exception and gets no explicit size. The notification icon is one resource whatever app is
 * passed, null included.
 */
package io.dravitra.u470584465854a929095.utils

import android.content.Context
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.rest.models.App

/**
 * Font icons (google-material, fontawesome) as drawables, coloured as each name says: light ones
 * for the coloured toolbar and buttons, dark ones for white backgrounds and bottom sheets.
 */
object IconUtils {

    @JvmStatic
    @JvmOverloads
    fun getIcon(context: Context?, icon: IIcon, @ColorRes color: Int = R.color.colorSeventh): IconicsDrawable =
            IconicsDrawable(context, icon).colorRes(color)

    /**
     * Toolbar and tab icons, light on the app colour, at the action bar size.
     */
    @JvmStatic
    fun getActionBarIcon(context: Context?, icon: IIcon): IconicsDrawable =
            getIcon(context, icon, R.color.colorSeventh).actionBar()

    /**
     * Uses the same light colour as the toolbar icons, but at a fixed 24 dp instead of the action
     * bar size.
     */
    @JvmStatic
    fun getButtonIcon(context: Context?, icon: IIcon): IconicsDrawable =
            getIcon(context, icon, R.color.colorSeventh).sizeDp(24)

    /**
     * Uses grey 700 where the bottom sheet icons use grey 600; both are 24 dp.
     */
    @JvmStatic
    fun getDarkButtonIcon(context: Context?, icon: IIcon): IconicsDrawable =
            getIcon(context, icon, R.color.md_grey_700).sizeDp(24)

    /**
     * Uses the app's primary colour, at 24 dp like the other button helpers.
     */
    @JvmStatic
    fun getPrimaryColorButtonIcon(context: Context?, icon: IIcon): IconicsDrawable =
            getIcon(context, icon, R.color.colorPrimary).sizeDp(24)

    /**
     * Bottom sheet entries: grey on the white sheet.
     */
    @JvmStatic
    fun getDarkButtonBottomMenuIcon(context: Context?, icon: IIcon): IconicsDrawable =
            getIcon(context, icon, R.color.md_grey_600).sizeDp(24)

    /**
     * Stands for a user without a photo.
     */
    @JvmStatic
    fun getDarkPersonIcon(context: Context?): IconicsDrawable =
            getIcon(context, GoogleMaterial.Icon.gmd_person, R.color.md_grey_600)

    /**
     * The status bar icon of the app's notifications; every app configuration shares the
     * launcher artwork.
     */
    @JvmStatic
    @DrawableRes
    fun getNotificationIcon(app: App?): Int = R.mipmap.splash
}
