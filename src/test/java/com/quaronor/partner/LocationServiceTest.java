/*
 * Robolectric tests of LocationService against the real socket and HTTP traffic of a local Node
 * backend. Each test launches the app through Harness and drives it with Dart-side method calls
 * and simulated GPS fixes. It then checks what the backend recorded, plus preferences,
 * notifications and started services. Statics are reset in setUp through startApp, and tearDown
 * destroys any service a test left running. Waits poll through Harness.await, while fixed
 * main-looper idles advance the service's delayed watchdogs and timeouts.
 */
package com.quaronor.partner;

import static com.quaronor.partner.Harness.await;
import static com.quaronor.partner.Harness.backend;
import static com.quaronor.partner.Harness.call;
import static com.quaronor.partner.Harness.connected;
import static com.quaronor.partner.Harness.fix;
import static com.quaronor.partner.Harness.recorded;
import static com.quaronor.partner.Harness.startDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import io.flutter.plugin.common.MethodCall;
import io.socket.client.Socket;
import io.socket.thread.EventThread;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * Has no expiry entries, which startDriver's login treats as a still valid token.
     */
    private static final Map<String, Object> VALID_TOKEN = Map.of("token", "token-ok");
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The preferences file where the service keeps tokens, expiries and the active flag.
     */
    private final SharedPreferences prefs = application.getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE);
    private ServiceController<LocationService> controller;

    @Before
    public void setUp() throws Exception {
        Harness.startApp();
    }

    @After
    public void tearDown() {
        // Null when a test destroyed the service itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    private LocationService connect(int driverId) throws Exception {
        controller = startDriver(driverId, VALID_TOKEN);
        await(Harness::connected);
        return controller.get();
    }

    private void inBackground() {
        // An empty running-process list makes the app look not in front, which the trip and
        // GPS-off notifications depend on.
        shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(List.of());
    }

    @Test
    public void connectsWithStoredDriverAndToken() throws Exception {
        connect(101);
        // The backend records each socket's connection query, so its token shows which stored
        // token the socket used.
        JSONObject connection = recorded("connections", "userId", 101).get(0);
        assertEquals("token-ok", connection.getString("token"));
    }

    @Test
    public void refreshesExpiredTokenThenConnects() throws Exception {
        // The access expiry is past and the refresh expiry is in the future, so the service must
        // refresh before it opens the socket.
        controller = startDriver(102, Map.of("token", "old", "refresh_token", "refresh-102",
                "accessTokenExpiresIn", "2020-01-01T00:00:00Z", "refreshTokenExpiresIn", "2099-01-01T00:00:00Z"));
        await(Harness::connected);
        JSONObject refresh = recorded("refreshes", "old_refresh_token", "refresh-102").get(0);
        assertEquals(refresh.getString("token"), prefs.getString("bearer_token", null));
        assertEquals(refresh.getString("refresh_token"), prefs.getString("refresh_token", null));
        // The saved access expiry comes from the refresh answer and must lie in the future.
        assertTrue(prefs.getLong("access_token_expires_in", 0) > System.currentTimeMillis());
        // Exactly one connection with the new token shows the socket waited for the refresh
        // instead of connecting with the old token first.
        assertEquals(1, recorded("connections", "token", refresh.getString("token")).size());
    }

    @Test
    public void missingOrExpiredRefreshTokenIsReportedAndConnectsNothing() throws Exception {
        List<Object> errors = Harness.listen("statusUpdates");
        // With no refresh token at all, the error is read without waiting, so it must be reported
        // during the start calls.
        controller = startDriver(103, Map.of("token", "old", "accessTokenExpiresIn", "2020-01-01T00:00:00Z"));
        assertEquals(Map.of("status", "error", "message", "Refresh token is missing, please log in again"), errors.get(0));

        // This time the refresh token's expiry is past, and checkTokenAndConnect is called
        // directly to run the check again.
        call("locationService", "sendBearerToken", Map.of("token", "old", "refresh_token", "refresh-103",
                "accessTokenExpiresIn", "2020-01-01T00:00:00Z", "refreshTokenExpiresIn", "2021-01-01T00:00:00Z"));
        controller.get().checkTokenAndConnect();
        assertEquals(Map.of("status", "error", "message", "Refresh token expired, please log in again"), errors.get(1));
        // Neither case opens a socket or sends a refresh request.
        assertNull(LocationService.currentSocket);
        assertTrue(recorded("refreshes", "old_refresh_token", "refresh-103").isEmpty());
    }

    @Test
    public void sendsGpsFixesOncePerWindow() throws Exception {
        LocationService service = connect(104);
        fix(23.78, 90.41, 45f);
        // Runs main-looper work due within one simulated second before polling the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> !recorded("locations", "driverID", 104).isEmpty());
        JSONObject update = recorded("locations", "driverID", 104).get(0);
        assertEquals(23.78, update.getDouble("lat"), 0);
        assertEquals(90.41, update.getDouble("long"), 0);
        assertEquals(45.0, update.getDouble("heading"), 0);
        assertEquals("Rahim", update.getString("username"));
        assertEquals("Sedan", update.getString("carType"));
        assertTrue(update.getBoolean("active"));

        fix(23.79, 90.42, 50f);
        // The second fix comes inside the 5 s window the first send opened, and no sendRunnable is
        // left queued on retryHandler.
        assertFalse(service.retryHandler.hasCallbacks(service.sendRunnable));
    }

    @Test
    public void invalidDriverIdIsReportedInsteadOfSent() throws Exception {
        List<Object> errors = Harness.listen("statusUpdates");
        // Driver id 0 is stored and started like any other; the error is checked once a fix has
        // been handled.
        controller = startDriver(0, VALID_TOKEN);
        fix(23.78, 90.41, 45f);
        assertEquals("Driver ID is invalid. Please check your network and try again.",
                ((Map<?, ?>) errors.get(0)).get("message"));
    }

    @Test
    public void tripRequestReachesDartOnceAndNotifiesInBackground() throws Exception {
        connect(105);
        // Trip notifications are expected, so the app must look backgrounded.
        inBackground();
        List<MethodCall> trips = Harness.handle("trip");
        String trip = "{\"driverId\":105,\"time\":3000,\"tripDetails\":{\"id\":42,\"pickup_location_bn\":\"Gulshan\","
                + "\"dropoff_location_bn\":\"Banani\",\"driver_fare\":250.5,\"total_km\":5.2}}";
        backend("/stand-in/trip", trip);
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        // The socket thread starts the overlay, then posts the notification.
        await(() -> !trips.isEmpty() && shadowOf(notifications).getNotification(42) != null);
        assertEquals("handleTripData", trips.get(0).method);
        assertEquals(42, new JSONObject((String) trips.get(0).arguments).getJSONObject("tripDetails").getInt("id"));
        // The first recorded start is the overlay for this trip, carrying pickup and display time
        // as extras.
        Intent overlay = shadowOf(application).getNextStartedService();
        assertEquals(OverlayService.class.getName(), overlay.getComponent().getClassName());
        assertEquals("Gulshan", overlay.getStringExtra("pickup_location"));
        assertEquals(3000L, overlay.getLongExtra("display_duration", 0));
        assertEquals("CustomSoundChannel", shadowOf(notifications).getNotification(42).getChannelId());
        // After the 3 s display time the notification is gone too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(notifications).getNotification(42));

        // The same trip is sent again; it starts the overlay once more, but Dart's handler still
        // sees only one call.
        backend("/stand-in/trip", trip);
        // The first overlay start was popped by the check above, so this waits for the second one.
        await(() -> shadowOf(application).getNextStartedService() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, trips.size());
    }

    @Test
    public void gpsOffSendsFinalUpdateAndNotifies() throws Exception {
        LocationService service = connect(106);
        inBackground();
        fix(23.78, 90.41, 45f);
        ShadowLocationManager gps = shadowOf(application.getSystemService(LocationManager.class));
        // With GPS off, 5 simulated seconds later the service has stored active false, shown
        // notification 2 and sent an update with active false.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(prefs.getBoolean("active", true));
        assertNotNull(shadowOf(application.getSystemService(NotificationManager.class)).getNotification(2));
        await(() -> recorded("locations", "driverID", 106).stream().anyMatch(u -> !u.optBoolean("active")));
        // gpsOffSince holds a positive value while GPS is off.
        assertTrue(service.gpsOffSince > 0);

        // Turning GPS back on restores active true within another 5 s.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(prefs.getBoolean("active", false));
    }

    @Test
    public void reconnectsAfterServerDisconnect() throws Exception {
        connect(107);
        // The start's own socket watchdog has run and found the socket connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        backend("/stand-in/disconnect", "{\"driverId\":107}");
        // Waits for the server's disconnect to reach the client.
        await(() -> !connected());
        // Five simulated seconds let run the reconnect that the disconnect handler delays by 5000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(Harness::connected);
        // Two connections are recorded for the driver: the first one and the reconnect.
        assertEquals(2, recorded("connections", "userId", 107).size());
    }

    @Test
    public void waitsForDriverIdThenConnects() throws Exception {
        call("locationService", "sendBearerToken", VALID_TOKEN);
        // No driver id is set yet, only the token and the start call.
        call("locationService", "startLocationService", Map.of("driverID", 108, "active", true));
        controller = Harness.runLocationService();
        // Five simulated seconds pass without a socket, since there is no driver id to connect
        // with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(LocationService.currentSocket);

        call("locationService", "setDriverIdToKotlin", Map.of("saveDriverId", "108"));
        // Once the id is set, another 5 s let the waiting watchdog find it and connect once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(Harness::connected);
        assertEquals(1, recorded("connections", "userId", 108).size());
    }

    @Test
    public void userDensityReachesDartListener() throws Exception {
        connect(109);
        // Listening only after connect, since the density handler needs the socket to exist when
        // Dart starts listening.
        List<Object> densities = Harness.listen("userDensity");
        backend("/stand-in/density", "{\"driverId\":109,\"riders\":12}");
        await(() -> !densities.isEmpty());
        // The event reaches Dart as JSON text and is parsed back here.
        assertEquals(12, new JSONObject((String) densities.get(0)).getInt("riders"));
    }

    @Test
    public void destroyStopsUpdatesSocketAndForeground() throws Exception {
        LocationService service = connect(110);
        controller.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        controller = null;
        assertNull(LocationService.currentSocket);
        // Destroying removes the service's location listener and takes it out of the foreground.
        assertTrue(shadowOf(application.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The disconnect finishes on the socket's own thread, so it is polled for.
        await(() -> !service.socket.connected());
    }

    @Test
    public void repeatedStartWhileConnectingKeepsOneSocketAndOneLocationRequest() throws Exception {
        // The socket's event thread waits, so the first socket is still connecting at the second start.
        CountDownLatch connecting = new CountDownLatch(1);
        // EventThread.exec queues the block on socket.io's single event thread, so all later
        // socket work waits for the latch.
        EventThread.exec(() -> {
            try {
                connecting.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        controller = startDriver(111, VALID_TOKEN);
        Socket first = controller.get().socket;
        // A second start of the same instance while the first socket is still connecting.
        controller.startCommand(0, 2);
        // Releases the event thread, and the queued socket work then runs in order.
        connecting.countDown();
        await(Harness::connected);
        // Half a second lets the released event thread finish its queued work before the first
        // socket is checked.
        Thread.sleep(500);
        assertFalse(first.connected());
        // One location listener remains, so the second start added no extra request.
        assertEquals(1, shadowOf(application.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
    }

    @Test
    public void bootCompletedStartsTheServiceInForeground() {
        // Boot completed starts LocationService, while any other action, such as a time change,
        // starts nothing.
        new BootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LocationService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        new BootReceiver().onReceive(application, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(application).getNextStartedService());
    }
}
