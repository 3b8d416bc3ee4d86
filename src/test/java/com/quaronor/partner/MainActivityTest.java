/*
 * Robolectric tests that play the Dart side of MainActivity's method channels (locationService,
 * interCityTrip, interCityOverlayStatus) and its statusUpdates event stream through the Harness
 * helpers. Each test then checks what the activity leaves behind: SharedPreferences values, the
 * service intents it starts, toasts, calls it makes to Dart and requests that a local backend
 * records. Tests that need the backend start it before launching the activity. Effects that happen
 * off the test thread, such as backend requests or status events, are polled with await rather
 * than asserted at once.
 */
package com.quaronor.partner;

import static com.quaronor.partner.Harness.await;
import static com.quaronor.partner.Harness.call;
import static com.quaronor.partner.Harness.launch;
import static com.quaronor.partner.Harness.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import io.flutter.plugin.common.MethodCall;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The file the tests read back for the driver id, tokens, expiries and the active flag; the
     * notification flag lives in a separate file, QuaronorPrefs.
     */
    private final SharedPreferences prefs = application.getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // The static flag outlives a single activity, so it is reset here to stop one test's value
        // from leaking into the next.
        Harness.reset();
        MainActivity.interCityTripNotificationEnabled = false;
    }

    @Test
    public void launchHandsBookingDetailsToDartAndLoadsFlag() {
        // Stored before the launch so that the test can show the activity loads the flag into the
        // static field while it starts up.
        application.getSharedPreferences("QuaronorPrefs", Context.MODE_PRIVATE).edit().putBoolean("interCityTripNotificationStatus", true).apply();
        Intent intent = new Intent(application, MainActivity.class).putExtra("booking_details", "{\"id\":7}");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Calls that Android makes to Dart during onCreate wait in the messenger's buffer until a
        // Dart handler exists for the channel, which is how they can still be collected after
        // setup.
        List<MethodCall> calls = Harness.handle("interCityTrip");
        assertEquals("navigateToBiddingScreen", calls.get(0).method);
        // The booking_details extra reaches Dart as the raw JSON string, not as a parsed map.
        assertEquals("{\"id\":7}", calls.get(0).arguments);
        assertTrue(MainActivity.interCityTripNotificationEnabled);

        launch();
        // A launch without a booking_details extra sends nothing to Dart.
        assertTrue(Harness.handle("interCityTrip").isEmpty());
    }

    @Test
    public void startAndStopLocationService() {
        launch();
        // No "active" argument is passed, yet both the service intent and the prefs end up with
        // active true, so starting always marks the service active.
        assertEquals("Service Started", call("locationService", "startLocationService",
                Map.of("driverID", 7, "username", "Rahim", "point", 12.5)).value);
        Intent start = shadowOf(application).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        assertEquals(7, start.getIntExtra("driverID", 0));
        assertEquals("Rahim", start.getStringExtra("username"));
        assertEquals(12.5, start.getDoubleExtra("point", 0), 0);
        assertTrue(start.getBooleanExtra("active", false));
        assertTrue(prefs.getBoolean("active", false));

        assertEquals("Service Stopped", call("locationService", "stopLocationService", Map.of("driverID", 7)).value);
        // Stopping is shown as one more start of the service, carrying active false, rather than
        // as a stop request.
        assertFalse(shadowOf(application).getNextStartedService().getBooleanExtra("active", true));
        assertFalse(prefs.getBoolean("active", true));
    }

    @Test
    public void setDriverIdStoresItAndRejectsEmpty() {
        launch();
        assertNull(call("locationService", "setDriverIdToKotlin", Map.of("saveDriverId", "42")).error);
        // The empty id is rejected, and the assertion after it shows that it leaves the earlier
        // "42" in place.
        assertEquals("INVALID_DRIVER_ID", call("locationService", "setDriverIdToKotlin", Map.of("saveDriverId", "")).error);
        assertEquals("42", prefs.getString("driver_id", null));
    }

    @Test
    public void sendBearerTokenStoresTokenAndExpiries() {
        launch();
        call("locationService", "sendBearerToken", Map.of("token", "t1", "refresh_token", "r1",
                "accessTokenExpiresIn", "2030-01-01T00:00:00Z", "refreshTokenExpiresIn", "2030-01-02T00:00:00Z"));
        assertEquals("t1", prefs.getString("bearer_token", null));
        assertEquals("r1", prefs.getString("refresh_token", null));
        // ISO-8601 instants are stored as epoch milliseconds: 2030-01-01T00:00:00Z is
        // 1893456000000, and the refresh expiry one day later adds 86,400,000 to give
        // 1893542400000.
        assertEquals(1893456000000L, prefs.getLong("access_token_expires_in", 0));
        assertEquals(1893542400000L, prefs.getLong("refresh_token_expires_in", 0));

        assertEquals("INVALID_TOKEN", call("locationService", "sendBearerToken", Map.of("token", "")).error);
        prefs.edit().clear().apply();
        // An expiry that cannot be parsed does not reject the call: the token is still stored, and
        // no expiry key is written.
        call("locationService", "sendBearerToken", Map.of("token", "t2", "accessTokenExpiresIn", "next week"));
        assertEquals("t2", prefs.getString("bearer_token", null));
        assertFalse(prefs.contains("access_token_expires_in"));
    }

    @Test
    public void checkServiceStatusNeedsServiceSocketAndActive() throws Exception {
        Harness.startBackend();
        launch();
        // With nothing stored and no service running, the status is false.
        assertEquals(false, call("locationService", "checkServiceStatus", null).value);
        call("locationService", "setDriverIdToKotlin", Map.of("saveDriverId", "201"));
        call("locationService", "sendBearerToken", Map.of("token", "t"));
        call("locationService", "startLocationService", Map.of("driverID", 201, "active", true));
        ServiceController<LocationService> service = Harness.runLocationService();
        await(Harness::connected);
        // A stored id, a token, an active start and a connected socket are still not enough while
        // ActivityManager lists no running LocationService.
        assertEquals(false, call("locationService", "checkServiceStatus", null).value);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(application, LocationService.class);
        // Lists LocationService among the running services in the shadow ActivityManager, which is
        // what the status check reads.
        shadowOf(application.getSystemService(ActivityManager.class)).setServices(List.of(running));
        assertEquals(true, call("locationService", "checkServiceStatus", null).value);
        // Clearing the stored active flag turns the status back to false even though the service
        // is still listed.
        prefs.edit().putBoolean("active", false).apply();
        assertEquals(false, call("locationService", "checkServiceStatus", null).value);
        // The service is destroyed so that it does not outlive the test.
        service.destroy();
    }

    @Test
    public void acceptTripReachesBackendAndReportsRefusal() throws Exception {
        Harness.startBackend();
        launch();
        // Subscribes before any trip is accepted, because the later test shows that errors sent
        // while nobody listens are dropped.
        List<Object> statusUpdates = Harness.listen("statusUpdates");
        // Overlay permission is granted so that accepting goes on to start the service intent
        // checked below.
        ShadowSettings.setCanDrawOverlays(true);
        call("locationService", "sendBearerToken", Map.of("token", "accept-token"));
        // The reply comes back at once, but the backend request is asynchronous, so the next line
        // waits for the backend to record it.
        assertEquals("Trip Accepted", call("interCityTrip", "acceptTrip", Map.of("tripId", 301)).value);
        await(() -> !recorded("acceptances", "tripId", 301).isEmpty());
        assertEquals("accept-token", recorded("acceptances", "tripId", 301).get(0).getString("token"));
        // Accepting also starts a service with action "accept"; the overlay test shows that such
        // an intent closes the trip overlay.
        assertEquals("accept", shadowOf(application).getNextStartedService().getStringExtra("action"));

        assertEquals("INVALID_TRIP_ID", call("interCityTrip", "acceptTrip", Map.of()).error);

        // Without a bearer token the call still answers, but the failure arrives as a status event
        // and the backend records nothing for trip 302.
        prefs.edit().remove("bearer_token").apply();
        call("interCityTrip", "acceptTrip", Map.of("tripId", 302));
        await(() -> !statusUpdates.isEmpty());
        assertEquals(Map.of("status", "error", "message", "Failed to accept trip 302"), statusUpdates.get(0));
        assertTrue(recorded("acceptances", "tripId", 302).isEmpty());
    }

    @Test
    public void interCityNotificationStatusIsStoredAndReloaded() {
        launch();
        call("interCityOverlayStatus", "setInterCityTripNotificationStatus", Map.of("status", true));
        // Resetting the static before relaunching proves that the true value read back comes from
        // storage and not from memory.
        MainActivity.interCityTripNotificationEnabled = false;
        launch();
        assertEquals(true, call("interCityOverlayStatus", "getInterCityTripNotificationStatus", null).value);

        // A call without a "status" argument stores false.
        call("interCityOverlayStatus", "setInterCityTripNotificationStatus", Map.of());
        assertEquals(false, call("interCityOverlayStatus", "getInterCityTripNotificationStatus", null).value);
    }

    @Test
    public void errorsReachOnlyAListeningSink() {
        MainActivity activity = launch();
        // Sent before any listener exists, so it is dropped.
        activity.sendErrorToFlutter("dropped");
        List<Object> statusUpdates = Harness.listen("statusUpdates");
        activity.sendErrorToFlutter("No network");
        // The full channel name carries the package prefix; after cancelling, further errors are
        // dropped too.
        Harness.messenger().cancel("com.quaronor.partner/statusUpdates");
        activity.sendErrorToFlutter("after cancel");
        assertEquals(List.of(Map.of("status", "error", "message", "No network")), statusUpdates);
    }

    @Test
    public void overlayPermissionResultShowsToast() {
        MainActivity activity = launch();
        ShadowSettings.setCanDrawOverlays(true);
        // Request code 1001 is the one handled; the result code and data are ignored, and the
        // toast depends only on whether overlays can be drawn when the result arrives.
        activity.onActivityResult(1001, 0, null);
        assertEquals("Overlay permission granted", ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(false);
        activity.onActivityResult(1001, 0, null);
        assertEquals("Overlay permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        launch();
        // An unknown method on each of the three channels is answered with notImplemented.
        assertTrue(call("locationService", "fly", null).notImplemented);
        assertTrue(call("interCityTrip", "fly", null).notImplemented);
        assertTrue(call("interCityOverlayStatus", "fly", null).notImplemented);
    }
}
