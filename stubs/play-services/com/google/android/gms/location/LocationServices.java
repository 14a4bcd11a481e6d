// Stand-in for Google Play services: the fused location API, served here by the platform's
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        /** The newest last-known fix of all providers, or null when there is none. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
            return newest;
        }

        /** Passes every provider's fixes on to the listener until the client disconnects. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            // The request is ignored here, and each fix from every enabled provider is passed on
            // with no minimum time or distance; Play services applies the request's interval and
            // priority.
            LocationManager manager = manager(client);
            android.location.LocationListener forward = listener::onLocationChanged;
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
            }
            client.onDisconnect.add(() -> manager.removeUpdates(forward));
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
