/*
 * Signs the user in. attemptLogin validates both fields, and UserLoginTask posts them in the
 * background with the activity's cookie store. Back on the main thread, the task either records
 * the user and moves on, or shows the server's message under one of the fields. mAuthTask blocks a
 * second request while one is running. On success, goNextAction opens the screen that
 * TPUtil.getNextActionIntent picks from the stored after-sign-in action and its params, then
 * clears them so they take effect only once.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen: e-mail and password. After signing in it goes on to the stored after-sign-in
 * action, as RegisterActivity does after registering.
 */
public class SignInActivity extends TPBaseActivity {

    private EditText mEmailView;
    private EditText mPasswordView;
    private ProgressBar mProgressView;
    private LinearLayout mSignInFormView;

    /**
     * Non-null exactly while a sign-in request is in flight.
     */
    private UserLoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mActionBar.setTitle(mTPPrefs.getDictionaryWord("login"));

        mSignInFormView = (LinearLayout) findViewById(R.id.sign_in_form);
        mProgressView = (ProgressBar) findViewById(R.id.sign_in_progress);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mEmailView.setHint(mTPPrefs.getDictionaryWord("email"));
        mPasswordView.setHint(mTPPrefs.getDictionaryWord("password"));

        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setText(mTPPrefs.getDictionaryWord("login"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setText(mTPPrefs.getDictionaryWord("register"));
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                // The address fields the caller asked for are asked for on registering too.
                intent.putExtra("add_more", getIntent().getStringExtra("add_more"));
                startActivity(intent);
                // Finishing removes the sign-in screen from the back stack behind
                // RegisterActivity.
                finish();
            }
        });
    }

    /**
     * Checks the form as RegisterActivity does, and signs in when it is valid.
     */
    public void attemptLogin() {
        // A request is already running, so the tap is ignored.
        if (mAuthTask != null) {
            return;
        }

        // Both errors are cleared first, so only the problems found in this pass are shown.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mPasswordView;
            cancel = true;
        } else if (!TPUtil.isPasswordValid(password)) {
            mPasswordView.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
            focusView = mPasswordView;
            cancel = true;
        }

        // The email check runs after the password check and overwrites focusView, so when both
        // fields fail, both show errors and focus lands on the email field.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEmailView;
            cancel = true;
        } else if (!TPUtil.isEmailValid(email)) {
            mEmailView.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form is hidden before the task starts, so it cannot be submitted twice.
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password);
            // doInBackground ignores this argument; the email and password travel in the task's
            // own fields.
            mAuthTask.execute("");
        }
    }

    public class UserLoginTask extends AsyncTask<String, Void, JSONObject> {

        private final String mEmail;
        private final String mPassword;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            tpDefaultHttpClient.setPostRequest("/userauth/logindo/");
            tpDefaultHttpClient.addRequestParameter("email", mEmail);
            tpDefaultHttpClient.addRequestParameter("password", mPassword);

            // execute blocks on this background thread, and the client is shut down before its
            // answer goes to onPostExecute.
            JSONObject rootObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();

            return rootObject;
        }

        @Override
        protected void onPostExecute(final JSONObject rootObject) {
            // Cleared before anything else, so every outcome below allows another attempt.
            mAuthTask = null;

            try {
                // Both keys are read before the code is checked, so an answer missing either key
                // goes to the catch block, even on success.
                String error = rootObject.getString("error");
                String message = rootObject.getString("error_message");

                if (error.equals("0")) {
                    // The stored name comes from the server's answer, while the email is the one
                    // the user typed.
                    mTPPrefs.logInDo(rootObject.getString("name"), mEmail);
                    // signOutIfExpired reads the application's copy of the cookies: hand it the new ones.
                    CyvevioApplication.getCyvevioApplication().initCookie();
                    goNextAction();
                } else if (error.equals("23")) {  // password
                    mPasswordView.setError(message);
                    mPasswordView.requestFocus();
                    showProgress(false);
                } else {
                    // Every nonzero code other than 23 is shown under the email field.
                    mEmailView.setError(message);
                    mEmailView.requestFocus();
                    showProgress(false);
                }
            } catch (JSONException e) {
                // A missing key in the answer lands here, and a fixed message is shown under the
                // password field.
                mPasswordView.setError("Temporary not login. retry later.");
                mPasswordView.requestFocus();
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            // onPostExecute never runs for a cancelled task, so the guard and the form are
            // restored here instead.
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Shows the progress UI and hides the sign-in form.
     */
    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignInFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void goNextAction() {
        // The next screen is built from the stored after-sign-in action and its params, so they
        // must still be present at this point.
        Intent nextIntent = TPUtil.getNextActionIntent(mTPPrefs, getApplicationContext());
        startActivity(nextIntent);

        // They are cleared only after the intent has been built, so a later sign-in does not
        // repeat this action.
        mTPPrefs.setAfterSigninAction("");
        mTPPrefs.deleteAfterSigninParams();

        finish();
    }
}
