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

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public MarkerOptions draggable(boolean canDrag) {
        draggable = canDrag;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }
}
