package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Collection;

/** Stand-in for the maps model (see LatLng): a circle kept by the map that made it. */
public final class Circle {

    private final Collection<Circle> owner;
    private final View view;
    private final CircleOptions options;

    public Circle(CircleOptions options, Collection<Circle> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.options = options;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}
