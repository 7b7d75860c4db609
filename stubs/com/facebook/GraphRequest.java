// Stand-in for the Facebook SDK (a sign-in and share service that cannot be had here): only the members the app calls.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** The "me" request: answers the signed-in profile, with only the fields asked for. */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Ignored here; the SDK sends the request to the Graph API version given.
     */
    public void setVersion(String version) {
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        String fields = parameters.getString("fields");
        try {
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                // Built from the local profile without a network call, unlike the SDK. A requested
                // field that the profile lacks is left out with no error.
                if (token != null && token.profile.has(field)) {
                    me.put(field, token.profile.get(field));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
