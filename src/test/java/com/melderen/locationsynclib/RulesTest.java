/*
 * Checks three small rules with no server: LimitedQueue's eviction, the HMAC header Request
 * computes, and the order in which PrerequisitesManager reports what is missing.
 */
package com.melderen.locationsynclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.melderen.locationsynclib.PrerequisitesManager.Prerequisites;
import com.melderen.locationsynclib.model.networking.Request;
import com.melderen.locationsynclib.util.LimitedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void limitedQueueKeepsTheNewestEntries() {
        List<Integer> queue = new LimitedQueue<>(3);
        for (int i = 1; i <= 5; i++) {
            queue.add(i);
        }
        // With a limit of 3, adding 4 drops 1 and adding 5 drops 2, leaving the newest three in
        // order.
        assertEquals(Arrays.asList(3, 4, 5), queue);
    }

    @Test
    public void hmacHeaderSignsTheBodyWithTheSecret() {
        Request request = new Request("POST", "http://127.0.0.1/", null, null, "what do ya want for nothing?");
        request.generateHMACHeader("Jefe");
        // A known HMAC-SHA256 value for this key and message, so it checks the UTF-8 key, the
        // digest over the body and the two-digit lowercase hex together.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                request.getHeaders().get("HMAC"));

        Request unsigned = new Request("POST", "http://127.0.0.1/", null, null, "{}");
        unsigned.generateHMACHeader("");
        // An empty secret adds nothing, so a null headers map stays null.
        assertNull(unsigned.getHeaders());
    }

    @Test
    public void prerequisitesNeedALocationPermissionAndLocationTurnedOn() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh application holds neither location permission.
        assertEquals(Prerequisites.LOCATION_PERMISSION_NOT_GRANTED, PrerequisitesManager.checkPrerequisites(app));

        // The coarse permission alone is enough.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(Prerequisites.ALL_GOOD, PrerequisitesManager.checkPrerequisites(app));

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // The permission is checked first, so LOCATION_DISABLED can only come once a permission is
        // held.
        assertEquals(Prerequisites.LOCATION_DISABLED, PrerequisitesManager.checkPrerequisites(app));
    }
}
