package io.dravitra.u470584465854a929095.rest.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A picked or stored place; the addresses are filled by the server when it knows them.
 */
public class Location implements BaseLocation {

    private double latitude;

    private double longitude;

    private String completeAddress;

    private String completeCityAddress;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getCompleteAddress() {
        return completeAddress;
    }

    public String getCompleteCityAddress() {
        return completeCityAddress;
    }

    /**
     * The value a location custom field stores, read back by LocationInputInitializer.
     */
    public Map<String, Double> getLocation() {
        Map<String, Double> map = new HashMap<>();
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        return map;
    }
}
