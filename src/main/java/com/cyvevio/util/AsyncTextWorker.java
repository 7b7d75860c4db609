/*
 * Loader that posts one key to /api/get_transword/ and returns the error_message field of the JSON
 * reply, or an empty string on any failure. The client is built without a cookie store or
 * preferences.
 */
package com.cyvevio.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.cyvevio.http.TPDefaultHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

class AsyncTextWorker extends AsyncTaskLoader<String> {

    private String key;

    public AsyncTextWorker(Context context, String key) {
        super(context);
        this.key = key;
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a fresh request; no earlier result is kept and delivered instead.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
    }

    @Override
    public String loadInBackground() {
        String word = "";
        JSONObject jsonObject;
        try {
            TPDefaultHttpClient localHttpClient = new TPDefaultHttpClient(getContext(), null, null);
            localHttpClient.setPostRequest("/api/get_transword/");
            L.d("key=" + key);
            localHttpClient.addRequestParameter("key", key);

            jsonObject = localHttpClient.execute();
            localHttpClient.shutdown();
            L.d(jsonObject.toString());
            String error = jsonObject.getString("error");
            // This field is read before the error check, so a reply without error_message throws
            // JSONException. The empty word is then returned even when error is 0.
            String msg = jsonObject.getString("error_message");
            if (error.equals("0")) {
                word = msg;
            }
        } catch (JSONException e) {
        } catch (Exception e) {
            L.e(e.toString(), e);
            word = "";
        }

        return word;
    }
}
