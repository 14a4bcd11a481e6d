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
        // A null position is kept here; the library's addMarker throws IllegalArgumentException
        // for it.
        position = options.position;
        title = options.title;
        icon = options.icon;
        draggable = options.draggable;
    }

    public void remove() {
        map.markers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void setDraggable(boolean canDrag) {
        draggable = canDrag;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
    }

    public void setFlat(boolean isFlat) {
        flat = isFlat;
    }

    @Override
    public String toString() {
        return title + " @ " + position;
    }
}
