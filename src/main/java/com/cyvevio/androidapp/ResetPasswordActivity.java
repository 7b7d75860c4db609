/*
 * Posts a new password for the signed-in user. attemptUpdate validates the field and starts a
 * PasswordUpdateTask, which posts in the background with the activity's cookie store and reports
 * back on the main thread. mAuthTask is set while a request runs and cleared when it ends or is
 * cancelled, and it is the only guard against a second submit. On success the form is replaced by
 * the server's message; on failure the message appears on the password field and the form comes
 * back.
 */
package com.cyvevio.androidapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for setting a new password for the signed-in user. The server's answer replaces the form,
 * as in EditEmailActivity.
 */
public class ResetPasswordActivity extends TPBaseActivity {

	private LinearLayout mLinearLayoutFormUpdate = null;
	private ProgressBar mProgressView;
	private EditText mEditTextPassword = null;

	private PasswordUpdateTask mAuthTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_password);

		mProgressView = (ProgressBar) findViewById(R.id.progressBar_Edit);
		mLinearLayoutFormUpdate = (LinearLayout) findViewById(R.id.form_update);
		mEditTextPassword = (EditText) findViewById(R.id.editText_Password);
		mEditTextPassword.setHint(mTPPrefs.getDictionaryWord("password"));

		Button buttonUpdate = (Button) findViewById(R.id.button_Update);
		buttonUpdate.setText(mTPPrefs.getDictionaryWord("update"));
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptUpdate();
			}
		});

		mActionBar.setTitle(mTPPrefs.getDictionaryWord("edit") + " - " + mTPPrefs.getDictionaryWord("password"));
	}

	/**
	 * Checks the new password and posts it when it is valid.
	 */
	public void attemptUpdate() {
		// A request is already running, so the tap is ignored rather than starting a second post.
		if (mAuthTask != null) {
			return;
		}

		// The previous error is cleared first, so an old message does not stay once the input has
		// been corrected.
		mEditTextPassword.setError(null);
		String password = mEditTextPassword.getText().toString();

		// Emptiness is checked before validity, so an empty field shows the required message
		// rather than the invalid one.
		if (TextUtils.isEmpty(password)) {
			mEditTextPassword.setError(mTPPrefs.getDictionaryWord("err_field_required"));
			mEditTextPassword.requestFocus();
		} else if (!TPUtil.isPasswordValid(password)) {
			mEditTextPassword.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
			mEditTextPassword.requestFocus();
		} else {
			// The form is hidden before the task starts, so it cannot be edited or submitted again
			// while the post runs.
			showProgress(true);
			mAuthTask = new PasswordUpdateTask(password);
			// doInBackground ignores this argument; the password travels in the task's own field.
			mAuthTask.execute("");
		}
	}

	/**
	 * Shows the progress UI and hides the update form.
	 */
	public void showProgress(final boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLinearLayoutFormUpdate.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	public class PasswordUpdateTask extends AsyncTask<String, Void, JSONObject> {

		private final String mPassword;

		PasswordUpdateTask(String password) {
			mPassword = password;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			tpDefaultHttpClient.setPostRequest("/buyer/editpassworddo/");
			tpDefaultHttpClient.addRequestParameter("password", mPassword);

			// execute blocks on this background thread, and the client is shut down before its
			// answer goes to onPostExecute.
			JSONObject rootObject = tpDefaultHttpClient.execute();
			tpDefaultHttpClient.shutdown();
			return rootObject;
		}

		@Override
		protected void onPostExecute(final JSONObject rootObject) {
			// Cleared first, so that every outcome below allows another attempt.
			mAuthTask = null;
			try {
				String error = rootObject.getString("error");
				String message = rootObject.getString("error_message");
				if (error.equals("0")) {
					finishUpdate(message);
				} else {
					mEditTextPassword.setError(message);
					mEditTextPassword.requestFocus();
					showProgress(false);
				}
			} catch (JSONException e) {
				mEditTextPassword.setError("Temporary not login. retry later.");
				mEditTextPassword.requestFocus();
				showProgress(false);
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the guard is cleared and the form
			// restored here instead.
			mAuthTask = null;
			showProgress(false);
		}
	}

	/**
	 * showProgress(false) makes the form visible again, so it is hidden once more right after;
	 * this leaves only the server's message on screen.
	 */
	public void finishUpdate(String message) {
		showProgress(false);

		mLinearLayoutFormUpdate.setVisibility(View.GONE);
		TextView textViewUpdateMsg = (TextView) findViewById(R.id.textView_AfterUpdateMessage);
		textViewUpdateMsg.setText(message);
		textViewUpdateMsg.setVisibility(View.VISIBLE);
	}
}
