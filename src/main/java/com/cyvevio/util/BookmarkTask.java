/*
 * Background task that adds or deletes a bookmark for one kanri_no. It first updates the bookmarks
 * kept in the preferences, then posts the kanri_no and the stored registration ID to the matching
 * API. Only a successful add produces a message, which onPostExecute shows as a long toast.
 */
package com.cyvevio.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkTask extends AsyncTask<String, Void, String> {

    private Context mContext;

    private PersistentCookieStore mCookieStore;

    private TPSharedPreferences mTPPrefs;

    public BookmarkTask(Context context, PersistentCookieStore cookieStore, TPSharedPreferences tPPrefs) {
        mContext = context;
        mCookieStore = cookieStore;
        mTPPrefs = tPPrefs;
    }

    @Override
    protected String doInBackground(String... params) {
        String msg = "";

        // params must hold the action and then the kanri_no. Any action other than delete, for
        // example update, is treated as an add both locally and on the server. It gets no toast,
        // though, because the message check below tests for add.
        String action = params[0];
        String kanri_no = params[1];
        String registration_id = mTPPrefs.getGCMRegistrationID();

        TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(mContext, mCookieStore, mTPPrefs);
        // The local bookmark list changes before the request is sent, whatever the server replies.
        if (action.equals("delete")) {
            mTPPrefs.deleteBookmark(kanri_no);
            tpDefaultHttpClient.setPostRequest("/api/bookmark/delete/");
        } else {
            mTPPrefs.addBookmark(kanri_no);
            tpDefaultHttpClient.setPostRequest("/api/bookmark/add/");
        }
        tpDefaultHttpClient.addRequestParameter("kanri_no", kanri_no);
        tpDefaultHttpClient.addRequestParameter("registration_id", registration_id);
        JSONObject jsonObject = tpDefaultHttpClient.execute();
        tpDefaultHttpClient.shutdown();

        try {
            String error = jsonObject.getString("error");
            if (error.equals("0")) {
                if (action.equals("add")) {
                    msg = mTPPrefs.getDictionaryWord("msg_registered_in_bookmarks");
                }
            }
        } catch (JSONException e) {

        }

        return msg;
    }

    @Override
    protected void onPostExecute(String msg) {
        toastDo(msg);
    }

    /**
     * An empty message, as returned for deletes and failures, shows no toast.
     */
    protected void toastDo(String msg) {
        if (!msg.isEmpty()) {
            Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

}
