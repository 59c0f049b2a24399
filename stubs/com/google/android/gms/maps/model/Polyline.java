package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the maps model (see LatLng): a line kept by the map that made it. */
public final class Polyline {

    private final Collection<Polyline> owner;
    private final View view;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean visible;

    public Polyline(PolylineOptions options, Collection<Polyline> owner, View view) {
        this.owner = owner;
        this.view = view;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        // Geodesic is not kept from the options; the real Polyline keeps it.
        visible = options.isVisible();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }
}
