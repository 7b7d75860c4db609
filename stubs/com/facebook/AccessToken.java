// Stand-in for the Facebook SDK (a sign-in and share service that cannot be had here): only the members the app calls.
package com.facebook;

import org.json.JSONObject;

/**
 * The token of a signed-in Facebook account. The account this device signs in with is the
 * profile that a test sets with setProfile (id, email, names); with none, sign-in is cancelled.
 */
public class AccessToken {
    private static JSONObject deviceProfile;
    private static AccessToken current;
    final JSONObject profile;

    AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static void setProfile(JSONObject profile) {
        deviceProfile = profile;
    }

    /** Signs the device's account in, or gives null when it has none. */
    public static AccessToken signIn() {
        // The SDK's AccessToken has no such method; it gets its token from a login flow, not from
        // a stored profile.
        current = deviceProfile == null ? null : new AccessToken(deviceProfile);
        return current;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
