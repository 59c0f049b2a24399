/*
 * Shows a map inside a dialog, with a title and, when a callback is given, a place search field.
 * The factories pack the title text or short-title flag, the callback and an optional location
 * into the arguments bundle. onCreateView reads them back and attaches the child map fragment.
 * onViewCreated then geocodes a title when none was passed, and, once the map is ready, positions
 * the camera and wires taps and search to the callback. The search client is created in
 * initPlaceAutoComplete and then reconnected and disconnected by onStart and onStop.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.adapters.PlaceAutoCompleteAdapter;
import io.dravitra.u470584465854a929095.rest.models.BaseLocation;
import io.dravitra.u470584465854a929095.utils.GeoCoding;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MapDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String SHORT_TITLE = "shortTitle";
    private static final String CALLBACK = "callback";
    private static final String LOCATION = "location";
    /**
     * Created together with the dialog and attached as a child in onCreateView, so it is already
     * added when onViewCreated asks it for the map.
     */
    private final SupportMapFragment mapFragment = new SupportMapFragment();
    private MapCallback callback;
    private TextView titleTextView;
    private AutoCompleteTextView placeAutoCompleteTextView;
    private BaseLocation location;
    private GoogleMap map;
    /**
     * Stays null unless a callback was given, because only initPlaceAutoComplete builds it;
     * onStart and onStop check for null for that reason.
     */
    private GoogleApiClient googleApiClient;
    private PlaceAutoCompleteAdapter adapter;

    /**
     * Every overload without a callback parameter passes a null callback, so those dialogs only
     * display a location: map taps and place search stay inactive.
     */
    public static MapDialogFragment newInstance(final boolean shortTitle) {
        return MapDialogFragment.newInstance(shortTitle, (MapCallback) null, (BaseLocation) null);
    }

    public static MapDialogFragment newInstance(final String title) {
        return MapDialogFragment.newInstance(title, (MapCallback) null, (BaseLocation) null);
    }

    public static MapDialogFragment newInstance(final BaseLocation location) {
        return MapDialogFragment.newInstance(false, (MapCallback) null, location);
    }

    public static MapDialogFragment newInstance(final boolean shortTitle, BaseLocation location) {
        return MapDialogFragment.newInstance(shortTitle, (MapCallback) null, location);
    }

    public static MapDialogFragment newInstance(final String title, BaseLocation location) {
        return MapDialogFragment.newInstance(title, (MapCallback) null, location);
    }

    /**
     * The boolean variants leave TITLE absent, which later makes onViewCreated derive the title
     * from the location; putSerializable compiles only because the callback and location types are
     * Serializable.
     */
    public static MapDialogFragment newInstance(final boolean shortTitle, final MapCallback callback, BaseLocation location) {
        final MapDialogFragment fragment = new MapDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putBoolean(MapDialogFragment.SHORT_TITLE, shortTitle);
        bundle.putSerializable(MapDialogFragment.CALLBACK, callback);
        bundle.putSerializable(MapDialogFragment.LOCATION, location);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static MapDialogFragment newInstance(final String title, final MapCallback callback, BaseLocation location) {
        final MapDialogFragment fragment = new MapDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(MapDialogFragment.TITLE, title);
        bundle.putSerializable(MapDialogFragment.CALLBACK, callback);
        bundle.putSerializable(MapDialogFragment.LOCATION, location);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The window title is removed before the layout is inflated, since the layout provides its
        // own title view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.dialog_fragment_map, container, false);

        titleTextView = (TextView) view.findViewById(R.id.title);
        // When the dialog was built with a boolean factory, TITLE is absent, so the title is
        // cleared here and filled later by geocoding.
        titleTextView.setText(getArguments().getString(MapDialogFragment.TITLE));
        callback = (MapCallback) getArguments().getSerializable(MapDialogFragment.CALLBACK);
        location = (BaseLocation) getArguments().getSerializable(MapDialogFragment.LOCATION);
        placeAutoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.place);
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        return view;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final MapDialogFragment fragment = this;

        // Geocoding runs only when no explicit title was passed; the shortTitle flag chooses
        // between city plus country and the complete address.
        if (getArguments().getString(MapDialogFragment.TITLE) == null) {
            // subscribeOn(Schedulers.io()) runs this lookup off the UI thread, and
            // observeOn(mainThread) delivers the text back to the UI thread where the TextView may
            // be touched; on error the stream ends empty and the title keeps its current text.
            Observable.create(subscriber -> {
                if (getArguments().getBoolean(MapDialogFragment.SHORT_TITLE)) {
                    subscriber.onNext(GeoCoding.INSTANCE.getCityAndCountry(getActivity(), location));
                } else {
                    subscriber.onNext(GeoCoding.INSTANCE.getCompleteAddress(getActivity(), location));
                }
                subscriber.onCompleted();
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .onErrorResumeNext(Observable.empty())
                    .doOnError(Throwable::printStackTrace)
                    .subscribe(result -> fragment.titleTextView.setText((String) result));
        }
        // Everything below runs only once the map is ready, so map and camera calls must not be
        // moved outside this callback.
        fragment.mapFragment.getMapAsync(map -> {
            fragment.map = map;

            // Fixed fallback camera position at zoom 10, used when neither a passed location nor a
            // device fix is known.
            LatLng defaultLatLng = new LatLng(48.856614, 2.3522219);
            fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 10));

            // Either location permission is enough to turn on the my-location layer; without one
            // of them the layer stays off.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fragment.map.setMyLocationEnabled(true);
            }
            // Read right after enabling the layer, so it is null when no fix is available yet, and
            // the camera then stays at the fallback.
            Location myLocation = fragment.map.getMyLocation();
            LatLng initLatLng = null;
            // Priority is the passed location (zoom 13 with a marker), then the device location
            // (zoom 13, no marker), then the fallback at zoom 10.
            if (location != null) {
                initLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(initLatLng, 13));
                fragment.map.addMarker(new MarkerOptions().position(initLatLng));
            } else if (myLocation != null) {
                initLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(initLatLng, 13));
            }
            // Search is enabled only with a callback, biased around the chosen start point, or
            // around the fallback when initLatLng stayed null.
            if (callback != null) {
                if (initLatLng != null) {
                    initPlaceAutoComplete(initLatLng);
                } else {
                    initPlaceAutoComplete(defaultLatLng);
                }
            }
            fragment.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            fragment.map.getUiSettings().setMyLocationButtonEnabled(true);

            // A tap reports its coordinates as the app's own Location type and closes the dialog;
            // without a callback a tap does nothing.
            fragment.map.setOnMapClickListener(latLng -> {
                if (callback != null) {
                    callback.onLocation(new io.dravitra.u470584465854a929095.rest.models.Location(latLng.latitude, latLng.longitude));
                    dismiss();
                }
            });
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects a client that onStop disconnected; the first connect already happens in
        // initPlaceAutoComplete, which usually runs after onStart.
        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Shows the search field and builds a Places client that is connected at once. Picking a
     * suggestion fetches the place by id; on success it writes the address into the field, reports
     * the coordinates through the callback, releases the buffer and dismisses. On failure the
     * buffer is released and the dialog stays open.
     */
    private void initPlaceAutoComplete(LatLng currentLatLng) {
        placeAutoCompleteTextView.setVisibility(View.VISIBLE);

        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Places.GEO_DATA_API)
                .build();
        googleApiClient.connect();
        final MapDialogFragment fragment = this;

        placeAutoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            final String placeId = String.valueOf(adapter.getItem(position).getPlaceId());
            final PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);
            placeResult.setResultCallback(places -> {
                if (!places.getStatus().isSuccess()) {
                    // The buffer is released on both the failure path and the success path.
                    places.release();
                    return;
                }
                // Only the first place in the buffer is used.
                final Place myPlace = places.get(0);

                fragment.placeAutoCompleteTextView.setText(myPlace.getAddress());

                // callback is non-null here because initPlaceAutoComplete is called only when a
                // callback exists.
                fragment.callback.onLocation(new io.dravitra.u470584465854a929095.rest.models.Location(
                        myPlace.getLatLng().latitude,
                        myPlace.getLatLng().longitude));
                // Released only after the address and coordinates have been read from the place.
                places.release();
                fragment.dismiss();
            });
        });
        // The bounds collapse to a single point, e.g. (48.9, 2.4) to (48.9, 2.4), centred on the
        // start position; the item listener above reads adapter only on click, after this
        // assignment.
        adapter = new PlaceAutoCompleteAdapter(
                getContext(),
                googleApiClient,
                new LatLngBounds(currentLatLng, currentLatLng),
                null);

        placeAutoCompleteTextView.setAdapter(adapter);
    }
}
