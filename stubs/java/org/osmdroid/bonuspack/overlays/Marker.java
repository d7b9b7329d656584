// Stand-in for OSMBonusPack's Marker overlay (osmbonuspack, which no registry here serves). The served
// osmdroid 6.1.20 has this overlay as org.osmdroid.views.overlay.Marker; this hands on to it under the old name.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.views.MapView;

public class Marker extends org.osmdroid.views.overlay.Marker {
    public Marker(MapView mapView) { super(mapView); }
}
