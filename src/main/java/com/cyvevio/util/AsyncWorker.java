/*
 * Loader that fetches the word for one key. loadInBackground posts the key to /api/get_transword/
 * using the caller's cookie store and preferences, and returns error_message when the error field
 * is the string 0. Starting the loader always forces a new request, and stopping or resetting it
 * cancels any load in progress. Every failure path returns an empty string.
 */
package com.cyvevio.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

class AsyncWorker extends AsyncTaskLoader<String> {

    private String key;
    protected Context context;
    protected TPSharedPreferences tPPrefs;
    protected PersistentCookieStore persistentCookieStore;

    public AsyncWorker(Context context, String key, TPSharedPreferences tPPrefs,
                       PersistentCookieStore persistentCookieStore) {
        super(context);
        this.key = key;
        this.context = context;
        this.tPPrefs = tPPrefs;
        this.persistentCookieStore = persistentCookieStore;
    }

    @Override
    protected void onStartLoading() {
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
        L.d("loadInBackground key=" + key);
        String word = "";
        try {
            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(context,
                    persistentCookieStore, tPPrefs);
            tpDefaultHttpClient.setPostRequest("/api/get_transword/");
            tpDefaultHttpClient.addRequestParameter("key", key);

            JSONObject jsonObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();

            String error = jsonObject.getString("error");
            // Only the string 0 counts as success; for example, an error of 1 logs the whole reply
            // and leaves word empty.
            if(error.equals("0")) {
            	word = jsonObject.getString("error_message");
            	L.d("word = " + word);
            } else {
            	L.d("no word  " + jsonObject.toString());
            }
        } catch (JSONException e) {
            // A missing error or error_message field lands here, and word stays empty.
            L.e(e.toString(), e);
        } catch (Exception e) {
            L.e(e.toString(), e);
        }

        return word;
    }
}
