/*
 * Decides in the background whether to invite the user to rate the app, using activation counts,
 * the install time and flags held in the shared preferences object. If an offer is due, it fetches
 * the dialog wording from the server. onPostExecute then shows a three-button dialog on the UI
 * thread. Each button writes back to the same preferences: Good and Bad both mark the offer
 * accepted, while No thanks raises the decline count.
 */
package com.cyvevio.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.cyvevio.androidapp.WebViewActivity;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TPUtilOfferReview extends AsyncTask<String, Void, JSONObject> {
	public Context mContext;
	public TPSharedPreferences mTPPrefs;

	public TPUtilOfferReview(Context context, TPSharedPreferences prefs) {
		mContext = context;
		mTPPrefs = prefs;

	}

	@Override
	protected JSONObject doInBackground(String... params) {

		JSONObject rootObject = new JSONObject();

	 	int lastOfferedActivatedCnt = mTPPrefs.getOfferedLastActivatedCount();
	 	int currentActivatedCnt = mTPPrefs.getTPActivateCnt();
		// This is the number of activations since the count stored by showRateDialog, so it
		// restarts near zero after each offer.
		int offerIntervalCnt = currentActivatedCnt - lastOfferedActivatedCnt;

		boolean showDialog = false;

		// when offer review is not accepted
		if (!mTPPrefs.isOfferReviewAccept()) {

			// After 3 days from first installation
			Long nowTime  = new Date().getTime();
			Long firstInstallTime = mTPPrefs.getTPFirstInstallTime();
			// 3 * 24 * 3600 * 1000L is 259,200,000 ms, or three days; the long literal makes the
			// arithmetic long.
			if (nowTime > (firstInstallTime + 3 * 24 * 3600 * 1000L)) {

				int offerDeclinedNum = mTPPrefs.getReviewNothanksCount();

				// Only while the offer has been declined fewer than 3 times
				if (offerDeclinedNum < 3) {

					// At first offer, when the activate count since the last offer exceeds 8
					if (offerDeclinedNum == 0 &&  offerIntervalCnt > 8) {

						showDialog = true;

					// When app_act > 40
					} else if (lastOfferedActivatedCnt > 40) {

						if (offerIntervalCnt > 20) {
							showDialog = true;
						}

					// other case
					} else {

						if (offerIntervalCnt > 10) {
							showDialog = true;
						}
					}
				}
			}
		}

		if (showDialog) {
			// Only reached when an offer is due; otherwise the empty object is returned, and
			// onPostExecute finds no error key and shows nothing.
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(mContext, null, mTPPrefs);
			tpDefaultHttpClient.setPostRequest("/api/get_feedback_string/");

			String regID = mTPPrefs.getGCMRegistrationID();
			tpDefaultHttpClient.addRequestParameter("registration_id", regID);

			String activateCntStr = "" + mTPPrefs.getTPActivateCnt();
			tpDefaultHttpClient.addRequestParameter("app_activateCnt", activateCntStr);

			rootObject = tpDefaultHttpClient.execute();
			tpDefaultHttpClient.shutdown();
		}
		return rootObject;
	}

	@Override
	protected void onPostExecute(JSONObject rootObject) {
		if (rootObject.has("error") == true) {
			this.showRateDialog(rootObject);
		}
	}

	public void showRateDialog(JSONObject rootObject) {
		String title = "";
		String text = "Please send us your feedback.";
		String button_good = "Good";
		String button_bad = "Bad";
		String button_nothanks = "No, thanks";

	    try {
			if (rootObject.getString("error").equals("0")) {
				title = rootObject.getString("title");
				text = rootObject.getString("text");
				button_good = rootObject.getString("good");
				button_bad = rootObject.getString("bad");
				button_nothanks = rootObject.getString("nothanks");
			}
		} catch (JSONException e) {
		}

	    // The title stays empty unless the server answered with error 0; a missing key throws
	    // midway and is ignored, so a title can come with default text or buttons.
	    if (title.isEmpty() == false) {
	    	//Update
	    	int current_cnt = mTPPrefs.getTPActivateCnt();
	    	// Recorded before the dialog shows, so the next interval counts from here even if the
	    	// dialog is dismissed without a choice.
	    	mTPPrefs.setOfferedReviewActivatedCount(current_cnt);

	    	// Showing Dialog
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
	    	dialog.setTitle(title);
	    	dialog.setMessage(text);
	    	dialog.setPositiveButton(button_good, new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int id) {
	    			feedbackPositive(mContext, mTPPrefs);
	    		}
	    	});
	    	dialog.setNeutralButton(button_bad, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			feedbackNegative(mContext, mTPPrefs);
	    		}
	    	});
	    	dialog.setNegativeButton(button_nothanks, new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int id) {
	    			feedbackNoThanks(mTPPrefs);
	    		}
	    	});
	    	dialog.show();
	    }
	}

	/**
	 * Opens the store page for this package through the market scheme; if no app handles it, the
	 * exception is dropped and nothing opens.
	 */
	private static void feedbackPositive(final Context context, TPSharedPreferences mTPPrefs) {
		mTPPrefs.setOfferReviewAccepted();
		try {
	    	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
	    } catch (ActivityNotFoundException e) {}
	}

	private static void feedbackNegative(final Context context, TPSharedPreferences mTPPrefs) {
		mTPPrefs.setOfferReviewAccepted();
		try {
			Intent intent = new Intent(context, WebViewActivity.class);
			// Japanese and English have their own contact pages; any other language code becomes a
			// path segment, for example fr gives /fr/contact/.
			if (mTPPrefs.getTPUserLang().equals("ja")) {
				intent.putExtra("url", "https://site-jp.example/contact/");
			} else if (mTPPrefs.getTPUserLang().equals("en")) {
				intent.putExtra("url", "https://site.example/contact/");
			} else {
				intent.putExtra("url", "https://site.example/" + mTPPrefs.getTPUserLang() + "/contact/");
			}
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {}
	}

	/**
	 * doInBackground stops offering once this count reaches 3.
	 */
	private static void feedbackNoThanks(TPSharedPreferences mTPPrefs) {
		mTPPrefs.countUpReviewNothanksCount();
	}
}
