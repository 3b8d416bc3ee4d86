/*
 * Feeds location results into LocationService's state and its send path.
 */
package app.trip

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.quaronor.partner.LocationService

/**
 * Receives the service's location fixes. Each fix becomes the service's last location and heading
 * and goes on to sendLocationUpdate, which throttles the sends.
 */
class TripLocationCallback(val service: LocationService, val mode: Int) : LocationCallback()
{
    override fun onLocationResult(result: LocationResult)
    {
        // Only the newest fix of a batch is used, and a result without one is ignored.
        val location = result.lastLocation ?: return
        // Both fields are set before sendLocationUpdate is called, so they already hold this fix
        // while it runs.
        service.lastLocation = location
        service.lastHeading = location.bearing
        service.sendLocationUpdate(location.latitude, location.longitude, location.bearing)
    }
}
