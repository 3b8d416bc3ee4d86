/*
 * A reusable runnable whose payload field the caller sets before each run; every run sends that
 * payload and restarts the throttle clock.
 */
package sender

import android.util.Log
import com.quaronor.partner.LocationService
import org.json.JSONObject

/**
 * Sends the latest payload as "locationUpdate" on the service's socket and starts a new 5 s
 * throttle window from now.
 */
class LocationSender(val service: LocationService) : Runnable
{
    // @JvmField exposes payload to Java callers as a plain field, without accessors.
    @JvmField
    var payload: JSONObject? = null

    override fun run()
    {
        // With no socket nothing is emitted, but the log and the new window start still happen.
        service.socket?.emit("locationUpdate", payload)
        Log.d("LocationService", "Location update sent: $payload")
        // Wall-clock milliseconds; a later fix is compared against this time to decide whether it
        // may be sent.
        service.lastUpdateTime = System.currentTimeMillis()
    }
}
