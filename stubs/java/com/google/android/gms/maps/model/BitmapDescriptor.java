// Stand-in for Google Maps Android API v2 (play-services-maps), which no registry here serves.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }

    /** Read-back: the drawable resource the icon was made from. */
    public int getResourceId() { return resourceId; }
}
