package com.google.android.gms.maps;

/** Stand-in (see GoogleMap): told when a SupportMapFragment's map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
