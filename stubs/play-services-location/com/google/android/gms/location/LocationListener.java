// Stand-in for Google Play services (not served by the registries, and a device service that
// Robolectric lacks): only what locationsynclib calls.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
