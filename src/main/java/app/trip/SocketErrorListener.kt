/*
 * Only logs the error; a connection error here triggers no retry and no report to Flutter.
 */
package app.trip

import android.util.Log
import io.socket.emitter.Emitter

/** Logs a socket connection error. */
class SocketErrorListener : Emitter.Listener
{
    override fun call(vararg args: Any?)
    {
        // joinToString separates the error arguments with commas.
        Log.e("LocationService", "Socket connection error: ${args.joinToString()}")
    }
}
