// Stand-in for Google Play services: how often fixes are wanted. The stand-in passes every fix on.
package com.google.android.gms.location;

public final class LocationRequest {
    public static LocationRequest create() {
        return new LocationRequest();
    }
}
