// Stand-in for Google Play services (its real client only talks to the Play services app on a
// device, which Robolectric lacks): only what locationsynclib calls.
package com.google.android.gms.common;

/** Why a connection to Play services failed; the stand-in's connections never fail. */
public class ConnectionResult {
}
