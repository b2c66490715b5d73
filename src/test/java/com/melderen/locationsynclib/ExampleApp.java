/*
 * Drives the library as an app would, with Robolectric supplying the activity, permission, main
 * looper and location service. It runs against a geo-verification server whose URL and secret come
 * from system properties. After setupGeoManager, each fix listed in geoverify.fixes is fed only
 * once the library has registered a network-provider location listener; until then the looper's
 * clock advances from task to task, and the loop ends early when nothing is left scheduled.
 * Events, server responses and how long the library waited before asking for each fix are printed
 * to stdout. Pausing the activity at the end stops the manager.
 */
package com.melderen.locationsynclib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.melderen.locationsynclib.model.networking.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Objects;

/**
 * The library's example: an app that uses it, on Robolectric as the host, against a running
 * geo-verification server (stubs/geoverify-server). Not part of the test run; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Compared before and after each fix: located grows when the library accepts a fix, answers
     * when its server call has come back.
     */
    private int answers;
    private int located;

    @Test
    public void run() throws Exception {
        // The host: an activity, and the location permission granted.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The app.
        CBGeoManager manager = CBGeoManager.getInstance("example-app/1.0");
        manager.setGeoverifyOSEventListener(event -> System.out.println("event    " + event.getEventAsJson()));
        manager.setGeoManagerUpdateListener(new CBGeoManager.CBGeoManagerUpdateListener() {
            @Override public void onInit() { }
            @Override public void onUpdate(String sessionId, String url, String hmacSecret, int ruleSet) { }
            @Override public void onStop() { System.out.println("app      stopped"); }
            @Override public void onLocationUpdated(Location location) { located++; }
            @Override public void onServerResponse(Query query) {
                answers++;
                System.out.println("response " + query.getResponse().getResponseCode() + " " + query.getResponse().getResponse());
            }
        });
        // URL and secret come from -Dgeoverify.url and -Dgeoverify.secret; the rule set is 1.
        manager.setupGeoManager(activity, "example-session", property("geoverify.url"), property("geoverify.secret"), 1);

        // The device: each fix in turn, once the library asks for one.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // geoverify.fixes holds fixes separated by ";", each written as
        // "latitude,longitude,accuracy", for example "52.37,4.89,10".
        for (String fix : property("geoverify.fixes").split(";")) {
            // uptimeMillis follows the looper's simulated clock, so the printed wait is how long
            // the library waited before asking, not real time.
            long since = SystemClock.uptimeMillis();
            looper.idle();
            // Jumps the clock task by task until the library registers a network-provider
            // listener; a zero next-task time is taken to mean nothing is scheduled, which ends
            // the wait.
            while (locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()
                    && !looper.getNextScheduledTaskTime().isZero()) {
                looper.runToNextTask();
            }
            // Still no listener with nothing scheduled: the library will not ask again, so the
            // remaining fixes are dropped.
            if (locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()) {
                System.out.println("device   the library asks for no more fixes");
                break;
            }
            System.out.println("device   fix " + fix + ", asked for after " + (SystemClock.uptimeMillis() - since) + " ms");
            String[] values = fix.split(",");
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(Double.parseDouble(values[0]));
            location.setLongitude(Double.parseDouble(values[1]));
            location.setAccuracy(Float.parseFloat(values[2]));
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            int answered = answers;
            int taken = located;
            locationManager.simulateLocation(location);
            looper.idle();
            // No onLocationUpdated during the idle that followed means the library refused the
            // fix.
            if (located == taken) {
                System.out.println("device   fix rejected for its accuracy");
            }
            // Only a taken fix is waited for. The server call runs off the main thread, so this
            // polls for up to about 10 s, idling the looper so the answer can be delivered.
            for (int i = 0; i < 1000 && located > taken && answers == answered; i++) {
                Thread.sleep(10);
                looper.idle();
            }
        }
        // Pausing the activity stops the manager and ends its cycle.
        controller.pause();
    }

    private static String property(String name) {
        // A missing property fails at once with a message naming the -D option to set.
        return Objects.requireNonNull(System.getProperty(name), "-D" + name + " is required");
    }
}
