// Stand-in for Google Play services: a polyline kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    public final List<LatLng> points;
    public final float width;
    public final int color;
    public final boolean geodesic;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = options.points;
        width = options.width;
        color = options.color;
        geodesic = options.geodesic;
    }

    /** It always is once added. */
    public boolean isVisible() {
        // The library returns its visible flag instead, which setVisible can turn false.
        return true;
    }

    public void remove() {
        map.polylines.remove(this);
    }
}
