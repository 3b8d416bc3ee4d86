/*
 * Passes the driver id from the refresh request to the socket start. RefreshTokenCallback posts
 * this on the main looper, so initSocket runs on the main thread.
 */
package app.trip

import com.quaronor.partner.LocationService

/** Runs once new tokens are saved: opens the socket for the driver with them. */
class TokenRefreshListener(val service: LocationService, val driverId: String) : Runnable
{
    override fun run()
    {
        service.initSocket(driverId)
    }
}
