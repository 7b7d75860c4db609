/*
 * Lets the signed-in user view and change a main address, an optional second address, an optional
 * email_paypal address and two mail-notice options, and ask for verification mails. onCreate
 * builds the form with dictionary words, hides it behind a progress bar and starts
 * GetUserdataTask, whose reply fills the fields and verification badges in addItemFromJsonUser and
 * then shows the form. Pressing update checks the input in attemptUpdate and posts it with
 * UserUpdateTask, and mAuthTask lets only one update run at a time. An update or verification
 * reply with error "0" replaces the form with the server's message through finishUpdate.
 */
package com.cyvevio.androidapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.AsyncLoaderTextView;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EditEmailActivity extends TPBaseActivity{
	
	/**
	 * Container of every input, swapped with mProgressView by showProgress and hidden for good by
	 * finishUpdate.
	 */
	private LinearLayout mLinearLayoutFormUpdate = null;
	private ProgressBar mProgressView;
	
	private EditText mEditTextEmail = null;
	private EditText mEditTextEmail2 = null;
	private TextView mTextViewEmailValid = null;
	private TextView mTextViewEmail2Valid = null;
	/**
	 * Optional third address; an empty value passes validation and is sent as an empty string.
	 */
	private EditText mEditTextEmailPaypal = null;
	private CheckBox mCheckBoxEmailDMBuy = null;
	private CheckBox mCheckBoxEmailHighbid = null;
	/**
	 * Shown only while the matching address is reported unverified; addItemFromJsonUser sets the
	 * visibility of both verify buttons.
	 */
	private Button mButtonVerifyEmail = null;
	private Button mButtonVerifyEmail2 = null;

	/**
	 * Non-null while an update request is in flight, which makes attemptUpdate return at once;
	 * every reply path and onCancelled set it back to null.
	 */
	private UserUpdateTask mAuthTask = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_email);

		// Set up the update form.
		mProgressView = (ProgressBar) findViewById(R.id.progressBar_Edit);
		mLinearLayoutFormUpdate = (LinearLayout) findViewById(R.id.form_update);
		// Both the bar and the form must be looked up before this call, since showProgress touches
		// both; the form stays hidden until the user data reply arrives.
		showProgress(true);
		mEditTextEmail = (EditText) findViewById(R.id.editText_Email);
		mEditTextEmail2 = (EditText) findViewById(R.id.editText_Email2);
		mTextViewEmailValid = (TextView) findViewById(R.id.textView_EmailVerified);
		mTextViewEmail2Valid = (TextView) findViewById(R.id.textView_Email2Verified);
		
		mEditTextEmailPaypal = (EditText) findViewById(R.id.editText_PaypalEmail);
		mCheckBoxEmailDMBuy = (CheckBox) findViewById(R.id.checkBox_Email_dm_buy);
		mCheckBoxEmailHighbid = (CheckBox) findViewById(R.id.checkBox_Email_highbid);
		Button buttonUpdate = (Button) findViewById(R.id.button_Update);
		
		TextView textViewTitleEmail = (TextView) findViewById(R.id.textView_MainEmail);
		TextView textViewEmail2 = (TextView) findViewById(R.id.textView_SubEmail);
		// Labels come from the preferences dictionary, so one key serves as both the title and the
		// hint, e.g. "main_email".
		textViewTitleEmail.setText(mTPPrefs.getDictionaryWord("main_email"));
		textViewEmail2.setText(mTPPrefs.getDictionaryWord("sub_email"));
		
		mEditTextEmail.setHint(mTPPrefs.getDictionaryWord("main_email"));
		mEditTextEmail2.setHint(mTPPrefs.getDictionaryWord("sub_email"));
		
		mCheckBoxEmailDMBuy.setText(mTPPrefs.getDictionaryWord("get_dm"));
		mCheckBoxEmailHighbid.setText(mTPPrefs.getDictionaryWord("get_highbid_notice"));
		
		buttonUpdate.setText(mTPPrefs.getDictionaryWord("update"));
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptUpdate();
			}
		});
		
		mButtonVerifyEmail = (Button) findViewById(R.id.button_Verify_email);
		mButtonVerifyEmail.setText(mTPPrefs.getDictionaryWord("verify_main_email"));
		mButtonVerifyEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new task is built on each press because an AsyncTask can be executed only
				// once; the act value tells the request which of the two buttons was pressed.
				SendVerifyEmailTask sendVerifyEmailTask = new EditEmailActivity.SendVerifyEmailTask("verify_email");
				sendVerifyEmailTask.execute("");
			}
		});

		mButtonVerifyEmail2 = (Button) findViewById(R.id.button_Verify_email2);
		mButtonVerifyEmail2.setText(mTPPrefs.getDictionaryWord("verify_sub_email"));
		mButtonVerifyEmail2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SendVerifyEmailTask sendVerifyEmailTask = new EditEmailActivity.SendVerifyEmailTask("verify_email2");
				sendVerifyEmailTask.execute("");
			}
		});

		//Explain text
		AsyncLoaderTextView textViewExplain = new AsyncLoaderTextView(getApplicationContext(), mTPPrefs, mCookieStore);
		// The explanation view loads its text by key through the loader started below, with the
		// view itself passed as the loader callbacks.
		textViewExplain.setKey("att_email_edit");
		LinearLayout linearLayoutExplainBase = (LinearLayout) findViewById(R.id.LinearLayout_ExplainBase);
		linearLayoutExplainBase.addView(textViewExplain);
		getLoaderManager().initLoader(1, null, textViewExplain);
		// Started only after every view is looked up, because its reply writes straight into those
		// fields.
		GetUserdataTask asyncTaskUser = new GetUserdataTask();
		asyncTaskUser.execute();

		mActionBar.setTitle(mTPPrefs.getDictionaryWord("edit") + " - " + mTPPrefs.getDictionaryWord("email"));
		
        // Analytics
        mBundle.putString("content_type", "edit_email");
        mFirebaseAnalytics.logEvent("select_content", mBundle);
	}

	
	
	/**
	 * Attempts to update the email settings entered in the form. If there are
	 * form errors (invalid email, missing fields, etc.), the errors are
	 * presented and no actual update attempt is made.
	 */
	public void attemptUpdate() {
		
		if (mAuthTask != null) {
			return;
		}
		
		// Reset errors.
		mEditTextEmail.setError(null);
		mEditTextEmail2.setError(null);
		mEditTextEmailPaypal.setError(null);
		
		String email = mEditTextEmail.getText().toString();
		String email2 = mEditTextEmail2.getText().toString();
		String email_paypal = mEditTextEmailPaypal.getText().toString();
		boolean emailDMBuy = mCheckBoxEmailDMBuy.isChecked();
		boolean emailHighbid = mCheckBoxEmailHighbid.isChecked();
				

		
		// Each failing check overwrites focusView, so focus lands on the last bad field: with the
		// main address empty and an invalid sub address, both fields show errors and the sub field
		// gets focus.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid main email address.
		if (TextUtils.isEmpty(email)) {
			mEditTextEmail.setError(mTPPrefs.getDictionaryWord("err_field_required"));
			focusView = mEditTextEmail;
			cancel = true;
		} else if (!TPUtil.isEmailValid(email)) {
			mEditTextEmail.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
			focusView = mEditTextEmail;
			cancel = true;
		}

		// Check for a valid sub email address, if entered.
		if (!TextUtils.isEmpty(email2) && !TPUtil.isEmailValid(email2)) {
			mEditTextEmail2.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
			focusView = mEditTextEmail2;
			cancel = true;
		}
		
		// Check for a valid PayPal email address, if entered.
		if (!TextUtils.isEmpty(email_paypal) && !TPUtil.isEmailValid(email_paypal)) {
			mEditTextEmailPaypal.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
			focusView = mEditTextEmailPaypal;
			cancel = true;
		}

		
		if (cancel) {
			// There was an error; don't attempt the update and focus the
			// last form field with an error.
			focusView.requestFocus();
		} else {

			// show progress loading view
			showProgress(true);
			// The checkbox states go in as booleans; the task turns them into "1" or "0".
			mAuthTask = new UserUpdateTask(email, email2, email_paypal, emailDMBuy, emailHighbid);
			mAuthTask.execute("");
		}
	}

	/**
	 * Shows the progress UI and hides the update form.
	 */
	public void showProgress(final boolean show) {
		
		// The bar and the form are always in opposite states, so showProgress(false) is what makes
		// the form reappear after a request.
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLinearLayoutFormUpdate.setVisibility(show ? View.GONE : View.VISIBLE);
		
	}
	
	

	/**
	 * Represents an asynchronous task that updates the user's email settings.
	 */
	public class UserUpdateTask extends AsyncTask<String, Void, JSONObject>{

		private final String mEmail;
		private final String mEmail2;
		private final String mPaypalEmail;
		private final String mGetDM;
		private final String mGetEmailHighbid;

		/**
		 * Holds a snapshot of the form taken when the task is built, so edits made while the
		 * request runs are not sent.
		 */
		UserUpdateTask(String email, String email2, String paypal_email, boolean getDM, boolean getEmailHighbid) {
			mEmail = email;
			mEmail2 = email2;
			mPaypalEmail = paypal_email;
			// The server fields take "1" or "0"; addItemFromJsonUser reads any value other than
			// "0" as checked.
			if (getDM) {
				mGetDM = "1";
			} else {
				mGetDM = "0";
			}
			if (getEmailHighbid) {
				mGetEmailHighbid = "1";
			} else {
				mGetEmailHighbid = "0";
			}
		}


		@Override
		protected JSONObject doInBackground(String... params) {
						
			// Runs off the UI thread with a fresh client that carries the session cookies; the
			// client is shut down once the reply is read, and the String params are not used.
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			tpDefaultHttpClient.setPostRequest("/buyer/editemaildo/");
			tpDefaultHttpClient.addRequestParameter("email", mEmail);
			tpDefaultHttpClient.addRequestParameter("email2", mEmail2);
			tpDefaultHttpClient.addRequestParameter("email_paypal", mPaypalEmail);
			tpDefaultHttpClient.addRequestParameter("email_dm_buy", mGetDM);
			tpDefaultHttpClient.addRequestParameter("email_highbid", mGetEmailHighbid);
			
			JSONObject rootObject = tpDefaultHttpClient.execute();	
			tpDefaultHttpClient.shutdown();
			return rootObject;		
			
		}

		@Override
		protected void onPostExecute(final JSONObject rootObject) {
			afterProcess(rootObject);
		}

		/**
		 * Runs on the UI thread. Success swaps the form for the server message; error "21" or a
		 * reply without the "error" or "error_message" key puts a fixed retry text on the main
		 * address field; any other code puts the server message there, e.g. error "5" with message
		 * M shows M. Each branch clears mAuthTask so another update can be tried.
		 */
		protected void afterProcess(final JSONObject rootObject) {
			
			try {
				String error = rootObject.getString("error");
				String message = rootObject.getString("error_message");
				L.d(message);
				if (error.equals("0")) {
					// success!
					mAuthTask = null;
					EditEmailActivity.this.finishUpdate(message);
				} else if (error.equals("21")) {
					mEditTextEmail.setError("Temporary not login. retry later.");
					mEditTextEmail.requestFocus();
					mAuthTask = null;
					finishAttempt();
				}else{
					mEditTextEmail.setError(message);
					mEditTextEmail.requestFocus();
					mAuthTask = null;
					finishAttempt();
				}

			} catch (JSONException e) {
				mEditTextEmail.setError("Temporary not login. retry later.");
				mEditTextEmail.requestFocus();
				mAuthTask = null;
				finishAttempt();
			}

		}

		@Override
		protected void onCancelled() {
			// Frees the update guard and brings the form back when the task is cancelled.
			mAuthTask = null;
			finishAttempt();
		}

		private void finishAttempt() {			
			EditEmailActivity.this.showProgress(false);
		}
	}
	
	/**
	 * Represents an asynchronous request Verify Email
	 */
	public class SendVerifyEmailTask extends AsyncTask<String, Void, JSONObject>{

		/**
		 * Either "verify_email" or "verify_email2", set by whichever verify button built the task.
		 */
		private final String mAct;
		SendVerifyEmailTask(String act) {
			mAct = act;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
						
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			tpDefaultHttpClient.setPostRequest("/buyer/send_verify_email/");
			tpDefaultHttpClient.addRequestParameter("act", mAct);
			

			JSONObject rootObject = tpDefaultHttpClient.execute();	
			tpDefaultHttpClient.shutdown();
			return rootObject;		
			
		}

		@Override
		protected void onPostExecute(final JSONObject rootObject) {
			afterProcess(rootObject);
		}

		/**
		 * Error "0" replaces the form with the server message just as a finished update does. Any
		 * other code is only logged and the screen stays as it is. A reply without the expected
		 * keys shows the form again.
		 */
		protected void afterProcess(final JSONObject rootObject) {
			
			try {
				String error = rootObject.getString("error");
				String message = rootObject.getString("error_message");
				L.d(message);
				if (error.equals("0")) {
					// success!
					EditEmailActivity.this.finishUpdate(message);
				}else{
					L.d("error is "+error);
				}

			} catch (JSONException e) {
				finishAttempt();
			}

		}

		@Override
		protected void onCancelled() {
			finishAttempt();
		}

		private void finishAttempt() {			
			EditEmailActivity.this.showProgress(false);
		}
	}
	
	public void finishUpdate(String message){
		// showProgress(false) makes the form visible and the next line hides it again, leaving
		// only the message, with the progress bar gone.
		showProgress(false);
		
		mLinearLayoutFormUpdate.setVisibility(View.GONE);
		TextView textViewUpdateMsg = (TextView) findViewById(R.id.textView_AfterUpdateMessage);
		textViewUpdateMsg.setText(message);
		textViewUpdateMsg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Represents an asynchronous request User Data
	 */
	public class GetUserdataTask extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(String... params) {
						
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			tpDefaultHttpClient.setPostRequest("/api/get_user/");

			JSONObject rootObject = tpDefaultHttpClient.execute();	
			tpDefaultHttpClient.shutdown();
			return rootObject;		
			
		}

		@Override
		protected void onPostExecute(final JSONObject rootObject) {
			addItemFromJsonUser(rootObject);
		}

	}
	
    /**
     * Fills the form from the get_user reply. The progress bar is dropped at the end on success or
     * code "2"; any other code or a missing key closes the screen with its message.
     */
    protected void addItemFromJsonUser(JSONObject rootObject) {
        try {
        	

			String error = rootObject.getString("error");
			// Get Error String from JSON
			if (error.equals("0")) {	
				JSONObject userObj = rootObject.getJSONObject("user");
				
				mEditTextEmail.setText(userObj.getString("email"));
				mEditTextEmail2.setText(userObj.getString("email2"));
				// Each address gets a green or red badge, and its verify button is shown only when
				// it is unverified.
				if (userObj.getString("email_verify").equals("1")) {
					mTextViewEmailValid.setText(mTPPrefs.getDictionaryWord("verified"));
					mTextViewEmailValid.setBackgroundResource(R.color.green);
					mButtonVerifyEmail.setVisibility(View.GONE);
				} else {
					mTextViewEmailValid.setText(mTPPrefs.getDictionaryWord("not_verified"));
					mTextViewEmailValid.setBackgroundResource(R.color.red);
					mButtonVerifyEmail.setVisibility(View.VISIBLE);
				}	
				// An empty second address hides its badge and its verify button completely.
				if (!userObj.getString("email2").isEmpty()) {
					if (userObj.getString("email2_verify").equals("1")) {
						mTextViewEmail2Valid.setText(mTPPrefs.getDictionaryWord("verified"));
						mTextViewEmail2Valid.setBackgroundResource(R.color.green);
						mButtonVerifyEmail2.setVisibility(View.GONE);
					} else {
						mTextViewEmail2Valid.setText(mTPPrefs.getDictionaryWord("not_verified"));
						mTextViewEmail2Valid.setBackgroundResource(R.color.red);
						mButtonVerifyEmail2.setVisibility(View.VISIBLE);
					}
					mTextViewEmail2Valid.setVisibility(View.VISIBLE);
				} else {
					mTextViewEmail2Valid.setVisibility(View.GONE);		
					mButtonVerifyEmail2.setVisibility(View.GONE);	
				}
				mEditTextEmailPaypal.setText(userObj.getString("email_paypal"));

				// Only "0" clears a box, so "1" or any other value leaves it checked.
				if (userObj.getString("email_dm_buy").equals("0")) {
					mCheckBoxEmailDMBuy.setChecked(false);
				} else {
					mCheckBoxEmailDMBuy.setChecked(true);
				}		
				if (userObj.getString("email_highbid").equals("0")) {
					mCheckBoxEmailHighbid.setChecked(false);
				} else {
					mCheckBoxEmailHighbid.setChecked(true);
				}

            } else if (error.equals("2")) {	
                // connection error
            } else {
            	// optString gives an empty string when there is no message, so the toast may be
            	// blank before the screen closes.
            	closeWithMessage(rootObject.optString("error_message"));
            	return;
            }
        } catch (Exception e) {
            L.d("error is"+e.getMessage());
            closeWithMessage(e.getMessage());
            return;
        }

		// On error "2" this line is reached without filling anything, so the form is shown with
		// its layout defaults.
		showProgress(false);
    }

    /** A failed load closes the screen, so a form it could not fill is never saved over the account. */
    private void closeWithMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
