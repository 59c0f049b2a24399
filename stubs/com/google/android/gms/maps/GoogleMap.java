package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Maps' GoogleMap: play-services-maps is served only as AndroidX (its
 * SupportMapFragment is no support-library Fragment) and a real map needs Google Play services.
 * This one keeps the markers, polylines, circles, camera and listeners the code sets, and shows
 * them on a plain view (no map tiles): a tap clicks the marker under it or the map, a drag pans
 * the camera, a long press on a draggable marker drags it.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final PlainMapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(Context context) {
        view = new PlainMapView(context);
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The view's size, or the screen's while the view is not laid out yet. */
    int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, view);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /** Removes every marker, polyline and circle. */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.apply(this));
    }

    public void animateCamera(CameraUpdate update) {
        // Moves the camera at once; Google Maps animates the move.
        setCamera(update.move.apply(this));
    }

    /** The camera is set at once; the callback is told when the given duration is over. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The camera jumps here, and onFinish is posted after durationMs even if another move
        // comes first; onCancel is never called, whereas Google Maps calls it when an animation is
        // interrupted.
        setCamera(update.move.apply(this));
        if (callback != null) handler.postDelayed(callback::onFinish, durationMs);
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        view.invalidate();
        // as on a real map, the listener hears of the move after it, from the main thread
        final CameraPosition moved = camera;
        handler.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(moved);
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setMapType(int type) {
        // Only stored: the view draws the same plain background for every type, with no tiles.
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only a flag here: there is no location permission check and no my-location dot, whereas
        // Google Maps throws SecurityException without the permission.
        myLocationEnabled = enabled;
    }

    /** The device's last known location while the my-location layer is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        // Takes the newest last known fix among the enabled providers instead of the map's live
        // location layer; a SecurityException gives null.
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /** The top marker whose icon (or a 24 dp spot without one) holds the point. */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        Marker found = null;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            float w = 24 * density(), h = w, u = 0.5f, v = 0.5f;
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                w = marker.getIcon().getBitmap().getWidth();
                h = marker.getIcon().getBitmap().getHeight();
                u = marker.getAnchorU();
                v = marker.getAnchorV();
            }
            float left = p.x - u * w, top = p.y - v * h;
            if (x >= left && x <= left + w && y >= top && y <= top + h
                    && (found == null || marker.getZIndex() >= found.getZIndex())) {
                found = marker;
            }
        }
        return found;
    }

    private void onTap(float x, float y) {
        Marker marker = markerAt(x, y);
        for (Marker other : markers) if (other != marker) other.hideInfoWindow();
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                marker.showInfoWindow();
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    /** The plain view that shows the map's content and takes its touches. */
    final class PlainMapView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX, downY, lastX, lastY;
        private boolean moved;
        private Marker dragged;
        private final Runnable longPress = () -> {
            Marker marker = markerAt(downX, downY);
            if (marker != null && marker.isDraggable()) {
                dragged = marker;
                if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
            }
        };

        PlainMapView(Context context) {
            super(context);
            setBackgroundColor(0xffe8e4dc);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only one-finger tap, pan and long-press drag are handled; there is no pinch,
            // double-tap zoom or rotation, whatever UiSettings says.
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    moved = false;
                    dragged = null;
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragged != null) {
                        dragged.setPosition(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
                        if (markerDragListener != null) markerDragListener.onMarkerDrag(dragged);
                    } else if (moved || Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        moved = true;
                        removeCallbacks(longPress);
                        Point center = new Point((int) (width() / 2f - (x - lastX)), (int) (height() / 2f - (y - lastY)));
                        setCamera(new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom, camera.tilt, camera.bearing));
                    }
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                    removeCallbacks(longPress);
                    if (dragged != null) {
                        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(dragged);
                        dragged = null;
                    } else if (!moved) {
                        performClick();
                        onTap(x, y);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(longPress);
                    dragged = null;
                    return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection projection = getProjection();
            // Every circle's radius uses the metres per pixel at the camera target's latitude,
            // whereas Google Maps sizes each circle on the earth at its own position.
            double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(camera.target.latitude))
                    / (256.0 * density() * Math.pow(2, camera.zoom));
            for (Circle circle : circles) {
                Point c = projection.toScreenLocation(circle.getCenter());
                float r = (float) (circle.getRadius() / metresPerPixel);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(c.x, c.y, r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(circle.getStrokeColor());
                canvas.drawCircle(c.x, c.y, r, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Every polyline is painted after every circle, whereas Google Maps orders shapes by
            // z-index.
            for (Polyline polyline : polylines) {
                if (!polyline.isVisible()) continue;
                paint.setColor(polyline.getColor());
                paint.setStrokeWidth(polyline.getWidth());
                Point previous = null;
                for (LatLng point : polyline.getPoints()) {
                    Point p = projection.toScreenLocation(point);
                    if (previous != null) canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
                    previous = p;
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(14 * density());
            List<Marker> sorted = new ArrayList<>(markers);
            sorted.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
            for (Marker marker : sorted) {
                Point p = projection.toScreenLocation(marker.getPosition());
                float top = p.y;
                if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                    android.graphics.Bitmap icon = marker.getIcon().getBitmap();
                    top = p.y - marker.getAnchorV() * icon.getHeight();
                    canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(), top, paint);
                } else {
                    // A marker without an icon is an 8 dp red dot, not the default pin, though
                    // markerAt still hits a 24 dp square around it.
                    paint.setColor(0xffd32f2f);
                    canvas.drawCircle(p.x, p.y, 8 * density(), paint);
                }
                // The info window is only the title in black text above the marker; the snippet
                // and bubble of Google Maps are not drawn.
                if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                    paint.setColor(0xff000000);
                    canvas.drawText(marker.getTitle(), p.x - paint.measureText(marker.getTitle()) / 2, top - 4 * density(), paint);
                }
            }
        }
    }
}
