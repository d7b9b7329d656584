// Stand-in for Google Maps Android API v2 (play-services-maps), which no registry here serves.
// Holds the camera position that the update moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) { this.position = position; }
}
