/*
 * Pairs a SimpleLocation point with the server's address strings. Latitude and longitude are read
 * from that point.
 */
package io.dravitra.u470584465854a929095.rest.models;

/**
 * A place: its point (location) and the addresses the server knows for it.
 */
public class Location implements BaseLocation {

    private SimpleLocation location;

    private String completeAddress;

    private String completeCityAddress;

    /**
     * A location built here has null addresses until the server fills them.
     */
    public Location(double latitude, double longitude) {
        this.location = new SimpleLocation(latitude, longitude);
    }

    /**
     * The point alone; a location custom field stores it as its value.
     */
    public SimpleLocation getLocation() {
        return location;
    }

    @Override
    public double getLatitude() {
        // Reads through the wrapped point, so location must not be null.
        return location.getLatitude();
    }

    @Override
    public double getLongitude() {
        return location.getLongitude();
    }

    public String getCompleteAddress() {
        return completeAddress;
    }

    public String getCompleteCityAddress() {
        return completeCityAddress;
    }
}
