/*
 * When the Firebase instance token changes, it reads the stored registration ID and passes it and
 * the new token to UpdateRegIDTask.
 */
package com.cyvevio.util;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.cyvevio.http.TPSharedPreferences;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private TPSharedPreferences mTPPrefs;

    @Override
    public void onTokenRefresh() {
        // The preferences are built from the base context on each refresh.
        mTPPrefs = new TPSharedPreferences(getBaseContext());
        String old_regid = mTPPrefs.getGCMRegistrationID();
        // Get updated InstanceID token.
        String new_regid = FirebaseInstanceId.getInstance().getToken();
        update(old_regid, new_regid);
    }
    private void update(String old_regid, String new_regid) {
        UpdateRegIDTask updateRegIDTask = new UpdateRegIDTask(getBaseContext());
        // The old ID is passed first and the new token second.
        updateRegIDTask.execute(old_regid, new_regid);
    }
}
