package com.google.android.gms.maps;

/** Stand-in for the maps UiSettings (see GoogleMap): keeps what the code turns on or off. */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
