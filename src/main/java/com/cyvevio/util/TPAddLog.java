/*
 * Sends one log event to the server on a background thread. The constructor captures the event
 * name and message, and doInBackground posts the message to a path built from the event name,
 * executes the request and shuts the client down. The JSON reply reaches onPostExecute, which
 * ignores it.
 */
package com.cyvevio.util;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;

import org.json.JSONObject;

/*
 * TPAddLog Class
 * 
 */
public class TPAddLog extends AsyncTask<String, Void, JSONObject>  {
	String mEventName, mMessage;
	Context mContext;
	TPSharedPreferences mTPPrefs;
	
	public TPAddLog(Context context, TPSharedPreferences mTPPrefs, String eventname, String message) {
		this.mContext = context;
		this.mTPPrefs = mTPPrefs;
		this.mEventName = eventname;
		this.mMessage = message;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject rootObject = null;
		
		TPDefaultHttpClient httpclient = new TPDefaultHttpClient(mContext, null, mTPPrefs);
		// The event name becomes a path segment, so event "open" posts to /api/addlog/open/.
		httpclient.setPostRequest( "/api/addlog/" + this.mEventName + "/");
        httpclient.addRequestParameter("message", this.mMessage);
        rootObject = httpclient.execute();
        httpclient.shutdown();
        
		return rootObject;
	}
	
	@Override
	protected void onPostExecute(JSONObject rootObject) {
		
	}

	@Override
	protected void onCancelled() {
	}
}
