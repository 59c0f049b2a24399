package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Collection;

/**
 * Stand-in for the maps model (see LatLng): a marker kept by the map that made it (the collection
 * given), redrawn on its view when changed.
 */
public final class Marker {

    private final Collection<Marker> owner;
    private final View view;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV, zIndex;
    private boolean draggable;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Collection<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        zIndex = options.getZIndex();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The real Marker has no getIcon, getAnchorU or getAnchorV.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /** Only one info window is open at a time on a map: the map closes the others. */
    public void showInfoWindow() {
        for (Marker other : owner) other.infoWindowShown = false;
        infoWindowShown = owner.contains(this);
        view.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        view.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + "}";
    }
}
