/* Stand-in for Play services' LocationCallback: each fix from the LocationManager is a LocationResult. */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;

public abstract class LocationCallback implements LocationListener {
    public void onLocationResult(LocationResult result) {
    }

    @Override
    public final void onLocationChanged(Location location) {
        onLocationResult(new LocationResult(location));
    }
}
