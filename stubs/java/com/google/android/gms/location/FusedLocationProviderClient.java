/* Stand-in for Play services' fused location client: GPS fixes from Android's LocationManager. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = context.getSystemService(LocationManager.class);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Only GPS fixes at the request's interval with no distance filter; the real client fuses
        // providers and returns a Task.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, callback, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        locationManager.removeUpdates(callback);
    }
}
