/*
 * Turns socket events into service actions through call(). For LocationService it copies trip
 * fields into OverlayService's shared static state and hands new trips to handleTripData on
 * retryHandler. It then starts OverlayService, and if overlays are not permitted and the app is in
 * the background, it posts a trip notification that is cancelled after the given display time. For
 * OverlayService it emits a decline event named after the trip and then shuts down the reject
 * socket. The instance holds no changing state of its own; duplicate tracking lives in
 * service.lastTripId.
 */
package app.trip

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.quaronor.partner.LocationService
import com.quaronor.partner.MainActivity
import com.quaronor.partner.OverlayService
import com.quaronor.partner.R
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * Serves two services; the constructor used fixes mode, and mode picks the branch in call(): 0
 * handles trip updates for LocationService, 1 sends a decline through OverlayService.
 */
class ServiceEventHandler : Emitter.Listener
{
    // Set only by the constructors: 0 for LocationService and 1 for OverlayService.
    val mode: Int
    // Mode 0 uses this only in a log line; in mode 1 it forms the emitted event name.
    val tripId: String
    val service: Service

    constructor(service: LocationService, tripId: String) {
        mode = 0
        this.tripId = tripId
        this.service = service
    }

    constructor(service: OverlayService, tripId: String) {
        mode = 1
        this.service = service
        this.tripId = tripId
    }

    override fun call(vararg args: Any?)
    {
        when (mode) {
            0 -> {
                // This cast holds because only the LocationService constructor sets mode to 0.
                val service = service as LocationService
                // The first event argument must be a JSONObject; an empty args array or any other
                // type throws here.
                val data = args[0] as JSONObject
                Log.d("LocationService", "Received data from ${tripId}: $data")
                Log.d("LocationService", "Handling driver trip update: $data")

                val tripDetails = data.optJSONObject("tripDetails")
                // Without tripDetails every field falls back to 0 or empty. With tripDetails
                // present, a missing key gives 0 from optInt and NaN from optDouble, so driverFare
                // and totalKm are NaN, not 0.0, when only the key is missing.
                val detailsId = tripDetails?.optInt("id") ?: 0
                val bookingId = tripDetails?.optString("booking_id", "") ?: ""
                val pickupLocation = tripDetails?.optString("pickup_location_bn", "") ?: ""
                // Treated as milliseconds, as the log below says and as its use as a postDelayed
                // delay shows; a missing "time" gives 0.
                val displayDuration = data.optInt("time").toLong()
                val dropoffLocation = tripDetails?.optString("dropoff_location_bn", "") ?: ""
                val driverFare = tripDetails?.optDouble("driver_fare", Double.NaN) ?: 0.0
                // rise_fare is read from the top-level object, not from tripDetails, and is NaN
                // when absent.
                val riseFare = data.optDouble("rise_fare", Double.NaN)
                val pickUpCharge = tripDetails?.optInt("pick_up_charge")?.toDouble() ?: 0.0
                val totalKm = tripDetails?.optDouble("total_km", Double.NaN) ?: 0.0

                // Shared trip state read by the overlay
                OverlayService.tripId = detailsId
                OverlayService.bookingId = bookingId
                OverlayService.pickupLocation = pickupLocation
                OverlayService.dropoffLocation = dropoffLocation
                OverlayService.driverFare = driverFare
                OverlayService.riseFare = riseFare
                OverlayService.totalKm = totalKm
                OverlayService.pickUpCharge = pickUpCharge

                // Trip id from tripDetails, used to skip duplicate trip data
                val tripID: Int? = data.optJSONObject("tripDetails")?.optInt("id")

                // Handle incoming trip data
                if (tripID != null && tripID == service.lastTripId) {
                    Log.d("LocationService", "Duplicate trip data detected with ID: ${tripID}. Skipping...")
                } else {
                    service.lastTripId = tripID
                    // handleTripData runs later on retryHandler's thread, not inside the socket
                    // callback.
                    service.retryHandler.post {
                        service.handleTripData(data)
                    }
                }

                Log.d("LocationService", "Trip ID: $detailsId, Time to show overlay: $displayDuration milliseconds")
                val overlayIntent = Intent(service, OverlayService::class.java)
                overlayIntent.putExtra("pickup_location", pickupLocation)
                overlayIntent.putExtra("display_duration", displayDuration)
                // The overlay service is started for every event, duplicates included, with the
                // pickup text and the display time as extras.
                service.startService(overlayIntent)

                // A notification is posted only when the overlay permission is missing.
                if (!Settings.canDrawOverlays(service)) {
                    val activityManager = service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val appProcesses = activityManager.runningAppProcesses
                    val isInForeground = appProcesses?.any {
                        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                                it.processName == service.packageName
                    } ?: false
                    if (isInForeground) {
                        // When the app is in the foreground, no notification is posted and the
                        // method ends here.
                        return
                    }

                    val intent = Intent(service, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    val pendingIntent = PendingIntent.getActivity(
                        service, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val builder = NotificationCompat.Builder(service, "CustomSoundChannel")
                    builder.setSmallIcon(R.drawable.ic_notification)
                    builder.setContentTitle("New Trip Request")
                    builder.setContentText("Pickup: $pickupLocation, Drop-off: $dropoffLocation, Fare: \$$driverFare")
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    builder.setCategory("call")
                    builder.setAutoCancel(true)
                    builder.setContentIntent(pendingIntent)
                    val notificationManager =
                        service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Using the trip id as the notification id keeps one notification per trip and
                    // lets the delayed cancel below target it; a missing id uses 0.
                    notificationManager.notify(detailsId, builder.build())
                    // Remove the notification once the display duration has passed
                    service.retryHandler.postDelayed({
                        // With a displayDuration of 0 the cancel is posted at once, so the
                        // notification is removed almost as soon as it appears.
                        notificationManager.cancel(detailsId)
                    }, displayDuration)
                }
            }
            else -> {
                val service = service as OverlayService
                Log.d(service.tag, "Reject socket successfully connected, now emitting data...")
                // The event name is the prefix plus the trip id, so a tripId of "42" gives
                // "trip_declined_42"; nothing is sent when rejectSocket is null.
                service.rejectSocket?.emit("trip_declined_" + tripId)
                val tag = service.tag
                Log.d(tag, "Disconnecting reject socket after emission")
                service.rejectSocket?.disconnect()
                // Clearing the field after the disconnect leaves OverlayService with no reject
                // socket until one is set again.
                service.rejectSocket = null
                Log.d(tag, "Reject socket disconnected and cleared")
            }
        }
    }
}
