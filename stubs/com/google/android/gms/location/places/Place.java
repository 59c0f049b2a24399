package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for a Places place (play-services-places is not served here): its address and position. */
public class Place {

    /**
     * There is no id or name here, unlike the Place of Places.
     */
    private final CharSequence address;
    private final LatLng latLng;

    Place(CharSequence address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
