// Stand-in for Google Play services (not served by the registries, and a device service that
// Robolectric lacks): only what locationsynclib calls.
package com.google.android.gms.common;

/** Why a connection to Play services failed; the stand-in's connections never fail. */
public class ConnectionResult {
}
