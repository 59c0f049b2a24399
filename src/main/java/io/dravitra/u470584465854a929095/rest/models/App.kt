/*
 * Holds one app's configuration as Gson reads it from JSON, with links to a parent app and to
 * child apps. allApps flattens those links into one list, and its size decides multiAppsEnabled.
 * getBackend lazily builds one Backend for the app and caches it. changeTheme paints an activity's
 * status bar and toolbar in the primary color.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context
import android.os.Build

import com.google.gson.annotations.SerializedName

import io.dravitra.u470584465854a929095.activities.CustomisableActivity
import io.dravitra.u470584465854a929095.extensions.darkenColor
import io.dravitra.u470584465854a929095.extensions.toColor
import io.dravitra.u470584465854a929095.rest.Backend

import java.util.Date

data class App(
        val updatedDate: Date? = null,
        val name: String? = null,
        val shortName: String? = null,
        val description: String? = null,
        val shortDescription: String? = null,
        val language: String? = null,
        val contactEmail: String? = null,
        @SerializedName("api_root_url")
        val apiRootURL: String? = null,
        @SerializedName("web_site_url")
        val webSiteURL: String? = null,
        @SerializedName("logo_url")
        val logoURL: String? = null,
        @SerializedName("logo_xxxhdpi_url")
        val logoXxxhdpiURL: String? = null,
        @SerializedName("logo_xxhdpi_url")
        val logoXxhdpiURL: String? = null,
        @SerializedName("logo_xhdpi_url")
        val logoXhdpiURL: String? = null,
        @SerializedName("logo_hdpi_url")
        val logoHdpiURL: String? = null,
        @SerializedName("logo_mdpi_url")
        val logoMdpiURL: String? = null,
        val primaryColor: String? = null,
        val secondaryColor: String? = null,
        @SerializedName("splash_logo_image_url")
        val splashLogoImageURL: String? = null,
        @SerializedName("splash_background_image_url")
        val splashBackgroundImageURL: String? = null,
        val authenticationRequired: Boolean? = null,
        val configId: String? = null,
        val packageId: String? = null,
        var features: Set<Feature>? = null,
        val demoMode: Boolean? = null,
        val facebookAppId: String? = null,
        @SerializedName("eula_url")
        val eulaURL: String? = null,
        @SerializedName("preview_app_url")
        val previewAppURL: String? = null,
        val skipParentAppForExistingUserOnLoad: Boolean? = null,
        val hiddenApp: Boolean? = null,
        val hiddenRegisterButton: Boolean? = null,
        val hiddenMultiAppSwitchButton: Boolean? = null,
        val rolesToCreateEvent: Set<String>? = null,
        val rolesToCreateGroup: Set<String>? = null,
        val parentApp: App? = null,
        val childrenApps: Set<App>? = null
) : Base() {

    // Declared in the body, so it is left out of equals, hashCode and copy; a copied App starts
    // with no cached Backend.
    @GsonIgnore
    private var mBackend: Backend? = null

    // Own children, then the parent's children and the parent itself, then this app
    val allApps: List<App>
        get() = childrenApps.orEmpty().toList() + (parentApp?.let { it.childrenApps.orEmpty() + listOf(it) }
                .orEmpty()) + this

    // An app with no parent and no children gives a one-item list, so this is false; one child
    // makes two, so it is true.
    val multiAppsEnabled: Boolean
        get() = this.allApps.size > 1

    @GsonIgnore
    fun getBackend(context: Context): Backend? {
        // The Backend is built on the first call and reused after that, so it keeps the context
        // from that first call and ignores later ones.
        if (mBackend != null) {
            return mBackend
        }
        mBackend = Backend(context, this)
        return mBackend
    }

    @GsonIgnore
    fun changeTheme(ca: CustomisableActivity) {
        // If primaryColor is null, or toColor yields null, neither bar changes.
        val primaryColor = primaryColor?.toColor()
        // The status bar color can only be set from Lollipop onward, so older devices get only the
        // toolbar color. The status bar gets a darker shade, and the toolbar gets the plain color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (primaryColor != null) {
                ca.mActivity?.window?.statusBarColor = primaryColor.darkenColor()
            }
        }
        primaryColor?.let { ca.mToolbar?.setBackgroundColor(it) }
    }
}
