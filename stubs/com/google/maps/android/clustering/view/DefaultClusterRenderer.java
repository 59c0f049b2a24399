package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for android-maps-utils' DefaultClusterRenderer (see MarkerManager): a group of four or
 * more items is one marker showing its size (in the cluster marker group); smaller groups show
 * each item (in the item marker group). Subclasses dress the markers before they are added.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private final float density;
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, T> itemByMarker = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterByMarker = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> clusterClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        density = context.getResources().getDisplayMetrics().density;
        this.clusterManager = clusterManager;
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(marker ->
                clusterClickListener != null && clusterByMarker.containsKey(marker)
                        && clusterClickListener.onClusterClick(clusterByMarker.get(marker)));
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    @Override
    public void onRemove() {
        for (Marker marker : itemByMarker.keySet()) clusterManager.getMarkerCollection().remove(marker);
        for (Marker marker : clusterByMarker.keySet()) clusterManager.getClusterMarkerCollection().remove(marker);
        itemByMarker.clear();
        clusterByMarker.clear();
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is removed and made again on each change, unlike the real renderer, which
        // keeps markers that stay and animates the rest.
        onRemove();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterByMarker.put(clusterManager.getClusterMarkerCollection().addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemByMarker.put(clusterManager.getMarkerCollection().addMarker(options), item);
                }
            }
        }
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Four items make a cluster here; the real renderer needs more than four.
        return cluster.getSize() >= 4;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** By default a cluster shows as a disc with its size written in it. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        int size = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff0099cc);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(0xffffffff);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // The exact size is written in one colour; the real renderer rounds sizes of ten or more
        // down to a bucket shown with a plus, and picks its colour by size.
        canvas.drawText(String.valueOf(cluster.getSize()), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.5f);
    }

    public T getClusterItem(Marker marker) {
        return itemByMarker.get(marker);
    }
}
