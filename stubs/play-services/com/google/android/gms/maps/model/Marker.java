// Stand-in for Google Play services: a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    public LatLng position;
    public final String title;
    public final BitmapDescriptor icon;
    public boolean draggable;
    public boolean flat;
    public float rotation;
    public boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        draggable = options.draggable;
    }

    /** Takes the marker off the map. */
    public void a() {
        map.markers.remove(this);
    }

    /** The position. */
    public LatLng b() {
        return position;
    }

    /** Shows the info window. */
    public void c() {
        infoWindowShown = true;
    }

    /** Sets whether the marker can be dragged. */
    public void a(boolean canDrag) {
        draggable = canDrag;
    }

    /** Sets the rotation in degrees. */
    public void a(float degrees) {
        rotation = degrees;
    }

    /** Sets whether the marker lies flat on the map. */
    public void b(boolean isFlat) {
        flat = isFlat;
    }

    @Override
    public String toString() {
        return title + " @ " + position;
    }
}
