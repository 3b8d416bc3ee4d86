/*
 * Runs as a foreground service that reports the driver's position to a Socket.IO backend and
 * relays trip data to the Flutter side. onCreate sets up the fused location client, notification
 * channels and the persistent notification, then schedules a GPS check and a delayed task.
 * onStartCommand copies driver details from the start intent and, when active, connects and
 * requests location updates. Connecting goes through checkTokenAndConnect, which refreshes an
 * expired access token over HTTP before initSocket opens the socket. Each location fix passes
 * sendLocationUpdate's gates before its payload goes to sendRunnable, and tokens and the driver id
 * are shared through the LocationServicePrefs preferences.
 */
package com.quaronor.partner;

import callback.RefreshTokenCallback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import app.trip.LocationServiceWatchdog;
import app.trip.SocketErrorListener;
import app.trip.TokenRefreshListener;
import app.trip.TripLocationCallback;
import app.trip.UserDensityHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import sender.LocationSender;

public final class LocationService extends Service {
    /**
     * Static copy of the open socket, readable without a service instance. initSocket sets it
     * together with the instance field, and stopLocationUpdates clears it.
     */
    public static Socket currentSocket;
    /**
     * Epoch millis that sendLocationUpdate compares against; any call within 5000 ms of this value
     * is dropped.
     */
    public long lastUpdateTime;
    public float lastHeading;
    public FlutterEngine flutterEngine;
    public FusedLocationProviderClient fusedLocationClient;
    public TripLocationCallback locationCallback;
    public final String tripChannelName = "com.quaronor.partner/trip";
    public boolean gpsEnabled = true;
    /**
     * All three handlers post to the main looper, so their runnables never overlap each other or
     * the location callback. stopLocationUpdates clears all three.
     */
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    public final Handler callbackHandler = new Handler(Looper.getMainLooper());
    public final Handler locationHandler = new Handler(Looper.getMainLooper());
    public final OkHttpClient httpClient = new OkHttpClient();
    public Socket socket;
    public long lastRetryTime;
    public long gpsOffSince;
    public Location lastLocation;
    /**
     * While true, onStartCommand does not request location updates, even if active is set.
     */
    public boolean stopped;
    public String username;
    /**
     * Taken from the start intent, with 0 when the extra is missing, and checked by
     * sendLocationUpdate. checkTokenAndConnect instead uses the driver_id string in preferences
     * that getDriverId returns.
     */
    public Integer driverId;
    public String phoneNumber;
    public String personalPic;
    public String presentDivision;
    public String presentDistrict;
    public String presentThana;
    public Integer drivingExperience;
    public String carType;
    public Double driverRating;
    public Double carRating;
    public Double point;
    public Integer tripLevel;
    public boolean active;
    /**
     * Holds the intent's port as text, or "" when that extra is missing or 0. initSocket treats ""
     * and null as the default port.
     */
    public String socketPort;
    public Integer lastTripId;

    /**
     * Posted 5000 ms after checkTokenAndConnect finds no usable driver id.
     */
    public final LocationServiceWatchdog retryRunnable = new LocationServiceWatchdog(this, 2);
    public final LocationServiceWatchdog reconnectRunnable = new LocationServiceWatchdog(this, 1);
    /**
     * Posted once from onCreate.
     */
    public final LocationServiceWatchdog gpsCheckRunnable = new LocationServiceWatchdog(this, 0);
    /**
     * A single instance that is reused: sendLocationUpdate replaces its payload and reposts it.
     */
    public final LocationSender sendRunnable = new LocationSender(this);

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // requestLocationUpdates and stopLocationUpdates throw when this is null. They rely on
        // onCreate, which Android runs before onStartCommand and onDestroy.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The engine is cached by MainActivity.configureFlutterEngine. After a boot start with no
        // activity it may be absent; the userDensity channel is then never set up and
        // handleTripData does nothing.
        flutterEngine = FlutterEngineCache.getInstance().get("my_engine_id");
        if (flutterEngine != null) {
            EventChannel userDensityChannel = new EventChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.quaronor.partner/userDensity"
            );

            userDensityChannel.setStreamHandler(new UserDensityHandler(this, 0));
            
            Log.d("LocationService", "FlutterEngine retrieved successfully");
        } else {
            Log.e("LocationService", "FlutterEngine not found in cache!");
        }

        // Default importance, with sound and vibration off so the persistent notification stays
        // silent.
        NotificationChannel locationChannel = new NotificationChannel("LocationServiceChannel", "Location Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
        locationChannel.setSound(null, null);
        locationChannel.enableVibration(false);

        // Sound for the trip request channel, loaded from a raw resource of the app package.
        Uri customSoundUri = Uri.parse("android.resource://com.quaronor.partner/raw/trip_request_alert_sound");
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        // High importance, so notifications posted to this channel play the custom sound and
        // vibrate.
        NotificationChannel tripRequestChannel = new NotificationChannel(
                "CustomSoundChannel",
                "Custom Sound Notification Channel",
                NotificationManager.IMPORTANCE_HIGH);
        tripRequestChannel.setSound(customSoundUri, audioAttributes);
        tripRequestChannel.enableVibration(true);
        // Android reads the pattern as off and on durations: 0 ms wait, 500 ms vibrate, then a
        // 1000 ms pause.
        tripRequestChannel.setVibrationPattern(new long[] { 0, 500, 1000 });

        // Creating a channel whose id already exists does not change its sound or importance, so
        // later onCreate runs keep the first settings.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(locationChannel);
        }
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(tripRequestChannel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Android 12 and later require an explicit mutability flag on PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(this, "LocationServiceChannel")
                .setContentTitle("Location Service")
                .setContentText("Sending location updates in the background.")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .build();

        // BootReceiver starts the service with startForegroundService, so this must run soon after
        // start or the system ends the service. stopForeground(true) later removes this
        // notification.
        startForeground(1, notification);

        // The GPS check runs on the next main-loop turn; LocationServiceTask follows after 1500 ms.
        locationHandler.post(gpsCheckRunnable);
        retryHandler.postDelayed(new app.trip.LocationServiceTask(this, 1), 1500L);
    }

    /**
     * Each call replaces locationCallback, removing the updates of the one held before, so
     * stopLocationUpdates has only the current callback to remove.
     */
    public final void requestLocationUpdates() {
        if (this.locationCallback != null) {
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
        }
        this.locationCallback = new TripLocationCallback(this, 0);

        // Interval 500 ms, fastest 250 ms, high accuracy. Fixes arrive far more often than the 5 s
        // send throttle lets through.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(500L);
        locationRequest.setFastestInterval(250L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Log.d("LocationService", "Requesting location updates");
        FusedLocationProviderClient fusedLocationProviderClient = this.fusedLocationClient;
        if (fusedLocationProviderClient != null) {
            TripLocationCallback callback = this.locationCallback;
            if (callback != null) {
                // Fixes are delivered on the main looper, the same thread as the three handlers.
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper());
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("locationCallback");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("fusedLocationClient");
            throw null;
        }
    }

    /**
     * With a usable driver id in preferences, either refreshes an expired access token or opens
     * the socket at once; otherwise it schedules retryRunnable. On the refresh path the socket is
     * not opened in this call; what follows rests with refreshCallback and refreshListener, which
     * carry driverId.
     */
    public final void checkTokenAndConnect() {
        String driverId = getDriverId();
        // Null, "" and "0" all count as no driver. For example, a stored "0" leads to the 5000 ms
        // retry.
        if (driverId != null && driverId.length() != 0 && !Intrinsics.areEqual(driverId, "0")) {
            Long access_token_expires_in;
            Long refresh_token_expires_in;
            SharedPreferences sharedPreferences = getSharedPreferences("LocationServicePrefs", MODE_PRIVATE);
            // contains tells a missing key from a stored 0. A missing expiry means the token
            // counts as valid and initSocket runs; a stored 0 is always in the past, so it counts
            // as expired.
            if (sharedPreferences.contains("access_token_expires_in")) {
                access_token_expires_in = Long.valueOf(sharedPreferences.getLong("access_token_expires_in", 0));
            } else {
                access_token_expires_in = null;
            }
            Log.d("LocationService", "Access token expires in: " + access_token_expires_in);

            // Expiry values are epoch millis, compared with the wall clock. saveTokens stores
            // them, and parseIso8601Date produces that form from ISO text.
            if (access_token_expires_in != null && System.currentTimeMillis() > access_token_expires_in.longValue()) {
                Log.d("LocationService", "Access token expired, attempting to refresh");

                TokenRefreshListener refreshListener = new TokenRefreshListener(this, driverId);

                String refresh_token = getSharedPreferences("LocationServicePrefs", MODE_PRIVATE).getString("refresh_token", null);
                Log.d("LocationService", "Refresh token retrieved: " + (refresh_token != null ? "[present]" : "null"));

                // Returns without scheduling a retry or opening a socket, so recovery needs the
                // tokens to be saved again.
                if (refresh_token == null || refresh_token.length() == 0) {
                    Log.e("LocationService", "Refresh token is null or empty, cannot refresh token");
                    // instance is null when no activity is alive, for example after a boot start.
                    // The error is then only logged.
                    MainActivity mainActivity = MainActivity.instance;
                    if (mainActivity != null) {
                        mainActivity.sendErrorToFlutter("Refresh token is missing, please log in again");
                        return;
                    }
                    return;
                }

                if (sharedPreferences.contains("refresh_token_expires_in")) {
                    refresh_token_expires_in = Long.valueOf(sharedPreferences.getLong("refresh_token_expires_in", 0));
                } else {
                    refresh_token_expires_in = null;
                }
                Log.d("LocationService", "Refresh token expires in: " + refresh_token_expires_in);

                // As with the access token, a missing refresh expiry is taken as still valid.
                if (refresh_token_expires_in != null && System.currentTimeMillis() > refresh_token_expires_in.longValue()) {
                    Log.e("LocationService", "Refresh token expired, cannot refresh token");
                    MainActivity mainActivity = MainActivity.instance;
                    if (mainActivity != null) {
                        mainActivity.sendErrorToFlutter("Refresh token expired, please log in again");
                        return;
                    }
                    return;
                }

                MediaType mediaType = MediaType.parse("application/json");
                JSONObject requestBody = new JSONObject();
                try {
                    requestBody.put("refresh_token", refresh_token);
                } catch (JSONException e) {
                    // Wraps the checked exception so the method needs no throws clause.
                    throw new IllegalArgumentException(e);
                }
                RequestBody body = RequestBody.create(mediaType, requestBody.toString());

                Request.Builder builder = new Request.Builder();
                builder.url(BackendUrl.of("https://api.backend.example/api/v3/user/refresh-token"));
                builder.method("POST", body);
                Request request = builder.build();

                Call call = this.httpClient.newCall(request);
                RefreshTokenCallback refreshCallback = new RefreshTokenCallback(0, this, refreshListener);
                // The call runs asynchronously on OkHttp's threads, and this method returns before
                // any response.
                call.enqueue(refreshCallback);
                return;
            } else {
                Log.d("LocationService", "Access token is valid, initializing socket");
                initSocket(driverId);
                return;
            }
        }

        Log.d("LocationService", "Invalid driverId: " + driverId + ", starting retry process");
        retryHandler.postDelayed(retryRunnable, 5000L);
    }

    public final void initSocket(String driverId) {
        try {
            IO.Options options = new IO.Options();
            options.reconnection = true;
            // forceNew gives this socket its own manager, so it does not share a connection with a
            // socket made earlier.
            options.forceNew = true;
            // The client library retries every 5000 ms without limit after a drop.
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 5000L;
            options.secure = true;
            options.transports = new String[]{"websocket"};
            options.path = "/socket.io";

            String socketUrl = null;
            SharedPreferences sharedPreferences = getSharedPreferences("LocationServicePrefs", MODE_PRIVATE);
            String bearerToken = sharedPreferences.getString("bearer_token", null);

            // The bearer token is the one saveTokens last stored.
            options.query = "userId=" + driverId + "&userType=driver&token=" + bearerToken;

            // A non-empty socketPort chooses the port; for example "4000" gives host port 4000.
            // Null or "" falls back to 3007.
            String port = socketPort;
            if (port != null) {
                if (port.length() == 0) {
                    port = null;
                }
                if (port != null) {
                    socketUrl = "https://api.backend.example:" + port;
                }
            }
            if (socketUrl == null) {
                socketUrl = "https://api.backend.example:3007";
            }

            Socket socket = IO.socket(BackendUrl.of(socketUrl), options);
            // The static and instance fields both take the new socket. A socket held earlier is
            // disconnected first, so it neither reconnects nor delivers events.
            if (this.socket != null) {
                this.socket.disconnect();
            }
            currentSocket = socket;
            this.socket = socket;

            socket.on("connect", new app.trip.SocketEventListener(this, 0));
            socket.on("disconnect", new app.trip.SocketEventListener(this, 1));
            socket.on("connect_error", new SocketErrorListener());

            Socket connection = this.socket;
            if (connection != null) {
                connection.connect();
            }

            Log.d("LocationService", "Socket initialized with URL: " + socketUrl);
        } catch (URISyntaxException e) {
            Log.e("LocationService", "Socket connection error: " + e.getMessage());
        }
    }

    /**
     * Three gates run in order before any payload is built: the 5000 ms throttle, a non-zero
     * driverId, and a connected socket. For example, a call 3 s after lastUpdateTime returns at
     * once.
     */
    public final void sendLocationUpdate(double lat, double lng, float heading) throws JSONException {
        if (System.currentTimeMillis() - this.lastUpdateTime < 5000) {
            return;
        }

        Integer num = this.driverId;
        // 0 is what onStartCommand stores when the intent lacks driverID.
        if (num == null || num.intValue() == 0) {
            final MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                mainActivity.sendErrorToFlutter("Driver ID is invalid. Please check your network and try again.");
                return;
            }
            return;
        }

        Socket connection = this.socket;
        // Starts a reconnect and drops this fix. Only fixes that arrive after the socket connects
        // get through.
        if (connection == null || !connection.connected()) {
            checkTokenAndConnect();
            return;
        }

        // Null fields leave their keys out, because org.json removes a key put with null. A NaN or
        // infinite lat or lng makes put throw JSONException, which this method declares.
        JSONObject payload = new JSONObject();
        payload.put("type", "register");
        payload.put("sendBy", "Driver");
        payload.put("username", this.username);
        payload.put("driverID", this.driverId);
        payload.put("phoneNumber", this.phoneNumber);
        payload.put("personalPic", this.personalPic);
        payload.put("lat", lat);
        payload.put("long", lng);
        // Boxed, so the payload keeps the float's own digits.
        payload.put("heading", Float.valueOf(heading));
        payload.put("presentDivision", this.presentDivision);
        payload.put("presentDistrict", this.presentDistrict);
        payload.put("presentThana", this.presentThana);
        payload.put("drivingExperience", this.drivingExperience);
        payload.put("carType", this.carType);
        payload.put("driverRating", this.driverRating);
        payload.put("carRating", this.carRating);
        payload.put("point", this.point);
        payload.put("tripLevel", this.tripLevel);
        payload.put("active", this.active);
        payload.put("socketPort", this.socketPort);

        // Removing before posting keeps at most one send pending. A newer payload within 1000 ms
        // replaces the older one rather than queueing a second send.
        this.retryHandler.removeCallbacks(this.sendRunnable);
        this.sendRunnable.payload = payload;
        this.retryHandler.postDelayed(this.sendRunnable, 1000L);
    }

    /**
     * The trip data goes to Dart as a JSON string. invokeMethod must run on the platform (main)
     * thread, and nothing happens when no engine was cached.
     */
    public final void handleTripData(JSONObject data) {
        if (flutterEngine != null) {
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), tripChannelName).invokeMethod("handleTripData", data.toString());
        }
    }

    public final String getDriverId() {
        // Returns null when no driver id has been saved.
        String driverId = getSharedPreferences("LocationServicePrefs", MODE_PRIVATE).getString("driver_id", null);
        Log.d("LocationService", "Driver ID retrieved: " + driverId);
        return driverId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves every driver field at its previous value. The service returns
        // START_STICKY, so the system restarts it this way.
        if (intent != null) {
            this.username = intent.getStringExtra("username");
            this.driverId = Integer.valueOf(intent.getIntExtra("driverID", 0));
            this.phoneNumber = intent.getStringExtra("phoneNumber");
            this.personalPic = intent.getStringExtra("personalPic");
            this.presentDivision = intent.getStringExtra("presentDivision");
            this.presentDistrict = intent.getStringExtra("presentDistrict");
            this.presentThana = intent.getStringExtra("presentThana");
            this.drivingExperience = Integer.valueOf(intent.getIntExtra("drivingExperience", 0));
            this.carType = intent.getStringExtra("carType");
            this.driverRating = Double.valueOf(intent.getDoubleExtra("driverRating", 0.0));
            this.carRating = Double.valueOf(intent.getDoubleExtra("carRating", 0.0));
            this.point = Double.valueOf(intent.getDoubleExtra("point", 0.0));
            this.tripLevel = Integer.valueOf(intent.getIntExtra("tripLevel", 0));
            this.active = intent.getBooleanExtra("active", false);

            // An int extra of 0, including a missing one, means no port and ends as "".
            Integer portNumber = Integer.valueOf(intent.getIntExtra("socketPort", 0));
            if (portNumber.intValue() == 0) {
                portNumber = null;
            }

            this.socketPort = portNumber != null ? portNumber.toString() : "";

            Log.d("LocationService", "Received intent with active: " + this.active + ", driverID: " + this.driverId);
        }
        if (this.active && getSharedPreferences("LocationServicePrefs", MODE_PRIVATE).getBoolean("active", true)) {
            Socket connection = this.socket;
            if (connection == null || !connection.connected()) {
                Log.d("LocationService", "Attempting to reconnect socket due to active status...");
                checkTokenAndConnect();
            }
        }
        if (this.active && !this.stopped) {
            // Repeated start commands do not stack callbacks, because requestLocationUpdates
            // removes the earlier one.
            requestLocationUpdates();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates, socket, pending runnables and the foreground notification are all released
        // here.
        stopLocationUpdates();
    }

    public final void stopLocationUpdates() {
        Log.d("LocationService", "Stopping location updates");
        // Skips removal when updates were never requested.
        if (this.locationCallback != null) {
            FusedLocationProviderClient fusedLocationProviderClient = this.fusedLocationClient;
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(this.locationCallback);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("fusedLocationClient");
                throw null;
            }
        }
        Socket connection = this.socket;
        if (connection != null) {
            connection.disconnect();
        }
        currentSocket = null;
        // A null token removes every pending runnable and message, including a queued send and any
        // scheduled retry.
        this.retryHandler.removeCallbacksAndMessages(null);
        this.callbackHandler.removeCallbacksAndMessages(null);
        this.locationHandler.removeCallbacksAndMessages(null);
        // true also removes the persistent notification; the service itself is not stopped by this
        // call.
        stopForeground(true);
    }

    public static final Long parseIso8601Date(LocationService locationService, String dateString) {
        // Dereferences locationService, so a null argument throws at once.
        locationService.getClass();
        // Empty text yields null, and so does any text Instant.parse rejects. Otherwise the result
        // is epoch millis, the form checkTokenAndConnect compares with the clock.
        if (dateString.length() == 0) {
            Log.w("LocationService", "Date string is null or empty");
            return null;
        }
        try {
            return Long.valueOf(Instant.parse(dateString).toEpochMilli());
        } catch (DateTimeParseException e) {
            Log.e("LocationService", "Failed to parse ISO 8601 date: " + dateString + ", error: " + e.getMessage());
            return null;
        }
    }

    public static final void saveTokens(LocationService locationService, String token, String refreshToken, Long accessTokenExpiresIn, Long refreshTokenExpiresIn) {
        SharedPreferences.Editor editor = locationService.getSharedPreferences("LocationServicePrefs", MODE_PRIVATE).edit();
        // Always written: a null token removes the key, as SharedPreferences treats a null string.
        // The other values are written only when non-null, so stored ones survive a null.
        editor.putString("bearer_token", token);
        if (refreshToken != null) {
            editor.putString("refresh_token", refreshToken);
        }
        if (accessTokenExpiresIn != null) {
            editor.putLong("access_token_expires_in", accessTokenExpiresIn.longValue());
        }
        if (refreshTokenExpiresIn != null) {
            editor.putLong("refresh_token_expires_in", refreshTokenExpiresIn.longValue());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate read sees the new tokens.
        editor.apply();
        Log.d("LocationService", "Token data saved: accessTokenExpiresIn=" + accessTokenExpiresIn + ", refreshTokenExpiresIn=" + refreshTokenExpiresIn);
    }
}
