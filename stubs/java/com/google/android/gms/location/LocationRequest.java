/* Stand-in for Play services' LocationRequest: the interval is what the GPS provider is asked for. */
package com.google.android.gms.location;

public final class LocationRequest {
    long interval;
    long fastestInterval;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
