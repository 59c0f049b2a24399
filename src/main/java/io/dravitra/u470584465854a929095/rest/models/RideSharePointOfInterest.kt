/*
 * Models a ride-share point of interest as a map cluster item and derives what the UI shows for it
 * from its flag. The icon, colour resource, marker descriptor and label members each switch on
 * flag with an else branch for a null or unlisted flag, so a flag added to the enum but left out
 * of one of them silently gets that member's default. getURL builds the page link that
 * getShareText embeds, and the photo ids are turned into a stream of Photo objects through the
 * backend. Equality and hashing rest on id alone.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.content.Context

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.toEmoji
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.utils.IconUtils

import java.net.URL
import java.util.Date

import rx.Observable

class RideSharePointOfInterest(
    var id: String? = null,
    var createdDate: Date? = null,
    var title: String? = null,
    var note: String? = null,
    var photos: List<Long>? = null,
    var owner: User? = null,
    var userId: Long? = null,
    var location: SimpleLocation? = null,
    var flag: RideShareFlag? = null
) : ClusterItem {
    /**
     * Returns null when no location is set, so clustering code receives no position for such an
     * item rather than a default coordinate.
     */
    override fun getPosition(): LatLng? {
        return location?.let { LatLng(it.latitude, it.longitude) }
    }

    /**
     * Every branch yields a 20 dp icon tinted with the caller's colour; a null flag falls to the
     * else branch and gets the generic place icon.
     */
    fun getFlagIcon(context: Context, color: Int): IconicsDrawable {
        return when (flag) {
            RideShareFlag.POINT_OF_VIEW -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_remove_red_eye, color
            ).sizeDp(20)
            RideShareFlag.BREAK -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_local_parking, color
            ).sizeDp(20)
            RideShareFlag.BEND -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_directions, color
            ).sizeDp(20)
            RideShareFlag.PLACE_TO_VISIT -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_loyalty, color
            ).sizeDp(20)
            RideShareFlag.GAS_STATION -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_local_gas_station, color
            ).sizeDp(20)
            RideShareFlag.GARAGE -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_build, color
            ).sizeDp(20)
            RideShareFlag.WATCH_OUT -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_warning, color
            ).sizeDp(20)
            RideShareFlag.HOTEL -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_local_hotel, color
            ).sizeDp(20)
            RideShareFlag.SHOP -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_store_mall_directory, color
            ).sizeDp(20)
            RideShareFlag.RESTAURANT -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_restaurant_menu, color
            ).sizeDp(20)
            RideShareFlag.USER_HOST -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_person_pin, color
            ).sizeDp(20)
            else -> IconUtils.getIcon(
                context,
                GoogleMaterial.Icon.gmd_place, color
            ).sizeDp(20)
        }
    }

    /**
     * Gives a colour resource id, not a resolved colour, so callers still need a Context to turn
     * it into a colour; BREAK and SHOP share the same grey.
     */
    val flagColorRes: Int
        get() = when (flag) {
            RideShareFlag.POINT_OF_VIEW -> R.color.md_yellow_800
            RideShareFlag.BREAK -> R.color.md_grey_700
            RideShareFlag.BEND -> R.color.md_deep_purple_700
            RideShareFlag.PLACE_TO_VISIT -> R.color.md_pink_700
            RideShareFlag.GAS_STATION -> R.color.md_brown_500
            RideShareFlag.GARAGE -> R.color.md_blue_grey_600
            RideShareFlag.WATCH_OUT -> R.color.md_deep_orange_600
            RideShareFlag.HOTEL -> R.color.md_indigo_400
            RideShareFlag.SHOP -> R.color.md_grey_700
            RideShareFlag.RESTAURANT -> R.color.md_cyan_700
            RideShareFlag.USER_HOST -> R.color.md_pink_A200
            else -> R.color.md_grey_600
        }

    // Index 0 holds the default marker, the flags follow in declaration order
    fun getBitmapDescriptor(poiBitmapDescriptors: Array<BitmapDescriptor>): BitmapDescriptor {
        // The array must hold at least 12 descriptors, because USER_HOST reads index 11; a shorter
        // array throws ArrayIndexOutOfBoundsException for the higher flags.
        return when (flag) {
            RideShareFlag.POINT_OF_VIEW -> poiBitmapDescriptors[1]
            RideShareFlag.BREAK -> poiBitmapDescriptors[2]
            RideShareFlag.BEND -> poiBitmapDescriptors[3]
            RideShareFlag.PLACE_TO_VISIT -> poiBitmapDescriptors[4]
            RideShareFlag.GAS_STATION -> poiBitmapDescriptors[5]
            RideShareFlag.GARAGE -> poiBitmapDescriptors[6]
            RideShareFlag.WATCH_OUT -> poiBitmapDescriptors[7]
            RideShareFlag.HOTEL -> poiBitmapDescriptors[8]
            RideShareFlag.SHOP -> poiBitmapDescriptors[9]
            RideShareFlag.RESTAURANT -> poiBitmapDescriptors[10]
            RideShareFlag.USER_HOST -> poiBitmapDescriptors[11]
            else -> poiBitmapDescriptors[0]
        }
    }

    /**
     * Resolves a localized label through the Context each call, with the unknown string for a null
     * or unlisted flag.
     */
    fun getFlagStr(context: Context): String {
        return when (flag) {
            RideShareFlag.POINT_OF_VIEW -> context.getString(R.string.point_of_view)
            RideShareFlag.BREAK -> context.getString(R.string._break)
            RideShareFlag.BEND -> context.getString(R.string.bend)
            RideShareFlag.PLACE_TO_VISIT -> context.getString(R.string.place_to_visit)
            RideShareFlag.GAS_STATION -> context.getString(R.string.gas_station)
            RideShareFlag.GARAGE -> context.getString(R.string.garage)
            RideShareFlag.WATCH_OUT -> context.getString(R.string.watch_out)
            RideShareFlag.HOTEL -> context.getString(R.string.hotel)
            RideShareFlag.SHOP -> context.getString(R.string.shop)
            RideShareFlag.RESTAURANT -> context.getString(R.string.restaurant)
            RideShareFlag.USER_HOST -> context.getString(R.string.user_host)
            else -> context.getString(R.string.unknown)
        }
    }

    /**
     * The root comes from the shared app's webSiteURL when present, otherwise from the
     * setting_root_url string resource, and then "/poi/" and the id are appended; the URL
     * constructor throws MalformedURLException if the root lacks a protocol.
     */
    fun getURL(context: Context, sharedApp: App?): URL {
        val poiURL = StringBuilder()
        val webSiteURL = sharedApp?.webSiteURL
        if (webSiteURL != null) {
            poiURL.append(webSiteURL)
        } else {
            poiURL.append(context.getString(R.string.setting_root_url))
        }
        poiURL.append("/poi/")
        poiURL.append(id)
        return URL(poiURL.toString())
    }

    /**
     * Joins the nice_poi text, the quoted title, the get_a_look_at text, the URL from getURL and
     * the emoji that toEmoji builds from the code point, each separated by a space.
     */
    fun getShareText(context: Context, sharedApp: App?): String {
        return context.getString(R.string.nice_poi) + " \"" + title + "\" " + context.getString(R.string.get_a_look_at) + " " + getURL(
            context,
            sharedApp
        ).toString() + " " + 0x1F44D.toEmoji()
    }

    /**
     * Returns null rather than an empty Observable when photos is null; because flatMap merges the
     * inner streams, photos may arrive in a different order than their ids.
     */
    fun getPhotosObservables(backend: Backend): Observable<Photo>? {
        return photos?.let {
            Observable.from(it)
                .flatMap { photoId -> backend.photo.get(photoId).prepareAsync() }
        }
    }

    /**
     * Only id is compared, so two instances that both have a null id count as equal, and an
     * instance of a subclass is never equal to a base instance because the classes must match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as RideSharePointOfInterest
        return id == that.id
    }

    /**
     * Hashes id alone, matching equals, so a null id hashes to 0.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }
}
