/*
 * Connects the socket's userDensity events to a Flutter EventChannel sink. The socket listener is
 * registered when Dart starts listening.
 */
package app.trip

import android.util.Log
import com.quaronor.partner.LocationService
import io.flutter.plugin.common.EventChannel
import io.socket.emitter.Emitter

/**
 * Stream handler of the userDensity event channel: while Dart listens, each "userDensity" socket
 * event goes to the sink as JSON text on the main thread.
 */
class UserDensityHandler(val service: LocationService, val mode: Int) : EventChannel.StreamHandler
{
    private var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink)
    {
        val socket = service.socket
        // With no socket yet, the sink is not kept, so Dart gets no events until it cancels and
        // listens again once the socket exists.
        if (socket == null) {
            Log.e("LocationService", "Socket is not initialized yet, cannot listen for userDensity")
            return
        }
        sink = events
        // The posted block reads sink when it runs, so events arriving after onCancel are dropped;
        // only the first argument is forwarded.
        socket.on("userDensity", Emitter.Listener { args ->
            service.callbackHandler.post { sink?.success(args[0].toString()) }
        })
    }

    override fun onCancel(arguments: Any?)
    {
        // The socket listener stays registered; clearing sink alone stops delivery.
        sink = null
    }
}
