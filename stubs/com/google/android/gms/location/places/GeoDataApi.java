package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Places Geo Data API (play-services-places is not served here): Android's
 * Geocoder finds the addresses for a query (those nearer the bounds first) and, for a place id
 * ("latitude,longitude"), the address at that point.
 */
public class GeoDataApi {

    private static final int MAX_RESULTS = 5;

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        Places.LocalClient local = client.getClient(Places.CLIENT_KEY);
        return new LocalPendingResult<>(local.looper, () -> {
            Geocoder geocoder = geocoder(local.context);
            if (geocoder == null) return new AutocompletePredictionBuffer(new Status(CommonStatusCodes.ERROR), Collections.emptyList());
            // The filter is ignored here, while Places uses it to restrict the results; bounds
            // only reorder the geocoder's at most five addresses by distance from their centre.
            List<Address> addresses = byName(geocoder, query);
            addresses.removeIf(a -> !a.hasLatitude() || !a.hasLongitude());
            if (bounds != null) {
                LatLng center = bounds.getCenter();
                addresses.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - center.latitude, a.getLongitude() - center.longitude)));
            }
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Address address : addresses) {
                // The place id is the text "latitude,longitude", unlike the opaque ids Places
                // returns; getPlaceById splits it at the comma and parses the two numbers back.
                predictions.add(new AutocompletePrediction(address.getLatitude() + "," + address.getLongitude(), text(address), query));
            }
            return new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions);
        }, status -> new AutocompletePredictionBuffer(status, Collections.emptyList()));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        Places.LocalClient local = client.getClient(Places.CLIENT_KEY);
        return new LocalPendingResult<>(local.looper, () -> {
            List<Place> places = new ArrayList<>();
            Geocoder geocoder = geocoder(local.context);
            for (String id : placeIds) {
                String[] parts = id.split(",");
                LatLng latLng;
                try {
                    latLng = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                } catch (RuntimeException e) {
                    return new PlaceBuffer(new Status(CommonStatusCodes.DEVELOPER_ERROR, "not a place id: " + id), Collections.emptyList());
                }
                List<Address> found = geocoder == null ? Collections.emptyList() : orEmpty(geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1));
                // Without a geocoder or an address at the point, the place's address is the id
                // text itself.
                places.add(new Place(found.isEmpty() ? id : text(found.get(0)), latLng));
            }
            return new PlaceBuffer(Status.RESULT_SUCCESS, places);
        }, status -> new PlaceBuffer(status, Collections.emptyList()));
    }

    /** From API 33 the listener form is used: the blocking one is deprecated there. */
    private static List<Address> byName(Geocoder geocoder, String query) throws Exception {
        if (Build.VERSION.SDK_INT < 33) return orEmpty(geocoder.getFromLocationName(query, MAX_RESULTS));
        CompletableFuture<List<Address>> found = new CompletableFuture<>();
        geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.complete(orEmpty(addresses));
            }

            @Override
            public void onError(String message) {
                found.completeExceptionally(new IOException(message));
            }
        });
        return found.get(60, TimeUnit.SECONDS);
    }

    private static List<Address> orEmpty(List<Address> addresses) {
        return addresses == null ? new ArrayList<>() : new ArrayList<>(addresses);
    }

    private static Geocoder geocoder(Context context) {
        return Geocoder.isPresent() ? new Geocoder(context) : null;
    }

    private static String text(Address address) {
        if (address.getMaxAddressLineIndex() >= 0) {
            StringBuilder text = new StringBuilder(address.getAddressLine(0));
            for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) text.append(", ").append(address.getAddressLine(i));
            return text.toString();
        }
        String text = address.getFeatureName() != null ? address.getFeatureName() : "";
        if (address.getLocality() != null && !address.getLocality().equals(text)) text += (text.isEmpty() ? "" : ", ") + address.getLocality();
        if (address.getCountryName() != null) text += (text.isEmpty() ? "" : ", ") + address.getCountryName();
        return text;
    }
}
