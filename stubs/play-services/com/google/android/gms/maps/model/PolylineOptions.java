// Stand-in for Google Play services: what a new polyline is to be.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    /**
     * Width and color default to 0 here, not the library's 10 pixels and opaque black.
     */
    float width;
    int color;
    boolean geodesic;

    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng point : more) {
            points.add(point);
        }
        return this;
    }

    /** Sets the width in pixels. */
    public PolylineOptions width(float pixels) {
        width = pixels;
        return this;
    }

    public PolylineOptions color(int argb) {
        color = argb;
        return this;
    }

    /** Sets whether segments follow great circles. */
    public PolylineOptions geodesic(boolean followsGreatCircles) {
        geodesic = followsGreatCircles;
        return this;
    }
}
