package app.trip

import R6.a_2
import android.util.Log
import com.quaronor.partner.LocationService

/**
 * Mode 0 handles "connect": the first connect of this socket starts listening for the driver's
 * trip events. Mode 1 handles "disconnect": the socket watchdog runs again after 5 s.
 */
class SocketEventListener(val service: LocationService, val mode: Int) : a_2
{
    private var listening = false

    override fun a(vararg args: Any?)
    {
        when (mode) {
            0 -> {
                Log.d("LocationService", "Socket connected")
                if (!listening) {
                    listening = true
                    val event = "driver_" + service.getDriverId()
                    service.socket?.h(event, ServiceEventHandler(service, event))
                }
            }
            else -> {
                Log.d("LocationService", "Socket disconnected: ${args.joinToString()}")
                service.callbackHandler.postDelayed(service.reconnectRunnable, 5000L)
            }
        }
    }
}
