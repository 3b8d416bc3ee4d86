/*
 * Static helpers that the Robolectric tests and the session example share to drive the app from
 * outside. A Node backend process starts once per JVM, and its address is published through the
 * backend.url property that BackendUrl.of reads. The backend's control endpoints then inject
 * trips, densities and disconnects and report what they recorded. Method calls and event listening
 * go through the messenger of the engine cached under my_engine_id, so startApp must run before
 * any call. await drives the paused main looper while socket and HTTP threads do their work.
 */
package com.quaronor.partner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays, for the tests and the example, the Dart side (through the Flutter stand-in's messenger),
 * the host (starting the services Robolectric records) and the rider and dispatcher (through the
 * backend stand-in's control side).
 */
final class Harness {
    /**
     * One OkHttp client for all control requests to the backend.
     */
    private static final OkHttpClient http = new OkHttpClient();
    /**
     * Null until startBackend has read the server's port; it then stays set for the JVM's
     * lifetime.
     */
    private static String backendUrl;

    /** What Dart got back from a method call. */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String error;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept; the message and details are dropped.
            error = errorCode;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        @Override
        public String toString() {
            // notImplemented wins, then an error; otherwise the value prints, which is null when
            // nothing answered.
            return notImplemented ? "not implemented" : error != null ? "error " + error : String.valueOf(value);
        }
    }

    /** Starts the backend stand-in once, on a free port, and points the app at it. */
    static void startBackend() throws Exception {
        if (backendUrl == null) {
            ProcessBuilder builder = new ProcessBuilder("node", "stubs/backend/server.js").redirectErrorStream(true);
            // Port 0 lets the server take any free port, which it then reports on its output.
            builder.environment().put("PORT", "0");
            Process node = builder.start();
            // Kills the node process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
            BufferedReader output = new BufferedReader(new InputStreamReader(node.getInputStream()));
            String line = output.readLine();
            // Skips other startup lines. The port follows the 13-character prefix, so a line
            // ending in 41234 gives port 41234.
            while (!line.startsWith("listening on ")) {
                line = output.readLine();
            }
            backendUrl = "http://127.0.0.1:" + line.substring(13);
            // Keeps reading the remaining output so the server never blocks on a full pipe; as a
            // daemon thread it does not keep the JVM alive.
            Thread drain = new Thread(() -> output.lines().forEach(text -> { }));
            drain.setDaemon(true);
            drain.start();
        }
        // Set on every call, even when the server was already running, so the app's URLs resolve
        // to it.
        System.setProperty("backend.url", backendUrl);
    }

    static JSONObject backend(String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(backendUrl + path);
        if (json != null) {
            // With a body it POSTs JSON; without one it GETs. Either way the answer must be a JSON
            // object.
            request.post(RequestBody.create(MediaType.parse("application/json"), json));
        }
        return new JSONObject(http.newCall(request.build()).execute().body().string());
    }

    static JSONObject state() throws Exception {
        return backend("/stand-in/state", null);
    }

    /** The items of one of the stand-in's recorded lists whose key has the value. */
    static List<JSONObject> recorded(String list, String key, Object value) throws Exception {
        // Each call fetches the backend's whole state afresh, so polling through await sees new
        // records.
        JSONArray items = state().getJSONArray(list);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Compares as text, so a value of 101 matches a stored 101 or "101"; a stored number
            // is rendered, for example 23.78.
            if (String.valueOf(value).equals(items.getJSONObject(i).optString(key))) {
                found.add(items.getJSONObject(i));
            }
        }
        return found;
    }

    /** Clears what one run leaves in static fields. */
    static void reset() {
        MainActivity.instance = null;
        LocationService.currentSocket = null;
        // Without the cached engine, messenger() fails until launch caches one again.
        FlutterEngineCache.getInstance().clear();
    }

    static BinaryMessenger messenger() {
        // Throws if no engine is cached under this id, as before launch.
        return FlutterEngineCache.getInstance().get("my_engine_id").getDartExecutor().getBinaryMessenger();
    }

    static Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger().send("com.quaronor.partner/" + channel, method, arguments, reply);
        return reply;
    }

    /** Dart's handler for Android's calls on a channel: records them. */
    static List<MethodCall> handle(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        // Calls are recorded and never answered, so Android's result callbacks stay pending.
        messenger().setDartHandler("com.quaronor.partner/" + channel, (call, result) -> calls.add(call));
        return calls;
    }

    /** Dart's listener on an event channel: records the events. */
    static List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        messenger().listen("com.quaronor.partner/" + channel, events::add);
        return events;
    }

    /** Clears the last run, starts the backend stand-in and launches the app with location permission. */
    static void startApp() throws Exception {
        // Resets first, so nothing from an earlier run reaches the new activity, and sets the
        // backend property before any app code runs.
        reset();
        startBackend();
        // Granted before launch, so the activity's permission checks already see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
    }

    /** The host's GPS provider reports a fix, and the main thread takes it. */
    static void fix(double lat, double lng, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setBearing(bearing);
        // Stamped with the simulated clock's current elapsed time.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling runs the location callbacks that the fix queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows shown, not the activity's. */
    static List<View> overlayWindows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        return windowManager.getViews().stream().filter(view -> view.findViewById(R.id.trip_details) != null).toList();
    }

    static MainActivity launch() {
        // setup() drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Dart's login and start calls for a driver (token valid unless expiries say otherwise), then
     * the host runs the service.
     */
    static ServiceController<LocationService> startDriver(int driverId, Map<String, Object> tokens) {
        // The driver id goes in as text here but as a number in startLocationService.
        call("locationService", "setDriverIdToKotlin", Map.of("saveDriverId", String.valueOf(driverId)));
        call("locationService", "sendBearerToken", tokens);
        call("locationService", "startLocationService", Map.of("driverID", driverId, "username", "Rahim",
                "phoneNumber", "01700000000", "carType", "Sedan", "driverRating", 4.8, "active", true));
        // Hands the start made by startLocationService to a freshly created service.
        return runLocationService();
    }

    static boolean connected() {
        // A missing socket and one still connecting both count as not connected.
        return LocationService.currentSocket != null && LocationService.currentSocket.connected();
    }

    /** The host runs the service that was last started, as the system would. */
    static ServiceController<LocationService> runLocationService() {
        Application application = RuntimeEnvironment.getApplication();
        // Pops the oldest recorded start intent, or null if none is left.
        Intent intent = shadowOf(application).getNextStartedService();
        // startId 1, as for a first start; later deliveries to the same instance use 2.
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main thread's due work until the condition holds, for up to 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 200 rounds with at least 50 ms of sleep give the 10 s bound. Each round idles the main
        // looper, so work posted from socket and OkHttp threads runs.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
