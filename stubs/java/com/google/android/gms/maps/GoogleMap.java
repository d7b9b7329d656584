// Stand-in for Google Maps Android API v2 (play-services-maps), which no registry here serves.
// Draws nothing: it keeps its camera, markers, type and flags so a run or a test can move it and read
// them back. A camera move (animateCamera, or moveCamera as a finger would) applies at once and tells the
// camera-change listener set at that later time in a main-looper post, as the real map does after a move.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraChangeListener cameraListener;
    private boolean myLocation, traffic;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap() {}

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void moveCamera(CameraUpdate update) {
        final CameraPosition moved = camera = update.position;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraListener != null) cameraListener.onCameraChange(moved);
        });
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() { markers.clear(); }

    /** Read-back: the markers added since the last clear(), oldest first. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }

    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }
    public boolean isMyLocationEnabled() { return myLocation; }

    public void setTrafficEnabled(boolean enabled) { traffic = enabled; }
    public boolean isTrafficEnabled() { return traffic; }

    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
}
