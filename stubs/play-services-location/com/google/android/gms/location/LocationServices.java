// Stand-in for Google Play services (its real client only talks to the Play services app on a
// device, which Robolectric lacks): only what locationsynclib calls. Fixes come from the network
// provider of android.location.LocationManager, so under Robolectric its shadow's simulateLocation
// gives them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each client's listeners to android.location listeners on the network provider, dropping
 * them after their update count or on disconnect.
 */
public class LocationServices {

    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        private final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> requests = new HashMap<>();

        /** A new request for the same listener replaces the one before it. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            final LocationManager locationManager = locationManager(client);
            android.location.LocationListener forward = new android.location.LocationListener() {
                private int delivered;

                @Override
                public void onLocationChanged(Location location) {
                    if (++delivered >= request.getNumUpdates()) {
                        removeLocationUpdates(client, listener);
                    }
                    listener.onLocationChanged(location);
                }
            };
            requests.computeIfAbsent(client, c -> new HashMap<>()).put(listener, forward);
            // Unlike Play services, which throws IllegalStateException for an unconnected client,
            // this stub skips that check and delivers on the main looper.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0,
                    forward, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Map<LocationListener, android.location.LocationListener> ofClient = requests.get(client);
            android.location.LocationListener forward = ofClient == null ? null : ofClient.remove(listener);
            if (forward != null) {
                locationManager(client).removeUpdates(forward);
            }
        }

        /** Called by GoogleApiClient.disconnect(). */
        public void removeAll(GoogleApiClient client) {
            Map<LocationListener, android.location.LocationListener> ofClient = requests.remove(client);
            if (ofClient != null) {
                for (android.location.LocationListener forward : ofClient.values()) {
                    locationManager(client).removeUpdates(forward);
                }
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
