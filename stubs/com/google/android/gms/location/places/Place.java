package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for a Places place (play-services-places is not served here): its address and position. */
public class Place {

    private final String id;
    private final CharSequence address;
    private final LatLng latLng;

    Place(String id, CharSequence address, LatLng latLng) {
        this.id = id;
        this.address = address;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
