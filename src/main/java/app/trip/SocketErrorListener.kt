package app.trip

import R6.a_2
import android.util.Log

/** Logs a socket connection error. */
class SocketErrorListener : a_2
{
    override fun a(vararg args: Any?)
    {
        Log.e("LocationService", "Socket connection error: ${args.joinToString()}")
    }
}
