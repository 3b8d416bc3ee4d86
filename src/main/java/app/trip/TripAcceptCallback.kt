/*
 * Handles OkHttp's answer to a trip acceptance on OkHttp's callback thread. A success is only
 * logged, and every failure switches to the UI thread to tell Flutter.
 */
package app.trip

import android.util.Log
import com.quaronor.partner.MainActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/** Answer of the trip acceptance: a failure or a non-2xx answer is reported to Flutter. */
class TripAcceptCallback(val activity: MainActivity, val tripId: Int, val mode: Int) : Callback
{
    override fun onFailure(call: Call, e: IOException)
    {
        Log.e("MainActivity", "Failed to accept trip $tripId: ${e.message}")
        report()
    }

    override fun onResponse(call: Call, response: Response)
    {
        // The body is read once, before the status check, so both branches can log it; a missing
        // body logs as null.
        val text = response.body()?.string()
        if (response.isSuccessful) {
            Log.d("MainActivity", "Trip $tripId accepted: $text")
        } else {
            Log.e("MainActivity", "Failed to accept trip $tripId: ${response.code()} $text")
            report()
        }
    }

    // OkHttp calls back off the main thread, so sendErrorToFlutter goes through runOnUiThread.
    private fun report()
    {
        activity.runOnUiThread { activity.sendErrorToFlutter("Failed to accept trip $tripId") }
    }
}
