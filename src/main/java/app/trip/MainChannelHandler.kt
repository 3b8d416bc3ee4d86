/*
 * Answers Flutter method-channel calls for the activity, with one handler instance per channel
 * whose channelId picks the set of method names it serves. Channel 0 controls LocationService: it
 * starts or stops it with intents carrying the driver's profile, stores the driver id and tokens,
 * and reports the combined service, socket and stored state. Channel 1 posts a trip acceptance to
 * the backend and may start OverlayService, and every other id reads or writes the inter-city
 * notification flag. The "LocationServicePrefs" preferences are the shared state: this handler
 * writes the active flag, driver_id and token entries, and checkServiceStatus and acceptTrip read
 * them back.
 */
package app.trip

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.quaronor.partner.BackendUrl
import com.quaronor.partner.LocationService
import com.quaronor.partner.MainActivity
import com.quaronor.partner.OverlayService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * channelId is fixed at construction, so registering several instances on different channels with
 * ids 0, 1 and anything else gives each channel its own method set while all of them act on the
 * same activity.
 */
class MainChannelHandler(val activity: MainActivity, val channelId: Int): MethodChannel.MethodCallHandler
{
    // Dispatches first on channelId and then on call.method. Each normal path ends in exactly one
    // reply (success, error or notImplemented), since a MethodChannel.Result may be answered only
    // once.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
    {
       when(channelId)
       {
           0->{
               // Inside apply the receiver is the activity, so startService, getSharedPreferences,
               // packageName, overlayRequestCode and the permission calls below all resolve
               // against it.
               activity.apply {
                       Log.d("MainActivity", "Method called: ${call.method}")
                   when(call.method) {
                       "startLocationService" -> {
                           // Every argument is read as nullable, and a missing one is forwarded as
                           // a null extra rather than rejected. The Dart key "presentDivision" is
                           // held in presetDivision and written back under the same
                           // "presentDivision" key.
                           val username = call.argument<String>("username")
                           val driverID = call.argument<Int>("driverID")
                           val phoneNumber = call.argument<String>("phoneNumber")
                           val personalPic = call.argument<String>("personalPic")
                           val presetDivision = call.argument<String>("presentDivision")
                           val presentDistrict = call.argument<String>("presentDistrict")
                           val presentThana = call.argument<String>("presentThana")
                           val drivingExperience = call.argument<Int>("drivingExperience")
                           val carType = call.argument<String>("carType")
                           val driverRating = call.argument<Double>("driverRating")
                           val carRating = call.argument<Double>("carRating")
                           val point = call.argument<Double>("point")
                           val tripLevel = call.argument<Int>("tripLevel")
                           // A missing "active" argument is treated as true, so a caller that
                           // omits it still starts the service as active.
                           val active = call.argument<Boolean>("active") ?: true
                           val socketPort = call.argument<Int>("socketPort")

                           Log.d(
                               "MainActivity",
                               "Starting LocationService with: username=$username, driverID=$driverID, phoneNumber=$phoneNumber, personalPic=$personalPic, active=$active, socketPort=$socketPort"+",presetDivision=$presetDivision"+",presentDistrict=$presentDistrict"+",presentThana=$presentThana"+",drivingExperience=$drivingExperience"+",carType=$carType"+",driverRating=$driverRating"+",carRating=$carRating"+",point=$point"+",tripLevel=$tripLevel"
                           )

                           // The intent mirrors the arguments one to one under the same keys, so
                           // the service reads them under the same names the Dart side sent.
                           val intent = Intent(this, LocationService::class.java).apply {
                               putExtra("username", username)
                               putExtra("driverID", driverID)
                               putExtra("phoneNumber", phoneNumber)
                               putExtra("personalPic", personalPic)
                               putExtra("active", active)
                               putExtra("socketPort", socketPort)
                               putExtra("presentDivision",presetDivision)
                               putExtra("presentDistrict",presentDistrict)
                               putExtra("presentThana",presentThana)
                               putExtra("drivingExperience",drivingExperience)
                               putExtra("carType",carType)
                               putExtra("driverRating",driverRating)
                               putExtra("carRating",carRating)
                               putExtra("point",point)
                               putExtra("tripLevel",tripLevel)
                           }


                           // Start the service
                           startService(intent)
                           // The stored flag is written as true whatever the "active" argument
                           // was; checkServiceStatus later reads this value to decide whether a
                           // reconnect should be attempted.
                           getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE).edit().putBoolean("active", true).apply()

                           // The reply goes out before the battery, overlay and location prompts
                           // below, so the Dart side sees "Service Started" even if the user later
                           // declines any of them.
                           result.success("Service Started")

                           val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                           val packageNameToCheck = packageName
                           // The battery-optimization exemption screen opens only when the app is
                           // not already exempt. If no activity can handle the intent, a toast is
                           // shown instead and the call still counts as successful.
                           if (!pm.isIgnoringBatteryOptimizations(packageNameToCheck)) {
                               val batteryOptimizationIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                   data = Uri.parse("package:$packageNameToCheck")
                               }
                               try {
                                   startActivity(batteryOptimizationIntent)
                               } catch (e: Exception) {
                                   Toast.makeText(this, "Unable to request battery optimization exception", Toast.LENGTH_SHORT).show()
                               }
                           }



                            // The overlay-permission screen opens only when the permission is
                            // missing, and the result is delivered to the activity under
                            // overlayRequestCode. A failure to launch falls back to a toast asking
                            // the user to enable it by hand.
                            if (
                               !Settings.canDrawOverlays(this)

                            ){
                                try {
                                    startActivityForResult(
                                        Intent(
                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:$packageName")
                                        ),
                                        overlayRequestCode
                                    )

                                } catch (e: Exception) {
                                    Toast.makeText(
                                        this,
                                        "Please manually enable 'Display Over Other Apps' in settings",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                           // On API 33 and above FOREGROUND_SERVICE_LOCATION is requested along
                           // with fine location, while older versions ask for fine location alone.
                           // Both use request code 1002, so the activity's permission callback
                           // gets the same code either way.
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                               ActivityCompat.requestPermissions(this,
                                   arrayOf(
                                       android.Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                                       android.Manifest.permission.ACCESS_FINE_LOCATION
                                   ),
                                   1002
                               )
                           } else {
                               ActivityCompat.requestPermissions(this,
                                   arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                                   1002
                               )
                           }
                       }

                       "stopLocationService" -> {
                           // The profile arguments are read and passed on again so the stop intent
                           // carries the same extras as a start intent.
                           val username = call.argument<String>("username")
                           val driverID = call.argument<Int>("driverID")
                           val phoneNumber = call.argument<String>("phoneNumber")
                           val personalPic = call.argument<String>("personalPic")


                           val presentDivision = call.argument<String>("presentDivision")
                           val presentDistrict = call.argument<String>("presentDistrict")
                           val presentThana = call.argument<String>("presentThana")
                           val drivingExperience = call.argument<Int>("drivingExperience")
                           val carType = call.argument<String>("carType")
                           val driverRating = call.argument<Double>("driverRating")
                           val carRating = call.argument<Double>("carRating")
                           val point = call.argument<Double>("point")
                           val tripLevel = call.argument<Int>("tripLevel")
                           // The incoming "active" value only feeds the log below, because the
                           // extra placed on the intent is always false.
                           val active = call.argument<Boolean>("active")


                           Log.d("MainActivity", "Stopping LocationService with active=${active ?: false}")

                           // Stopping is done by sending LocationService another startService
                           // intent with active=false rather than calling stopService. The service
                           // receives the profile extras again along with the flag.
                           val intent = Intent(this, LocationService::class.java).apply {
                               putExtra("username", username)
                               putExtra("driverID", driverID)
                               putExtra("phoneNumber", phoneNumber)
                               putExtra("personalPic", personalPic)
                               putExtra("presentDivision",presentDivision)
                               putExtra("presentDistrict",presentDistrict)
                               putExtra("presentThana",presentThana)
                               putExtra("drivingExperience",drivingExperience)
                               putExtra("carType",carType)
                               putExtra("driverRating",driverRating)
                               putExtra("carRating",carRating)
                               putExtra("point",point)
                               putExtra("tripLevel",tripLevel)
                               putExtra("active", false)
                           }

                           startService(intent)
                           // Storing false here makes checkServiceStatus skip its reconnect
                           // attempt and report false even while the service process is still
                           // listed as running.
                           getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE).edit().putBoolean("active", false).apply()
                           result.success("Service Stopped")
                       }

                       "setDriverIdToKotlin" -> {
                           val saveDriverId = call.argument<String>("saveDriverId")
                           Log.d("MainActivity", "setDriverIdToKotlin called with driverId: $saveDriverId")

                           // A null or empty id is rejected with INVALID_DRIVER_ID and nothing is
                           // stored. Any non-empty string overwrites the previous "driver_id".
                           if (saveDriverId.isNullOrEmpty()) {
                               Log.e("MainActivity", "setDriverIdToKotlin: Driver ID is null or empty")
                               result.error(
                                   "INVALID_DRIVER_ID",
                                   "Driver ID is null or empty",
                                   null
                               )
                           } else {
                               val sharedPref = getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE)
                               sharedPref.edit().putString("driver_id", saveDriverId).apply()

                               Log.d("LocationService", "Driver ID saved: $saveDriverId")
                               Log.d("MainActivity", "Driver Id saved: $saveDriverId")
                               result.success(null)
                           }
                       }

                       "checkServiceStatus" -> {
                           // The returned status is true only when all three checks pass. For
                           // example, if the service is running, the socket is disconnected and
                           // the stored flag is true, a reconnect is started but this call still
                           // returns false, because isSocketActive was computed before connect()
                           // was called.
                           val context = this
                           val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                           var isServiceRunning = false

                           // Check if the service is running
                           for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                               if (LocationService::class.java.name == service.service.className) {
                                   isServiceRunning = true
                                   break
                               }
                           }

                           // Check socket status
                           val currentSocket = LocationService.currentSocket
                           // A null socket counts as not connected, because null == true is false.
                           val isSocketActive = currentSocket?.connected() == true

                           // Retrieve the 'active' state from local storage (SharedPreferences)
                           val sharedPreferences = context.getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE)
                           // Defaults to false when the key has never been written, so a fresh
                           // install reports inactive.
                           val isActive = sharedPreferences.getBoolean("active", false)

                           // Log the status of service, socket, and active state from local storage
                           Log.d("MainActivity", "LocationService running: $isServiceRunning, Socket connected: $isSocketActive, Active from local storage: $isActive")

                           // Check if the socket is disconnected and try to reconnect if it is
                           if (isActive && !isSocketActive) {
                               Log.d("MainActivity", "Socket is disconnected, attempting to reconnect...")
                               // connected() is checked again just before connect(), so a socket
                               // that connected since the check above is not told to connect a
                               // second time.
                               LocationService.currentSocket?.let {
                                   if (!it.connected()) {  // Ensure the socket isn't already connected
                                       it.connect()
                                       Log.d("MainActivity", "Reconnecting to the socket...")
                                   }
                               } ?: run {
                                   Log.d("MainActivity", "Socket instance is null, cannot reconnect.")
                               }
                           }

                           // Return the status as a boolean
                           val status = isServiceRunning && isSocketActive && isActive
                           result.success(status)
                       }


                       "sendBearerToken" -> {
                           val context = this
                           val token = call.argument<String>("token")
                           val refreshToken = call.argument<String>("refresh_token")
                           // Each expiry string goes through parseIso8601Date only when present.
                           // The resulting value is stored with putLong, and an absent argument
                           // leaves the variable null.
                           val accessTokenExpiresInNumber =
                               call.argument<String>("accessTokenExpiresIn")
                               ?.let { parseIso8601Date(it) }
                           val refreshTokenExpiresInDate =
                               call.argument<String>("refreshTokenExpiresIn")
                                   ?.let { parseIso8601Date(it) }

                           // A null or empty access token is rejected before anything is written.
                           // return@apply exits only the activity.apply block, which ends handling
                           // of this call after the error reply.
                           if (token.isNullOrEmpty()) {
                               Log.e("MainActivity", "Invalid token: null or empty")
                               result.error("INVALID_TOKEN", "Token is null or empty", null)
                               return@apply
                           }

                           // Save data to SharedPreferences for "LocationServicePrefs"
                           context.getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE)
                               .edit()
                               .apply {
                                   // bearer_token is always overwritten. The refresh token and the
                                   // two expiry values are written only when non-null, so omitting
                                   // them keeps whatever earlier calls stored rather than clearing
                                   // it.
                                   putString("bearer_token", token)
                                   refreshToken?.let { putString("refresh_token", it) }
                                   accessTokenExpiresInNumber?.let {
                                       putLong(
                                           "access_token_expires_in",
                                           it
                                       )
                                   }
                                   refreshTokenExpiresInDate?.let {
                                       putLong(
                                           "refresh_token_expires_in",
                                           it
                                       )
                                   }
                               }
                               .apply() // Use commit() if you need to ensure immediate persistence

                           // The same summary is logged under two tags. Only the expiry values
                           // appear in it, never the tokens themselves.
                           Log.d(
                               "LocationService",
                               "Token data saved: accessTokenExpiresIn=$accessTokenExpiresInNumber, refreshTokenExpiresIn=$refreshTokenExpiresInDate"
                           )
                           Log.d(
                               "MainActivity",
                               "Token data saved: accessTokenExpiresIn=$accessTokenExpiresInNumber, refreshTokenExpiresIn=$refreshTokenExpiresInDate"
                           )

                           result.success(null)
                       }else->{
                       result.notImplemented()
                    }
                   }

               }
           }
           1->{
               activity.apply {
                   if (call.method == "acceptTrip") {
                       // A missing tripId makes the call fail with INVALID_TRIP_ID, and no request
                       // is sent and no overlay is started.
                       val tripId = call.argument<Int>("tripId")

                       if (tripId != null) {
                           Log.d("MainActivity", "Accepting trip with ID: $tripId")
                           // A new OkHttpClient is built for every acceptance call. The bearer
                           // token comes from the preferences written by sendBearerToken on
                           // channel 0; if it was never saved, getString returns null and is
                           // interpolated into the header text as is.
                           val client = OkHttpClient()
                           val bearerToken = getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE)
                               .getString("bearer_token", null)
                           Log.d("LocationService", "Bearer token retrieved: ${bearerToken != null}")

                           // Form body carrying the trip id
                           val bodyBuilder = MultipartBody.Builder()
                           // The trip id is sent as a single multipart form field named trip_id,
                           // converted to its decimal text, so tripId 42 becomes "42".
                           bodyBuilder.setType(MultipartBody.FORM)
                           bodyBuilder.addFormDataPart("trip_id", tripId.toString())
                           val body = bodyBuilder.build()

                           val requestBuilder = Request.Builder()
                           requestBuilder.url(BackendUrl.of("https://api.example/api/v3/driver/ride-share-accept-trip"))
                           requestBuilder.method("POST", body)
                           requestBuilder.header("Authorization", "Bearer $bearerToken")
                           val acceptCall = client.newCall(requestBuilder.build())
                           // enqueue runs the POST on OkHttp's own threads and returns at once.
                           // TripAcceptCallback receives the activity, the trip id and 0, and
                           // handles the response outside this method.
                           acceptCall.enqueue(TripAcceptCallback(this, tripId, 0))

                           // The overlay service starts only when the overlay permission that
                           // startLocationService asks for has been granted. It receives the trip
                           // id with action "accept".
                           if (Settings.canDrawOverlays(this)) {
                               val overlayIntent = Intent(this, OverlayService::class.java)
                               overlayIntent.putExtra("tripId", tripId)
                               overlayIntent.putExtra("action", "accept")
                               startForegroundService(overlayIntent)
                           }
                           // This success is sent right after the request is queued, so "Trip
                           // Accepted" means the request was dispatched, not that the server
                           // approved it.
                           result.success("Trip Accepted")
                       } else {
                           result.error(
                               "INVALID_TRIP_ID",
                               "Trip ID is null",
                               null
                           )
                       }
                   } else {
                   result.notImplemented()
               }
               }
           }

           else->{
               // Any channelId other than 0 or 1 lands here, and the flag is held in a static
               // field on MainActivity so every handler instance sees the same value.
               activity.apply {
                   if (call.method == "getInterCityTripNotificationStatus") {
                       // Returns the in-memory value only; the preferences are not re-read here.
                       result.success(MainActivity.interCityTripNotificationEnabled)
                   }
                   else if (call.method == "setInterCityTripNotificationStatus") {
                       // A missing status is treated as false. The value updates the static field
                       // and is also saved under "interCityTripNotificationStatus" in the
                       // activity's sharedPreferences, which are separate from
                       // "LocationServicePrefs".
                       val status = call.argument<Boolean>("status") ?: false
                       MainActivity.interCityTripNotificationEnabled = status
                       // apply() writes asynchronously, but the static field is already set, so a
                       // get call that follows at once returns the new value.
                       sharedPreferences.edit().putBoolean("interCityTripNotificationStatus", status).apply()

                       Log.d("MainActivity", "InterCityTripNotificationStatus saved: $status")
                       Log.d("MainActivity", "InterCityTripNotificationStatus updated: $status")

                       result.success(null)
                   } else {
                   result.notImplemented()
               }
               }
           }

       }

    }
}
