/*
 * Robolectric tests of the trip overlay, from a backend push to the driver's choice. pushTrip
 * starts a driver's LocationService and waits for its socket to connect. It then has the backend
 * push a trip, takes the service intent that LocationService starts, and runs OverlayService on it
 * by hand, because Robolectric does not run started services itself. The tests inspect the overlay
 * windows and click the accept and decline buttons. They then check what reaches the backend or
 * MainActivity, and when the window closes.
 */
package com.quaronor.partner;

import static com.quaronor.partner.Harness.await;
import static com.quaronor.partner.Harness.overlayWindows;
import static com.quaronor.partner.Harness.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import io.flutter.plugin.common.MethodCall;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set only by pushTrip, which tearDown relies on, so every test has to call pushTrip.
     */
    private ServiceController<LocationService> locationService;

    @Before
    public void setUp() throws Exception {
        Harness.startApp();
        // The overlay is drawn only when overlay permission is granted, so every test starts with
        // it on.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        locationService.destroy();
    }

    /** A dispatcher's trip request for a connected driver; the host runs the overlay it starts. */
    private ServiceController<OverlayService> pushTrip(int driverId, int tripId) throws Exception {
        locationService = Harness.startDriver(driverId, Map.of("token", "overlay-token"));
        await(Harness::connected);
        // driverId must match the connected driver; "time" 3000 matches the three seconds after
        // which the test below finds the window closed.
        Harness.backend("/stand-in/trip", "{\"driverId\":" + driverId + ",\"time\":3000,\"tripDetails\":{\"id\":"
                + tripId + ",\"booking_id\":\"B" + tripId + "\",\"pickup_location_bn\":\"Gulshan\","
                + "\"dropoff_location_bn\":\"Banani\",\"driver_fare\":250.5,\"total_km\":5.2,\"pick_up_charge\":20}}");
        // The push arrives asynchronously, so the test waits until LocationService has started a
        // service before taking that intent.
        await(() -> shadowOf(application).peekNextStartedService() != null);
        Intent intent = shadowOf(application).getNextStartedService();
        // startId 1 here; the later test re-delivers the same intent as startId 2.
        return Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void showsTripAndDeclineTellsBackend() throws Exception {
        pushTrip(501, 41);
        View window = overlayWindows().get(0);
        String details = ((TextView) window.findViewById(R.id.trip_details)).getText().toString();
        // The integer pick_up_charge 20 is shown as "20.0", while 250.5 and 5.2 keep their own
        // form and the distance gets a " km" suffix.
        assertEquals("Pickup: Gulshan\nDrop-off: Banani\nFare: 250.5\nDistance: 5.2 km\nPickup charge: 20.0", details);
        window.findViewById(R.id.decline_button).performClick();
        assertTrue(overlayWindows().isEmpty());
        await(() -> !recorded("declines", "tripId", 41).isEmpty());
        // The decline sent to the backend carries the driver id as the string "501".
        assertEquals("501", recorded("declines", "tripId", 41).get(0).getString("userId"));
    }

    @Test
    public void acceptOpensAppWithBookingDetails() throws Exception {
        pushTrip(502, 42);
        // Clears activities started earlier, so the next one taken is the activity opened by the
        // accept click.
        shadowOf(application).clearNextStartedActivities();
        overlayWindows().get(0).findViewById(R.id.accept_button).performClick();
        assertTrue(overlayWindows().isEmpty());
        Intent open = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Feeding the accept intent back into MainActivity shows that the trip JSON from the push
        // arrives in Dart's navigateToBiddingScreen call.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        List<MethodCall> calls = Harness.handle("interCityTrip");
        assertEquals("navigateToBiddingScreen", calls.get(0).method);
        JSONObject trip = new JSONObject((String) calls.get(0).arguments);
        assertEquals(42, trip.getInt("id"));
        assertEquals("B42", trip.getString("booking_id"));
    }

    @Test
    public void closesOnAcceptActionAndAfterDisplayDuration() throws Exception {
        ServiceController<OverlayService> overlay = pushTrip(503, 43);
        // Three seconds of main-looper time, matching the pushed "time" of 3000, are enough for
        // the window to close by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(overlayWindows().isEmpty());

        // Delivering the start intent again after the timeout shows the window again.
        overlay.startCommand(0, 2);
        assertEquals(1, overlayWindows().size());
        // An intent with action "accept" closes the window without any button click.
        overlay.withIntent(new Intent(application, OverlayService.class).putExtra("action", "accept")).startCommand(0, 3);
        assertTrue(overlayWindows().isEmpty());
    }
}
