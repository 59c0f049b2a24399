/*
 * Holds a ride route that Gson fills from JSON and turns it into the user actions around it. Its
 * fields hold the distance, the estimated time, the locations and the static map image URL. The
 * wall, map and locality interfaces read those fields through small getters. The navigation
 * methods start RideActivity, EditRideActivity, NewEventActivity or SelectEventListActivity,
 * passing either the whole ride or its numeric id as an extra. Export builds GPX, KML and ITN
 * download URIs under the social API root and opens them with ACTION_VIEW. Deletion asks for
 * confirmation first and then sends the request through the Backend.
 */
package io.dravitra.u470584465854a929095.rest.models

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.widget.Toast

import com.cocosw.bottomsheet.BottomSheet
import com.google.gson.annotations.SerializedName
import com.mikepenz.google_material_typeface_library.GoogleMaterial

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.activities.BaseActivity
import io.dravitra.u470584465854a929095.activities.EditRideActivity
import io.dravitra.u470584465854a929095.activities.NewEventActivity
import io.dravitra.u470584465854a929095.activities.RideActivity
import io.dravitra.u470584465854a929095.activities.SelectEventListActivity
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionCallback
import io.dravitra.u470584465854a929095.dialogs.fragments.QuestionDialogFragment
import io.dravitra.u470584465854a929095.extensions.prepareAsync
import io.dravitra.u470584465854a929095.extensions.subscribeAsync
import io.dravitra.u470584465854a929095.extensions.removeAccents
import io.dravitra.u470584465854a929095.extensions.toEmoji
import io.dravitra.u470584465854a929095.rest.Backend
import io.dravitra.u470584465854a929095.utils.IconUtils
import io.dravitra.u470584465854a929095.utils.TimeConverter

import java.net.URL

import rx.Observable

/**
 * The callbacks of all five interfaces below act on the same fields, plus id and idStr, which come
 * from a supertype.
 */
class Ride : BaseWall, WallTextable, Mappable, EditeableWithActivity, Localizable {

    /**
     * Filled from the JSON key static_maps_url. The private setter stops other classes from
     * changing it, while Gson writes the field through reflection.
     */
    @SerializedName("static_maps_url")
    var staticMapsURL: String? = null
        private set
    /**
     * This is in metres, since getBodyImageTextStr divides it by 1000 to show kilometres.
     */
    var totalDistance: Long = 0
    /**
     * Narrowed to Int before it is passed to TimeConverter.getHoursMinutes, so values beyond the
     * Int range wrap around.
     */
    var estimatedRideTime: Long = 0
    var users: List<User>? = null
    /**
     * Also serves as the ride's locality, through getLocality.
     */
    var startLocation: RideLocation? = null
    var endLocation: RideLocation? = null
    var locations: MutableList<RideLocation>? = null
    var name: String? = null
    var description: String? = null

    /**
     * Filled from has_ride in the JSON. Only deserialization or this class can set it.
     */
    @SerializedName("has_ride")
    var isRided = false
        private set

    constructor()

    /**
     * Leaves both distances at 0 and every location and user list null until they are assigned.
     */
    constructor(name: String, description: String) {
        this.name = name
        this.description = description
    }

    // Stored as "selected" so the serialized field name stays the same
    private var selected: Boolean = false

    override var isSelected: Boolean
        get() = selected
        set(value) {
            selected = value
        }

    /**
     * Uses the start point as the place the ride is located, so a ride without a startLocation has
     * no locality.
     */
    override fun getLocality(): BaseLocation? {
        return startLocation
    }

    /**
     * Opens the detail screen with the numeric id. toLong throws NumberFormatException if idStr is
     * not a whole number.
     */
    override fun onClick(context: Context) {
        val intent = Intent(context, RideActivity::class.java)
        intent.putExtra("id", idStr.toLong())
        context.startActivity(intent)
    }

    /**
     * Posts the message to this ride's wall by numeric id and returns the prepared Observable,
     * whose Feed result may be null.
     */
    override fun postWallText(backend: Backend, message: TextWallMessage): Observable<Feed?> {
        val observable = backend.rideWallMessage.post(idStr.toLong(), message)
        return observable.prepareAsync()
    }

    fun getBodyImageTextStr(): String {
        // Example: a totalDistance of 12345 gives "12.3 km - " followed by the converted time.
        // String.format uses the default locale, so some locales print 12,3 instead.
        return String.format("%.1f km - %s", totalDistance / 1000.0f, TimeConverter.getHoursMinutes(estimatedRideTime.toInt()))
    }

    /**
     * Selecting the ride on a map behaves exactly like tapping it in a list.
     */
    override fun onMapSelect(context: Context) {
        onClick(context)
    }

    override fun getMapTitle(): String? {
        return name
    }

    override fun getMapDescription(): String? {
        return description
    }

    override fun getMapImageUrl(): String? {
        return staticMapsURL
    }

    /**
     * Unlike goToEdit, this opens RideActivity with requestEdit set, rather than opening
     * EditRideActivity directly.
     */
    override fun onEditWithActivityClick(context: Context) {
        val intent = Intent(context, RideActivity::class.java)
        intent.putExtra("id", idStr.toLong())
        intent.putExtra("requestEdit", true)
        context.startActivity(intent)
    }

    fun getURL(context: Context): URL {
        // The root setting must not end in a slash, because "/ride/" supplies one. With id 7 the
        // result is the root followed by /ride/7. The URL constructor throws MalformedURLException
        // if the root lacks a known protocol.
        return URL(context.getString(R.string.setting_root_url) + "/ride/" + id)
    }

    fun getShareText(context: Context): String {
        // The name is quoted, and a null name prints as null. The link comes from getURL, and the
        // text ends with an emoji that toEmoji builds from a code point.
        return context.getString(R.string.nice_ride) + " \"" + name + "\" " + context.getString(R.string.get_a_look_at) + " " + getURL(context) + " " + 0x1F44D.toEmoji()
    }

    fun goToClone(context: Context, finishActivity: Boolean = false) {
        // finish only marks the calling activity to close, so the startActivity below still
        // launches the editor from the same context. A context that is not an Activity is never
        // finished.
        if (finishActivity && context is Activity) {
            context.finish()
        }
        val intent = Intent(context, EditRideActivity::class.java)
        // The mode extra is the only difference from goToEdit, and the whole ride travels as the
        // ride extra.
        intent.putExtra("mode", "cloneRide")
        intent.putExtra("ride", this)
        context.startActivity(intent)
    }

    fun goToEdit(context: Context) {
        val intent = Intent(context, EditRideActivity::class.java)
        intent.putExtra("mode", "editRide")
        intent.putExtra("ride", this)
        context.startActivity(intent)
    }

    /**
     * The social API root is joined directly with "ride/", so that setting must end in a slash.
     * Example: id 42 and the name "Tour du lac" give root +
     * ride/42/kml/Tour_du_lac.kml?partial=false. Only spaces are replaced, and a null name appends
     * the text null.
     */
    fun getKMLUri(context: Context): Uri {
        val path = StringBuilder()
        path.append(context.getString(R.string.setting_social_api))
        path.append("ride/")
        path.append(id)
        path.append("/kml/")
        path.append(name?.removeAccents()?.replace(" ", "_"))
        path.append(".kml?partial=false")
        return Uri.parse(path.toString())
    }

    /**
     * Built with the same layout as getKMLUri, using gpx as both the folder and the extension.
     */
    fun getGPXUri(context: Context): Uri {
        val path = StringBuilder()
        path.append(context.getString(R.string.setting_social_api))
        path.append("ride/")
        path.append(id)
        path.append("/gpx/")
        path.append(name?.removeAccents()?.replace(" ", "_"))
        path.append(".gpx?partial=false")
        return Uri.parse(path.toString())
    }

    /**
     * Built with the same layout as getKMLUri, using itn as both the folder and the extension.
     */
    fun getITNUri(context: Context): Uri {
        val path = StringBuilder()
        path.append(context.getString(R.string.setting_social_api))
        path.append("ride/")
        path.append(id)
        path.append("/itn/")
        path.append(name?.removeAccents()?.replace(" ", "_"))
        path.append(".itn?partial=false")
        return Uri.parse(path.toString())
    }

    /**
     * The partial variants add _partial before the extension and ask for partial=true. Example:
     * ride/42/kml/Tour_du_lac_partial.kml?partial=true.
     */
    fun getPartialKMLUri(context: Context): Uri {
        val path = StringBuilder()
        path.append(context.getString(R.string.setting_social_api))
        path.append("ride/")
        path.append(id)
        path.append("/kml/")
        path.append(name?.removeAccents()?.replace(" ", "_"))
        path.append("_partial.kml?partial=true")
        return Uri.parse(path.toString())
    }

    /**
     * Partial counterpart of getGPXUri, built the same way as getPartialKMLUri.
     */
    fun getPartialGPXUri(context: Context): Uri {
        val path = StringBuilder()
        path.append(context.getString(R.string.setting_social_api))
        path.append("ride/")
        path.append(id)
        path.append("/gpx/")
        path.append(name?.removeAccents()?.replace(" ", "_"))
        path.append("_partial.gpx?partial=true")
        return Uri.parse(path.toString())
    }

    /**
     * Partial counterpart of getITNUri, built the same way as getPartialKMLUri.
     */
    fun getPartialITNUri(context: Context): Uri {
        val path = StringBuilder()
        path.append(context.getString(R.string.setting_social_api))
        path.append("ride/")
        path.append(id)
        path.append("/itn/")
        path.append(name?.removeAccents()?.replace(" ", "_"))
        path.append("_partial.itn?partial=true")
        return Uri.parse(path.toString())
    }


    fun exportRide(context: Context) {
        // Each sheet entry's id is the which value the listener receives, so every id registered
        // here needs a matching branch below. All six entries use the same place icon.
        BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog)
                .title(R.string.export_to_format)
                .sheet(R.id.gpx, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_place), context.getString(R.string.gpx_full))
                .sheet(R.id.partial_gpx, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_place), context.getString(R.string.gpx_partial))
                .sheet(R.id.kml, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_place), context.getString(R.string.kml_full))
                .sheet(R.id.partial_kml, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_place), context.getString(R.string.kml_partial))
                .sheet(R.id.itn, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_place), context.getString(R.string.itn_full))
                .sheet(R.id.partial_itn, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_place), context.getString(R.string.itn_partial)).listener(object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Each branch shows a download toast, then hands the URI to whichever app handles
                // ACTION_VIEW for it. If no app does, startActivity throws
                // ActivityNotFoundException.
                when (which) {
                    R.id.gpx -> {
                        Toast.makeText(context, R.string.download_gpx_file_in_progress, Toast.LENGTH_LONG).show()
                        context.startActivity(Intent(Intent.ACTION_VIEW, getGPXUri(context)))
                    }
                    R.id.partial_gpx -> {
                        Toast.makeText(context, R.string.download_gpx_file_in_progress, Toast.LENGTH_LONG).show()
                        context.startActivity(Intent(Intent.ACTION_VIEW, getPartialGPXUri(context)))
                    }
                    R.id.kml -> {
                        Toast.makeText(context, R.string.download_kml_file_in_progress, Toast.LENGTH_LONG).show()
                        context.startActivity(Intent(Intent.ACTION_VIEW, getKMLUri(context)))
                    }
                    R.id.partial_kml -> {
                        Toast.makeText(context, R.string.download_kml_file_in_progress, Toast.LENGTH_LONG).show()
                        context.startActivity(Intent(Intent.ACTION_VIEW, getPartialKMLUri(context)))
                    }
                    R.id.itn -> {
                        Toast.makeText(context, R.string.download_itn_file_in_progress, Toast.LENGTH_LONG).show()
                        context.startActivity(Intent(Intent.ACTION_VIEW, getITNUri(context)))
                    }
                    R.id.partial_itn -> {
                        Toast.makeText(context, R.string.download_itn_file_in_progress, Toast.LENGTH_LONG).show()
                        context.startActivity(Intent(Intent.ACTION_VIEW, getPartialITNUri(context)))
                    }
                }
            }
        })
                .show()
    }

    fun linkRide(context: Context) {
        // Offers two entries, and the listener below switches on their ids.
        BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog)
                .title(R.string.link_this_roadbook_to)
                .sheet(R.id._new, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_event), context.getString(R.string.a_new_event))
                .sheet(R.id.existing, IconUtils.getDarkButtonBottomMenuIcon(context, GoogleMaterial.Icon.gmd_event_available), context.getString(R.string.an_existing_event)).listener(object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (which) {
                    R.id._new -> {
                        val intent = Intent(context, NewEventActivity::class.java)
                        // this@Ride is needed because a plain this here would refer to the
                        // anonymous listener.
                        intent.putExtra("linkedRide", this@Ride)
                        context.startActivity(intent)
                    }
                    R.id.existing -> {
                        val intent = Intent(context, SelectEventListActivity::class.java)
                        // This extra key comes from SelectEventListActivity's own constant, while
                        // NewEventActivity above is given the literal key linkedRide.
                        intent.putExtra(SelectEventListActivity.LINKED_RIDE, this@Ride)
                        context.startActivity(intent)
                    }
                }
            }
        })
                .show()
    }


    fun requestForDelete(activity: BaseActivity, backend: Backend) {
        val dialog = QuestionDialogFragment.newInstance(activity.getString(R.string.delete_this_roadbook),
                activity.getString(R.string.would_you_really_remove_this_roadbook), object : QuestionCallback {
            override fun onSubmit(fragment: DialogFragment?) {
                // subscribeAsync starts the delete. This callback does not wait for the outcome
                // before it dismisses the dialog and finishes the activity.
                val obs = backend.ride.delete(idStr?.toLong())
                obs.subscribeAsync()
                fragment?.dismiss()
                activity.finish()
            }

            // Cancelling only closes the dialog, so the ride and the activity stay as they are.
            override fun onDismiss(fragment: DialogFragment?) {
                fragment?.dismiss()
            }
        })
        // Shown through the activity's support fragment manager, under the tag dialog.
        dialog.show(activity.supportFragmentManager, "dialog")
    }
}
