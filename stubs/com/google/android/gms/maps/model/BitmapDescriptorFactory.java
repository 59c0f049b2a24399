package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for the maps model (see LatLng): makes marker images. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
