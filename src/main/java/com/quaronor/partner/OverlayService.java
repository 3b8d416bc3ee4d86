/*
 * A foreground service that shows a trip request window over other apps and removes it on timeout,
 * on a new request, or on Accept or Decline. onStartCommand always goes foreground first. It then
 * either closes the window for an accept action or shows a new one if the overlay permission is
 * granted. The window text and both buttons read the static trip fields; pickup and display time
 * come from the intent. Accept hands the trip as JSON to MainActivity, and Decline opens a fresh
 * socket whose connect handler sends the refusal. All window work and the timeout run on the main
 * thread.
 */
package com.quaronor.partner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.trip.ServiceEventHandler;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

/**
 * Shows a trip request over other apps, with Accept and Decline. The trip fields are set by
 * ServiceEventHandler before the service is started.
 */
public final class OverlayService extends Service {
    /**
     * These static fields are shared with ServiceEventHandler, and every overlay, accept and
     * decline reads whatever values were set last.
     */
    public static int tripId;
    public static String bookingId;
    public static String pickupLocation;
    public static String dropoffLocation;
    public static double driverFare;
    public static double riseFare;
    public static double totalKm;
    public static double pickUpCharge;
    public final String tag = "OverlayService";
    /**
     * Opened only by declineTrip, separate from LocationService's socket.
     */
    public Socket rejectSocket;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single fixed runnable instance, so removeCallbacks can cancel exactly the pending timeout.
     */
    private final Runnable removeRunnable = this::removeOverlay;
    /**
     * The window currently added to WindowManager, or null when none is shown.
     */
    private View overlayView;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once.
        NotificationChannel channel = new NotificationChannel("OverlayServiceChannel", "Trip Request Overlay", NotificationManager.IMPORTANCE_LOW);
        // Creating a channel whose id already exists only updates it, so repeating this on every
        // start makes no second channel.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, "OverlayServiceChannel")
                .setContentTitle("Trip request")
                .setSmallIcon(R.drawable.ic_notification)
                .build();
        startForeground(3, notification);

        // An accept action closes any shown window and stops the service; the foreground start
        // above has still run for this intent.
        if (intent != null && "accept".equals(intent.getStringExtra("action"))) {
            removeOverlay();
            stopSelf();
        } else if (intent != null && Settings.canDrawOverlays(this)) {
            // Without the overlay permission nothing is shown, yet the service stays in the
            // foreground. A missing display_duration reads as 0, which posts the removal with no
            // delay.
            showOverlay(intent.getStringExtra("pickup_location"), intent.getLongExtra("display_duration", 0L));
        }
        // If the process is killed, the system does not recreate the service to deliver a null
        // intent.
        return START_NOT_STICKY;
    }

    private void showOverlay(String pickup, long displayDuration) {
        // Clears any earlier window and its pending timeout first, so a new request replaces the
        // old one instead of stacking on it.
        removeOverlay();
        View view = LayoutInflater.from(this).inflate(R.layout.overlay_trip, null);
        ((TextView) view.findViewById(R.id.trip_details)).setText("Pickup: " + pickup
                + "\nDrop-off: " + dropoffLocation
                + "\nFare: " + driverFare
                + "\nDistance: " + totalKm + " km"
                + "\nPickup charge: " + pickUpCharge);
        view.findViewById(R.id.accept_button).setOnClickListener(v -> acceptTrip());
        view.findViewById(R.id.decline_button).setOnClickListener(v -> declineTrip());

        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission checked in onStartCommand.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, while the buttons still get
        // touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        getSystemService(WindowManager.class).addView(view, params);
        overlayView = view;
        // For example, 30000 ms keeps the request up for 30 s unless a button or a new request
        // removes it first.
        handler.postDelayed(removeRunnable, displayDuration);
    }

    private void removeOverlay() {
        // Cancels the timeout before removing, so no stray removal fires later; with nothing
        // shown, the call does nothing more.
        handler.removeCallbacks(removeRunnable);
        if (overlayView != null) {
            getSystemService(WindowManager.class).removeView(overlayView);
            overlayView = null;
        }
    }

    /** Opens the app with the trip, which MainActivity hands to Flutter's bidding screen. */
    private void acceptTrip() {
        // The keys follow the trip event's own field names, which the app reads back from
        // booking_details.
        JSONObject trip = new JSONObject();
        try {
            trip.put("id", tripId);
            trip.put("booking_id", bookingId);
            trip.put("pickup_location_bn", pickupLocation);
            trip.put("dropoff_location_bn", dropoffLocation);
            trip.put("driver_fare", driverFare);
            trip.put("total_km", totalKm);
            trip.put("pick_up_charge", pickUpCharge);
        } catch (JSONException e) {
            // JSONObject.put throws only for a NaN or infinite double, such as a NaN fare. That
            // ends up as an unchecked exception in the click handler on the main thread.
            throw new IllegalArgumentException(e);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // Starting an activity from a service context needs a new task, since the service has none
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("booking_details", trip.toString());
        startActivity(intent);
        removeOverlay();
    }

    /** Tells the backend on a socket of its own; ServiceEventHandler emits the decline on connect. */
    private void declineTrip() {
        // This is the preferences file that holds driver_id and bearer_token.
        SharedPreferences prefs = getSharedPreferences("LocationServicePrefs", MODE_PRIVATE);
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own connection instead of sharing a manager with another
        // socket to the same host.
        options.forceNew = true;
        options.secure = true;
        options.transports = new String[]{"websocket"};
        options.path = "/socket.io";
        options.query = "userId=" + prefs.getString("driver_id", null) + "&userType=driver&token=" + prefs.getString("bearer_token", null);
        try {
            // BackendUrl.of lets the backend.url property redirect this address.
            rejectSocket = IO.socket(BackendUrl.of("https://api.backend.example:3007"), options);
            // The trip id goes to the handler as text, so 41 becomes "41".
            rejectSocket.on("connect", new ServiceEventHandler(this, String.valueOf(tripId)));
            rejectSocket.connect();
        } catch (URISyntaxException e) {
            // With a bad URI no decline is sent, but the window is still removed below.
            Log.e(tag, "Reject socket error: " + e.getMessage());
        }
        removeOverlay();
    }
}
