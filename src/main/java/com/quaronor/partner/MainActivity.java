/*
 * Hosts the Flutter UI. On engine setup it caches the engine for LocationService, registers three
 * method channels and a status event stream. A static instance lets LocationService push errors
 * through sendErrorToFlutter, which reaches Dart only while Dart listens on the status stream and
 * eventSink is set. Booking details from the launch intent and from later intents take the same
 * onNewIntent path to the inter-city trip channel.
 */
package com.quaronor.partner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.trip.MainChannelHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {
    /**
     * Set in onCreate and read by LocationService to report errors; null when no activity is
     * alive.
     */
    public static MainActivity instance;
    public SharedPreferences sharedPreferences;
    /**
     * Loaded from QuaronorPrefs in each onCreate, false when unset; static, so it outlives the
     * activity.
     */
    public static boolean interCityTripNotificationEnabled;
    /**
     * Non-null only between onListen and onCancel on the status stream.
     */
    public EventChannel.EventSink eventSink;
    public final String locationServiceChannel = "com.quaronor.partner/locationService";
    public final String userDensityChannel = "com.quaronor.partner/userDensity";
    public final String statusUpdatesChannel = "com.quaronor.partner/statusUpdates";
    public final String interCityTripChannel = "com.quaronor.partner/interCityTrip";
    public final String interCityOverlayChannel = "com.quaronor.partner/interCityOverlayStatus";
    /**
     * Matched against requestCode in onActivityResult.
     */
    public final int overlayRequestCode = 1001;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");
        // The launch intent takes the same path as later intents, so booking details in it are
        // forwarded too.
        onNewIntent(intent);
        // onNewIntent runs before sharedPreferences is set and must not use it.
        SharedPreferences sharedPreferences = getSharedPreferences("QuaronorPrefs", MODE_PRIVATE);
        this.sharedPreferences = sharedPreferences;
        if (sharedPreferences != null) {
            interCityTripNotificationEnabled = sharedPreferences.getBoolean("interCityTripNotificationStatus", false);
            Log.d("MainActivity", "Retrieved InterCityTripNotificationStatus: " + interCityTripNotificationEnabled);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service stops reporting to a destroyed activity; a newer one keeps the field.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // LocationService finds the engine in the cache under this id.
        FlutterEngineCache.getInstance().put("my_engine_id", flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // Each channel gets its own MainChannelHandler mode, 0 to 2, in the order of the channels.
        new MethodChannel(messenger, this.locationServiceChannel).setMethodCallHandler(new MainChannelHandler(this, 0));
        new MethodChannel(messenger, this.interCityTripChannel).setMethodCallHandler(new MainChannelHandler(this, 1));
        new MethodChannel(messenger, this.interCityOverlayChannel).setMethodCallHandler(new MainChannelHandler(this, 2));
        new EventChannel(messenger, this.statusUpdatesChannel).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Intents without this extra, including ordinary launches, only log and return.
        String bookingDetails = intent.getStringExtra("booking_details");
        if (bookingDetails == null) {
            Log.e("MainActivity", "No booking details received in the intent");
            return;
        }
        Log.d("MainActivity", "Received booking details: " + bookingDetails);
        FlutterEngine engine = getFlutterEngine();
        if (engine != null) {
            DartExecutor executor = engine.getDartExecutor();
            BinaryMessenger messenger = executor != null ? executor.getBinaryMessenger() : null;
            if (messenger != null) {
                MethodChannel channel = new MethodChannel(messenger, this.interCityTripChannel);
                // A null result callback means Dart's reply is ignored.
                channel.invokeMethod("navigateToBiddingScreen", bookingDetails, null);
                return;
            }
        }
        Log.e("MainActivity", "flutterEngine is null, cannot invoke MethodChannel");
    }

    public Long parseIso8601Date(String str) {
        // Same rule as LocationService.parseIso8601Date: empty or unparseable text yields null,
        // and a null string throws.
        if (str.length() == 0) return null;
        try {
            return Long.valueOf(Instant.parse(str).toEpochMilli());
        } catch (DateTimeParseException e) {
            Log.e("MainActivity", "Failed to parse ISO 8601 date: " + str + ", error: " + e.getMessage());
            return null;
        }
    }

    public final void sendErrorToFlutter(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Dart receives a map with status "error" and the message. The map is dropped when no
        // listener is attached.
        Map errorMap = MapsKt.mapOf(new Pair<>("status", "error"), new Pair<>("message", message));
        EventChannel.EventSink sink = this.eventSink;
        if (sink != null) {
            sink.success(errorMap);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Settings.canDrawOverlays reports the current permission, so resultCode is not consulted.
        if (requestCode == this.overlayRequestCode) {
            if (Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Overlay permission granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Overlay permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
