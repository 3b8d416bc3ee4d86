/*
 * Runs on some thread and only queues one of LocationService's runnables on that service's
 * handler, so the runnable itself runs later on that handler's thread.
 */
package app.trip

import com.quaronor.partner.LocationService

/**
 * A delayed start of one of the service's watchdogs. Mode 0 (a minute after GPS went off) starts
 * the driver-id wait; mode 1 (after the service starts) starts the socket watchdog.
 */
class LocationServiceTask(val service: LocationService, val mode: Int) : Runnable
{
    override fun run()
    {
        // Any mode other than 0 takes the socket watchdog branch, so an unexpected mode still
        // posts reconnectRunnable.
        when (mode) {
            0 -> service.retryHandler.post(service.retryRunnable)
            else -> service.callbackHandler.post(service.reconnectRunnable)
        }
    }
}
