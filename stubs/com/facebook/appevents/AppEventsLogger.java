// Stand-in for the Facebook SDK (a sign-in and share service that cannot be had here): only the members the app calls.
package com.facebook.appevents;

import android.content.Context;

/** Sends no app events. */
public final class AppEventsLogger {
    private AppEventsLogger() {}

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
