package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for the maps CameraUpdateFactory (see GoogleMap). */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition current = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
        });
    }

    /** Centres the bounds and takes the greatest zoom at which they fit inside the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before layout this uses the screen's size, where Google Maps throws an
        // IllegalStateException; the zoom is the smaller of the two fits, clamped to 2..21, and
        // may be fractional.
        return new CameraUpdate(map -> {
            double unit = 256.0 * map.density();
            double spanX = Projection.worldX(bounds.northeast, unit) - Projection.worldX(bounds.southwest, unit);
            double spanY = Projection.worldY(bounds.southwest, unit) - Projection.worldY(bounds.northeast, unit);
            double zoomX = Math.log(Math.max(1, map.width() - 2 * padding) / Math.max(spanX, 1e-9)) / Math.log(2);
            double zoomY = Math.log(Math.max(1, map.height() - 2 * padding) / Math.max(spanY, 1e-9)) / Math.log(2);
            float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
            double midX = (Projection.worldX(bounds.southwest, 1) + Projection.worldX(bounds.northeast, 1)) / 2;
            double midY = (Projection.worldY(bounds.southwest, 1) + Projection.worldY(bounds.northeast, 1)) / 2;
            double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - midY) * 2 * Math.PI)) - Math.PI / 2);
            CameraPosition current = map.getCameraPosition();
            return new CameraPosition(new LatLng(latitude, midX * 360.0 - 180.0), zoom, current.tilt, current.bearing);
        });
    }
}
