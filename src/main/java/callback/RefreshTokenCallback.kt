/*
 * Finishes a token refresh request off the main thread and hands control back to the main thread.
 * A 2xx body is parsed as JSON; its tokens and its expiry strings, converted by
 * LocationService.parseIso8601Date, go to LocationService.saveTokens, and only then is the
 * listener posted. On any failure the listener never runs, so whatever it would start does not
 * happen.
 */
package callback

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.quaronor.partner.LocationService
import com.quaronor.partner.MainActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Answer of the token refresh: a 2xx answer's tokens and expiries are saved and the listener runs
 * on the main thread. A failure or another answer is reported to Flutter; nothing is retried.
 */
class RefreshTokenCallback(val mode: Int, val service: LocationService, val listener: Runnable) : Callback
{
    override fun onFailure(call: Call, e: IOException)
    {
        report("Token refresh failed: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response)
    {
        // An absent body becomes an empty string, so the error message can still be built.
        val text = response.body()?.string() ?: ""
        if (!response.isSuccessful) {
            report("Token refresh failed with status ${response.code()}: $text")
            return
        }
        val data = JSONObject(text)
        // The refresh token is read with a null fallback, so an answer without one passes null,
        // while a missing access token passes an empty string.
        LocationService.saveTokens(
            service,
            data.optString("token", ""),
            data.optString("refresh_token", null),
            LocationService.parseIso8601Date(service, data.optString("accessTokenExpiresIn", "")),
            LocationService.parseIso8601Date(service, data.optString("refreshTokenExpiresIn", ""))
        )
        // A fresh Handler on the main looper makes the listener, such as TokenRefreshListener, run
        // on the main thread after saveTokens has returned.
        Handler(Looper.getMainLooper()).post(listener)
    }

    private fun report(message: String)
    {
        Log.e("LocationService", message)
        // MainActivity.instance is read when the post runs; with no activity the error is only
        // logged.
        Handler(Looper.getMainLooper()).post {
            MainActivity.instance?.sendErrorToFlutter(message)
        }
    }
}
