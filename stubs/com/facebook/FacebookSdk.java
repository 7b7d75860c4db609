// Stand-in for the Facebook SDK (a sign-in and share service that cannot be had here): only the members the app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}

    /**
     * Does nothing here; in the SDK this call initializes it.
     */
    public static void sdkInitialize(Context context) {
    }
}
