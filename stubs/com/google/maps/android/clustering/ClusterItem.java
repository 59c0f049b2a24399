package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for android-maps-utils' ClusterItem (see MarkerManager): a thing at a place. */
public interface ClusterItem {
    LatLng getPosition();
}
