package com.google.android.gms.maps.model;

/** Stand-in for the maps model (see LatLng): the part of the world the camera shows. */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        // The real class also holds four corner points.
        this.latLngBounds = latLngBounds;
    }
}
