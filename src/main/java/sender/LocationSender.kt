package sender

import android.util.Log
import c8.c_2
import com.quaronor.partner.LocationService

/**
 * Sends the latest payload as "locationUpdate" on the service's socket and starts a new 5 s
 * throttle window from now.
 */
class LocationSender(val service: LocationService) : Runnable
{
    @JvmField
    var payload: c_2? = null

    override fun run()
    {
        service.socket?.f("locationUpdate", payload)
        Log.d("LocationService", "Location update sent: $payload")
        service.lastUpdateTime = System.currentTimeMillis()
    }
}
