package com.melderen.locationsynclib.util;

public final class Constants {

    /** Sent as "clientinfo" when the app gives none. */
    public static final String DEFAULT_CLIENT_INFO = "locationsynclib-android";

    private Constants() {
    }
}
