// Stand-in for Google Maps Android API v2 (play-services-maps), which no registry here serves.
// Made by GoogleMap.addMarker; copies the options, which the app reuses for several markers.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
}
