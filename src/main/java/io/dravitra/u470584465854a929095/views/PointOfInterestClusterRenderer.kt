/*
 * Renders clustered points of interest as map markers. The flag icons are built once per renderer,
 * when the first marker is drawn, and each point picks its descriptor from that array by its flag.
 */
package io.dravitra.u470584465854a929095.views

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import io.dravitra.u470584465854a929095.extensions.getMarkerBitmap
import io.dravitra.u470584465854a929095.rest.models.RideShareFlag
import io.dravitra.u470584465854a929095.rest.models.RideSharePointOfInterest

/**
 * Shows each point of interest with the marker of its flag, its title and its note (read back from
 * the marker when the point is opened).
 */
class PointOfInterestClusterRenderer(private val context: Context, map: GoogleMap?,
                                     clusterManager: ClusterManager<RideSharePointOfInterest>) :
        DefaultClusterRenderer<RideSharePointOfInterest>(context, map, clusterManager) {

    /**
     * One marker per flag, in the order RideSharePointOfInterest.getBitmapDescriptor reads them.
     */
    private val markerIcons: Array<BitmapDescriptor> by lazy {
        // A throwaway point with only the flag set yields that flag's icon and colour, which is
        // then turned into a marker bitmap.
        MARKER_FLAGS.map { flag ->
            val poi = RideSharePointOfInterest(flag = flag)
            poi.getFlagIcon(context, poi.flagColorRes).getMarkerBitmap(context)
        }.toTypedArray()
    }

    override fun onBeforeClusterItemRendered(item: RideSharePointOfInterest, markerOptions: MarkerOptions) {
        // Runs before each single point's marker is added, so the icon, title and note are set
        // once per marker.
        markerOptions.icon(item.getBitmapDescriptor(markerIcons)).title(item.title).snippet(item.note)
    }

    companion object {
        /**
         * The list position is the icon's index in markerIcons; null comes first, for a point
         * without a flag.
         */
        private val MARKER_FLAGS = listOf(null, RideShareFlag.POINT_OF_VIEW, RideShareFlag.BREAK, RideShareFlag.BEND,
                RideShareFlag.PLACE_TO_VISIT, RideShareFlag.GAS_STATION, RideShareFlag.GARAGE, RideShareFlag.WATCH_OUT,
                RideShareFlag.HOTEL, RideShareFlag.SHOP, RideShareFlag.RESTAURANT, RideShareFlag.USER_HOST)
    }
}
