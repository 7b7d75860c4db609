package com.cyvevio.util;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;

import org.json.JSONObject;

public class UpdateRegIDTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	private PersistentCookieStore mCookieStore;
	private TPSharedPreferences mTPPrefs;

	public UpdateRegIDTask(Context context) {
		this.mContext = context;
	}

	/**
	 * Sends the old and new registration IDs to the server and stores the new one on success.
	 * @param params old registration ID, new registration ID
	 * @return always an empty string
	 */
	@Override
	protected String doInBackground(String... params) {
		// Created here, so the task needs only a context from the caller.
		mCookieStore = new PersistentCookieStore(mContext);
		mTPPrefs = new TPSharedPreferences(mContext);

		// params must hold the old ID first and the new ID second.
		String old_regid = params[0];
		String new_regid = params[1];

		TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(mContext, mCookieStore, mTPPrefs);
		tpDefaultHttpClient.setPostRequest("/api/notification/update_regid/");
    	tpDefaultHttpClient.addRequestParameter("old_registration_id", old_regid);
    	tpDefaultHttpClient.addRequestParameter("registration_id", new_regid);
    	JSONObject rootObject = tpDefaultHttpClient.execute();
    	tpDefaultHttpClient.shutdown();

		try {
			// The stored ID changes only when the server answers error "0"; a failed call or
			// missing key keeps the old ID.
			if (rootObject.getString("error").equals("0")) {
				
				// Store regId in shared preferences
				mTPPrefs.setGCMRegistrationID(new_regid);
			}
		}catch (Exception e) {}
		
		return "";
	}

	@Override
	protected void onPostExecute(String msg) {
	}	
}
