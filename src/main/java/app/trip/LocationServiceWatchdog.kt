/*
 * Runs one of three polling loops for LocationService, picked by mode, and keeps each loop going
 * by posting the same instance again on a service Handler. Mode 0 checks the GPS provider every
 * five seconds on locationHandler. When GPS turns off, it sets the shared "active" preference to
 * false, sends one last inactive locationUpdate, alerts the driver and posts a LocationServiceTask
 * on retryHandler a minute later. Mode 1 checks the socket on callbackHandler for as long as
 * "active" is true and the socket is not connected. Any other mode waits on retryHandler for a
 * usable driver id and then calls initSocket. Modes 0 and 1 share state through the "active" flag
 * in LocationServicePrefs.
 */
package app.trip

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.quaronor.partner.LocationService
import com.quaronor.partner.MainActivity
import com.quaronor.partner.R
import org.json.JSONObject

/**
 * The instance is itself the Runnable that each branch posts again, so one object keeps the same
 * mode for its whole loop; every mode value other than 0 and 1 falls to the driver-id branch.
 */
class LocationServiceWatchdog(val service: LocationService, val mode: Int) : Runnable
{
    override fun run()
    {
        when (mode) {
            // Checks GPS status periodically
            0 -> {
                val locationManager =
                    service.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
                val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                // If state changed, handle accordingly.
                if (isGpsEnabled != service.gpsEnabled) {
                    // Storing the new state first means the next poll sees no change until GPS
                    // flips again; for example, off, off, off takes the OFF branch only on the
                    // first of those polls.
                    service.gpsEnabled = isGpsEnabled
                    if (isGpsEnabled) {
                        // GPS is ON: resume active location emission
                        Log.d("LocationService", "GPS is ON")
                        // Setting "active" to true here lets mode 1 try to reconnect again, since
                        // it only retries while this flag is true.
                        service.getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("active", true).apply()
                    } else {
                        // GPS is OFF: stop LocationService's active emission and start retry mechanism.
                        Log.d("LocationService", "GPS is OFF")
                        // Time of the switch-off, in epoch milliseconds.
                        service.gpsOffSince = System.currentTimeMillis()
                        val prefs = service.getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE)
                        // Stop active location emission (send final false location update if previously active)
                        if (prefs.getBoolean("active", true)) {
                            prefs.edit().putBoolean("active", false).apply()
                            // The final update is sent only when a last fix exists; when
                            // lastLocation is null the flag is still cleared but nothing is
                            // emitted.
                            service.lastLocation?.let { loc ->
                                val messageData = JSONObject()
                                messageData.put("type", "register")
                                messageData.put("sendBy", "Driver")
                                messageData.put("username", service.username)
                                messageData.put("driverID", service.driverId)
                                messageData.put("phoneNumber", service.phoneNumber)
                                messageData.put("personalPic", service.personalPic)
                                messageData.put("lat", loc.latitude)
                                messageData.put("long", loc.longitude)
                                messageData.put("heading", service.lastHeading)
                                messageData.put("presentDivision", service.presentDivision)
                                messageData.put("presentDistrict", service.presentDistrict)
                                messageData.put("presentThana", service.presentThana)
                                messageData.put("drivingExperience", service.drivingExperience)
                                messageData.put("carType", service.carType)
                                messageData.put("driverRating", service.driverRating)
                                messageData.put("carRating", service.carRating)
                                messageData.put("point", service.point)
                                messageData.put("tripLevel", service.tripLevel)
                                // Setting active to false marks the driver as inactive in this
                                // update.
                                messageData.put("active", false)
                                messageData.put("socketPort", service.socketPort)
                                // When socket is null the emit is skipped, but the log line below
                                // still prints.
                                service.socket?.emit("locationUpdate", messageData)
                                Log.d("LocationService", "Sent final inactive location update: $messageData")
                            }
                        }

                        // If the app is not in the foreground, show a notification; otherwise open location settings
                        val activityManager = service.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                        val appProcesses = activityManager.runningAppProcesses
                        // runningAppProcesses can be null, which the elvis treats as background; a
                        // process counts only if it matches this package and is
                        // IMPORTANCE_FOREGROUND.
                        val isInForeground = appProcesses?.any {
                            it.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                                    it.processName == service.packageName
                        } ?: false
                        if (!isInForeground) {
                            val intent = Intent(service, MainActivity::class.java).apply {
                                // NEW_TASK is needed to start an activity from a Service context;
                                // CLEAR_TASK makes a tap open MainActivity on a fresh task.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            }
                            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
                            // later; UPDATE_CURRENT reuses request code 0 and refreshes that
                            // PendingIntent's Intent.
                            val flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                            val pendingIntent =
                                android.app.PendingIntent.getActivity(service, 0, intent, flags)
                            // On Android 8 and later the "LocationServiceChannel" channel must
                            // already exist, or the notification is not shown.
                            val builder = NotificationCompat.Builder(service, "LocationServiceChannel")
                            builder.setContentTitle("GPS is OFF")
                            builder.setContentText("Please turn on GPS to continue emitting location data.")
                            builder.setSmallIcon(R.drawable.ic_notification)
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                            builder.setContentIntent(pendingIntent)
                            builder.setAutoCancel(true)
                            val notification = builder.build()
                            val notificationManager = service.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                            // A fixed id means repeated GPS-off alerts replace each other instead
                            // of stacking.
                            val notificationId = 2
                            notificationManager.notify(notificationId, notification)
                        } else {
                            // App is in foreground, open Location Settings activity directly
                            val locationSettingsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // NEW_TASK is required because startActivity is called from a Service,
                            // not an Activity.
                            locationSettingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            service.startActivity(locationSettingsIntent)
                        }


                        // Restart retry mechanism with a 1-minute delay
                        service.retryHandler.postDelayed(LocationServiceTask(service, 0), 60000L)
                    }
                }
                // Reschedule periodic GPS check after 5 seconds
                service.locationHandler.postDelayed(this, 5000L)
            }

            // Periodically checks socket connection status.
            1 -> {
                val prefs =
                    service.getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE)
                // A missing key counts as active, which matches the default used in mode 0.
                val active = prefs.getBoolean("active", true)

                // If active and socket is null or not connected, attempt reconnect.
                if (active && (service.socket == null || service.socket?.connected() == false)) {
                    Log.d("LocationService", "Attempting to reconnect socket...")
                    service.socket?.connect()
                    // Check again after 5 seconds
                    service.callbackHandler.postDelayed(this, 5000L)
                } else {
                    // Reaching this branch means active is false or the socket is connected; only
                    // the connected case is logged, and in both cases this instance is not posted
                    // again.
                    if (service.socket?.connected() == true) {
                        Log.d("LocationService", "Socket reconnected successfully.")
                    }
                    // Otherwise, condition met; do not reschedule here.
                }
            }

            // Periodically attempts to initialize the socket
            else -> {
                val driverId = service.getDriverId()
                // A null, empty or "0" id counts as not yet available; for example, "0" keeps
                // retrying every five seconds.
                if (!driverId.isNullOrEmpty() && driverId != "0") {
                    Log.d("LocationService", "Valid driverId obtained: $driverId, initializing socket")
                    // On success initSocket runs once and this instance is not posted again.
                    service.initSocket(driverId)
                } else {
                    Log.d("LocationService", "Retrying to get valid driverId: $driverId")
                    // Attempt again after a 5-second delay
                    service.retryHandler.postDelayed(this, 5000L)
                }
            }
        }
    }
}
