// Stand-in for Firebase (analytics, instance ID, cloud messaging; Google services that cannot be had here): only the members the app calls.
package com.google.firebase.iid;

import java.util.UUID;

/** The push token: made once per install (here, per process); a test may change it with setToken. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        // Never null here, unlike Firebase's getToken, which gives null until a token is ready.
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
