// Stand-in for the Google Places API for Android (play-services-places), which no registry here serves.
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);
    void onError(Status status);
}
