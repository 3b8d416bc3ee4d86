/*
 * A scripted run of one driver's whole session that prints each step instead of asserting. It
 * covers a token refresh, two GPS fixes in separate throttle windows, a declined trip overlay, a
 * trip accepted from Dart, a density event, a status check and the stop. Each step waits through
 * Harness.await until the backend or the Dart side shows its effect, so a missing effect ends the
 * run with a timeout. Service starts are replayed by hand from the intents Robolectric records,
 * since Robolectric never runs a started service on its own.
 */
package com.quaronor.partner;

import static com.quaronor.partner.Harness.await;
import static com.quaronor.partner.Harness.backend;
import static com.quaronor.partner.Harness.recorded;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: one driver's session, with MainActivity in Robolectric, this class playing the Dart
 * app and the host, and the backend stand-in playing the server. Not a test (surefire skips it);
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverSessionExample {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Sends a method call as Dart would and prints the call and its reply on one line.
     */
    private static void dart(String channel, String method, Map<String, Object> arguments) {
        System.out.println("Dart -> " + channel + "." + method + " " + arguments + " => " + Harness.call(channel, method, arguments));
    }

    private void fix(double lat, double lng, float heading) throws Exception {
        System.out.println("Host: GPS fix " + lat + ", " + lng + " heading " + heading);
        Harness.fix(lat, lng, heading);
        // Runs main-looper work due within one simulated second before polling the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for exactly one recorded update at this latitude; a second send of the same fix
        // would keep the wait going until its 10 s timeout.
        await(() -> recorded("locations", "lat", lat).size() == 1);
        System.out.println("Backend got locationUpdate " + recorded("locations", "lat", lat).get(0));
    }

    @Test
    public void session() throws Exception {
        // Resets statics, starts the backend, grants location permission and launches
        // MainActivity, in that order.
        Harness.startApp();
        System.out.println("Backend stand-in at " + System.getProperty("backend.url"));
        // Lets OverlayService pass its canDrawOverlays check, so the trip window is shown.
        ShadowSettings.setCanDrawOverlays(true);
        System.out.println("Host: MainActivity launched");
        // Dart's trip handler is set before any trip can arrive; it prints each call and never
        // answers.
        Harness.messenger().setDartHandler("com.quaronor.partner/trip",
                (call, result) -> System.out.println("Android -> Dart trip." + call.method + " " + call.arguments));
        Harness.messenger().listen("com.quaronor.partner/statusUpdates", event -> System.out.println("Dart statusUpdates: " + event));

        // The driver id goes in as text here, while startLocationService gets it as a number.
        dart("locationService", "setDriverIdToKotlin", Map.of("saveDriverId", "7"));
        // The access token expiry is past and the refresh token expiry is not, so the service
        // refreshes first; the printout below shows the token stored by that refresh.
        dart("locationService", "sendBearerToken", Map.of("token", "expired-token", "refresh_token", "refresh-7",
                "accessTokenExpiresIn", "2020-01-01T00:00:00Z", "refreshTokenExpiresIn", "2099-01-01T00:00:00Z"));
        dart("locationService", "startLocationService", Map.of("driverID", 7, "username", "Rahim",
                "phoneNumber", "01700000000", "carType", "Sedan", "driverRating", 4.8, "active", true));
        // Runs the service that startLocationService asked the host to start.
        ServiceController<LocationService> service = Harness.runLocationService();
        System.out.println("Host: LocationService running");
        await(Harness::connected);
        System.out.println("Socket connected with refreshed token "
                + application.getSharedPreferences("LocationServicePrefs", Context.MODE_PRIVATE).getString("bearer_token", null));

        fix(23.7806, 90.4070, 45f);
        System.out.println("Host: waiting six seconds");
        // Six real seconds exceed the 5 s send window, so the second fix is also sent, as fix()
        // waits for.
        Thread.sleep(6000);
        fix(23.7810, 90.4075, 50f);

        System.out.println("Dispatcher: trip 41 for driver 7");
        // time reaches the overlay as its display time in milliseconds, so 30000 keeps the window
        // up for 30 s.
        backend("/stand-in/trip", "{\"driverId\":7,\"time\":30000,\"tripDetails\":{\"id\":41,\"booking_id\":\"B41\","
                + "\"pickup_location_bn\":\"Gulshan 1\",\"dropoff_location_bn\":\"Banani 11\",\"driver_fare\":250.5,"
                + "\"total_km\":5.2,\"pick_up_charge\":20}}");
        // The trip event starts OverlayService; the host then creates it and delivers that intent
        // as a first start.
        await(() -> shadowOf(application).peekNextStartedService() != null);
        ServiceController<OverlayService> overlay = Robolectric.buildService(OverlayService.class,
                shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        View window = Harness.overlayWindows().get(0);
        System.out.println("Overlay shows:\n" + ((TextView) window.findViewById(R.id.trip_details)).getText());
        System.out.println("Driver taps Decline");
        // Decline opens a separate socket, and the backend records the decline once that socket
        // connects.
        window.findViewById(R.id.decline_button).performClick();
        await(() -> !recorded("declines", "tripId", 41).isEmpty());

        dart("interCityTrip", "acceptTrip", Map.of("tripId", 42));
        // Delivers the service start made by the acceptance to the same overlay instance as its
        // second start.
        overlay.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        await(() -> !recorded("acceptances", "tripId", 42).isEmpty());

        // Listening starts only now, after connect, since the density handler needs a socket when
        // Dart begins listening.
        List<Object> densities = Harness.listen("userDensity");
        System.out.println("Dispatcher: userDensity for driver 7");
        backend("/stand-in/density", "{\"driverId\":7,\"riders\":12,\"area\":\"Gulshan\"}");
        await(() -> !densities.isEmpty());
        System.out.println("Dart userDensity: " + densities.get(0));

        // Makes the activity manager list LocationService as running, for checkServiceStatus to
        // find.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(application, LocationService.class);
        shadowOf(application.getSystemService(ActivityManager.class)).setServices(List.of(running));
        dart("locationService", "checkServiceStatus", null);
        dart("locationService", "stopLocationService", Map.of("driverID", 7));
        // Hands the start made by stopLocationService to the running service as its second start,
        // then destroys it as the system would.
        service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        service.destroy();

        // Prints everything the backend recorded, indented by two spaces.
        System.out.println("Backend stand-in state: " + Harness.state().toString(2));
    }
}
