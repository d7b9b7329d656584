// Stand-in for Google Maps Android API v2 (play-services-maps), which no registry here serves.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
