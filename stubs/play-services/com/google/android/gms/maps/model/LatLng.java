// Stand-in for Google Play services: a point, latitude a and longitude b in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        a = latitude;
        b = longitude;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LatLng && ((LatLng) other).a == a && ((LatLng) other).b == b;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(a) * 31 + Double.hashCode(b);
    }

    @Override
    public String toString() {
        return a + "," + b;
    }
}
