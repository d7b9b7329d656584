// Stand-in for the Google Places API for Android (play-services-places), which no registry here serves.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();
    LatLng getLatLng();
}
