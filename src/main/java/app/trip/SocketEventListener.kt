/*
 * Handles the socket's connect and disconnect events for LocationService. Connect adds one
 * ServiceEventHandler on the driver's own event, and disconnect schedules the service's reconnect
 * watchdog.
 */
package app.trip

import android.util.Log
import com.quaronor.partner.LocationService
import io.socket.emitter.Emitter

/**
 * Mode 0 handles "connect": the first connect of this socket starts listening for the driver's
 * trip events. Mode 1 handles "disconnect": the socket watchdog runs again after 5 s.
 */
class SocketEventListener(val service: LocationService, val mode: Int) : Emitter.Listener
{
    // Kept per listener instance, so a reconnect that fires connect again does not add a second
    // handler for the driver event.
    private var listening = false

    override fun call(vararg args: Any?)
    {
        when (mode) {
            0 -> {
                Log.d("LocationService", "Socket connected")
                if (!listening) {
                    listening = true
                    // For driver id 7 the event name is driver_7.
                    val event = "driver_" + service.getDriverId()
                    service.socket?.on(event, ServiceEventHandler(service, event))
                }
            }
            else -> {
                Log.d("LocationService", "Socket disconnected: ${args.joinToString()}")
                // Posting to callbackHandler rather than running here keeps the watchdog on that
                // handler's thread, 5000 ms after the disconnect.
                service.callbackHandler.postDelayed(service.reconnectRunnable, 5000L)
            }
        }
    }
}
