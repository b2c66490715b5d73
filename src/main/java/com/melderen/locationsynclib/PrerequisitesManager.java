package com.melderen.locationsynclib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

/**
 * Checks what location tracking needs before CBGeoManager starts: the library asks for fixes
 * without a permission check of its own.
 */
public class PrerequisitesManager {

    public enum Prerequisites {
        ALL_GOOD,
        /** Returned by init while the manager is already running. */
        INDEFINITE,
        LOCATION_PERMISSION_NOT_GRANTED,
        LOCATION_DISABLED
    }

    private PrerequisitesManager() {
    }

    public static Prerequisites checkPrerequisites(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Prerequisites.LOCATION_PERMISSION_NOT_GRANTED;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.isLocationEnabled()) {
            return Prerequisites.LOCATION_DISABLED;
        }
        return Prerequisites.ALL_GOOD;
    }
}
