// Stand-in for Google Play services (its real client only talks to the Play services app on a
// device, which Robolectric lacks): only what locationsynclib calls.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
