// Stand-in for Google Play services: what a new marker is to be.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    boolean draggable;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng point) {
        position = point;
        return this;
    }

    /** Sets the title. */
    public MarkerOptions a(String text) {
        title = text;
        return this;
    }

    /** Sets whether the marker can be dragged. */
    public MarkerOptions a(boolean canDrag) {
        draggable = canDrag;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }
}
