/*
 * Shows the sign-up splash screen and sends the user down one of five paths: Facebook login, email
 * registration, the terms page, invitation-code entry, or using the app without signing in. On
 * Facebook success, a Graph "me" request fills the fb_* fields, then FacebookUserLoginTask posts
 * them to the server, and afterProcess either records the login and opens ListWatchesActivity or
 * asks for another email. That email dialog reruns the task with the same stored fb_* fields.
 * Button texts are filled from dictionary words by GetSplashStringTask after onCreate, and
 * showProgress toggles between the spinner and the content views on every step of the login flow.
 */
package com.cyvevio.androidapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;
import com.cyvevio.util.L;
import com.cyvevio.util.TPAddLog;
import com.cyvevio.util.TPUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity lives through the whole login attempt, so the fb_* fields stay valid between the
 * Graph callback and a later retry from the email dialog.
 */
public class RegisterSplashActivity extends Activity {

    /**
     * Must receive every onActivityResult call, otherwise the FacebookCallback registered on the
     * login button never fires.
     */
    CallbackManager callbackManager;
    /**
     * Used to log out of Facebook whenever the server rejects a login, so the next button press
     * starts a fresh Facebook session.
     */
    LoginManager fbLoginManager;

	// **********************************
	// for HTTP
	// **********************************
	// CookieStore
	PersistentCookieStore mCookieStore;
    /**
     * Source of the user language, the stored invitation code and the dictionary words, and it is
     * also passed to the HTTP client and to every TPAddLog task.
     */
    TPSharedPreferences mTPPrefs;

	private View mLinearBodyView;
	private View mLinearBottomView;
	private View mProgressView;

    /**
     * The fb_* fields default to empty strings rather than null, so they can always be sent as
     * request parameters and tested with equals or isEmpty.
     */
    private String fb_id = "";
    private String fb_email = "";
    private String fb_name = "";
    private String fb_first_name = "";
    private String fb_last_name = "";
    private String fb_gender = "";
    private String fb_timezone = "";
    private String fb_locale = "";
    private String fb_user_currency = "";

    private FirebaseAnalytics mFirebaseAnalytics;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d("onCreate start");

        // for Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The event is logged with an empty parameter bundle.
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("register_splash", bundle);

        // for HTTP request
        mTPPrefs = new TPSharedPreferences(getBaseContext());
        mCookieStore = new PersistentCookieStore(getApplicationContext());
        // Needs to run before setContentView, because the layout inflates a LoginButton that
        // depends on the initialized SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_register_splash);
        ActionBar mActionBar = getActionBar();
        mActionBar.hide();

        // These three views must be assigned before GetSplashStringTask finishes, because its
        // onPostExecute calls showProgress, which touches all of them.
        mLinearBodyView = findViewById(R.id.linear_body);
        mLinearBottomView = findViewById(R.id.linear_bottom);
        mProgressView = findViewById(R.id.login_progress);

        // Started before the listeners are attached, but onPostExecute only runs later on the UI
        // thread, after onCreate has returned.
        GetSplashStringTask splashStringTask = new GetSplashStringTask();
        splashStringTask.execute();

        fbLoginManager = LoginManager.getInstance();
		callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton)findViewById(R.id.fb_login_button);
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
                // Hides the body while the Graph request and the server call run; each branch
                // after this must end in showProgress(false) or in a task that calls it.
                showProgress(true);
				GraphRequest request = GraphRequest.newMeRequest(
					loginResult.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(
							JSONObject object,
							GraphResponse response) {
                            L.d(response.toString());
                            JSONObject res_json = response.getJSONObject();
                            // A response without JSON restores the screen and stops here, so no
                            // server login is attempted.
                            if (res_json == null) {
                                showProgress(false);
                                return;
                            }
                            // Clears values from an earlier attempt, so a field this profile lacks
                            // is sent as empty rather than left over from before.
                            fb_id = "";
                            fb_email = "";
                            fb_name = "";
                            fb_first_name = "";
                            fb_last_name = "";
                            fb_gender = "";
                            fb_timezone = "";
                            fb_locale = "";
                            fb_user_currency = "";
                            try {
                                // "id" is read without a has check; if it is missing, getString
                                // throws, the catch leaves the remaining fields empty, and the
                                // task below still runs.
                                fb_id = res_json.getString("id");
                                if(res_json.has("email")) {
                                    fb_email = res_json.getString("email");
                                }
                                if(res_json.has("name")) {
                                    fb_name = res_json.getString("name");
                                }
                                if(res_json.has("first_name")) {
                                    fb_first_name = res_json.getString("first_name");
                                }
                                if(res_json.has("last_name")) {
                                    fb_last_name = res_json.getString("last_name");
                                }
                                if(res_json.has("gender")) {
                                    fb_gender = res_json.getString("gender");
                                }
                                if(res_json.has("timezone")) {
                                    fb_timezone = res_json.getString("timezone");
                                }
                                if(res_json.has("locale")) {
                                    fb_locale = res_json.getString("locale");
                                }
                                // Only the nested user_currency value is read from the currency
                                // object; every other key inside it is ignored.
                                if(res_json.has("currency")) {
                                    JSONObject currencyJson = res_json.getJSONObject("currency");
                                    if(currencyJson.has("user_currency")) {
                                        fb_user_currency = currencyJson.getString("user_currency");
                                    }
                                }
                            } catch (JSONException e) {
                                // NOTHING TODO
                            }
                            // The last argument is an empty alternative email; only the retry from
                            // showAlertDialogForEmail fills it in.
                            FacebookUserLoginTask fbLoginTask = new FacebookUserLoginTask(
                                    fb_id, fb_email, fb_name, fb_first_name, fb_last_name,
                                    fb_gender, fb_timezone, fb_locale, fb_user_currency, "");
                            fbLoginTask.execute();
						}
					});
				Bundle parameters = new Bundle();
				// The Graph API returns only the fields listed here, so each key read in
				// onCompleted must also appear in this list.
				parameters.putString("fields", "id,email,first_name,last_name,gender,locale,name,timezone,currency");
                // Maps the app language to a Graph locale so the returned names come back
                // localized; for example "zh-tw" becomes "zh_TW". Any other language, including
                // "en", sets no locale parameter.
                if(mTPPrefs.getTPUserLang().equals("ja")) {
                    parameters.putString("locale", "ja_JP");
                } else if(mTPPrefs.getTPUserLang().equals("zh-cn")) {
                    parameters.putString("locale", "zh_CN");
                } else if(mTPPrefs.getTPUserLang().equals("zh-tw")) {
                    parameters.putString("locale", "zh_TW");
                } else if(mTPPrefs.getTPUserLang().equals("id")) {
                    parameters.putString("locale", "id_ID");
                } else if(mTPPrefs.getTPUserLang().equals("ko")) {
                    parameters.putString("locale", "ko_KR");
                }
                request.setVersion("v2.12");
				request.setParameters(parameters);
				// Returns at once; onCompleted above runs when the response arrives.
				request.executeAsync();
			}
			@Override
			public void onCancel() {
				L.d("fb login was canceled");
                // Cancel and error both only bring the body back; no server call is made.
                showProgress(false);
			}
			@Override
			public void onError(FacebookException exception) {
				L.d("fb login got error");
                showProgress(false);
			}
		});
		List<String> arrayList = Arrays.asList("email,public_profile");
		loginButton.setReadPermissions(arrayList);

		Button email_sign_up_button = (Button)findViewById(R.id.email_sign_up_button);
		email_sign_up_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Logs the click and opens registration without calling finish, so the back button
                // returns to this splash.
                TPAddLog addLogTask = new TPAddLog(getApplicationContext(), mTPPrefs, "splash", "email btn clicked.");
                addLogTask.execute();
				Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
				startActivity(intent);
			}
		});

		Button kiyaku_button = (Button)findViewById(R.id.kiyaku_button);
		kiyaku_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TPAddLog addLogTask = new TPAddLog(getApplicationContext(), mTPPrefs, "splash", "kiyaku btn clicked.");
                addLogTask.execute();
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                // "ja" gets its own terms site and "en" keeps the default; any other code is
                // inserted as a path segment, e.g. "ko" yields the default host followed by
                // "ko/page/terms/".
                String userLang = mTPPrefs.getTPUserLang();
                String url = "https://watchshop.example/page/terms/";
                if(userLang.equals("ja")) {
                    url = "https://watchshop-jp.example/buyerpage/kiyaku/";
                } else if(!userLang.equals("en")) {
                    url = "https://watchshop.example/" + userLang + "/page/terms/";
                }
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});

		Button not_now_button = (Button)findViewById(R.id.not_now_button);
		not_now_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TPAddLog addLogTask = new TPAddLog(getApplicationContext(), mTPPrefs, "splash", "use without signin clicked.");
                addLogTask.execute();
				Intent intent = new Intent(getApplicationContext(), ListWatchesActivity.class);
				startActivity(intent);
                // finish removes the splash, so the back button from the list does not return
                // here.
                finish();
			}
		});
        L.d("onCreate end");
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Checked in onResume rather than onCreate, so returning from RegisterInvitationActivity
        // shows a code that was just saved. An empty string means no code is stored.
        String invitationCode = mTPPrefs.getInvitationCode();
        if(!invitationCode.isEmpty()) {
            Button button_with_invitation = (Button)findViewById(R.id.button_with_invitation);
            button_with_invitation.setVisibility(View.GONE);
            TextView tvInvitationCode = (TextView)findViewById(R.id.tv_invitationCode);
            // The dictionary label and the code are shown on two lines in place of the hidden
            // invitation button.
            tvInvitationCode.setText(mTPPrefs.getDictionaryWord("wrd_invitation_code") + "\n" + invitationCode);
            tvInvitationCode.setVisibility(View.VISIBLE);
        }
        TPAddLog addLogTask = new TPAddLog(getApplicationContext(), mTPPrefs, "splash", "onResume finished.");
        addLogTask.execute();
    }

	/**
	 * The progress view and the two content views are always shown in opposite states: true shows
	 * only the spinner, false shows only the body and bottom.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLinearBodyView.setVisibility(show ? View.GONE : View.VISIBLE);
		mLinearBottomView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Writes the "fb_login btn clicked." log entry for every result delivered here, then
		// forwards the result to callbackManager, which triggers the FacebookCallback.
		super.onActivityResult(requestCode, resultCode, data);
        TPAddLog addLogTask = new TPAddLog(getApplicationContext(), mTPPrefs, "splash", "fb_login btn clicked.");
        addLogTask.execute();
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Sets the server-supplied texts only when "error" is "0" and "use_splash" is "1"; every other
     * outcome opens ListWatchesActivity and finishes. For example, error "0" with use_splash "0"
     * skips straight to the list.
     */
    public void addItemFromJson(JSONObject rootObject) {
        boolean splashDisplayed = false;
        try {
            String err = rootObject.getString("error");
            if(err.equals("0")) {
                String use_splash = rootObject.getString("use_splash");
                if(use_splash.equals("1")) {
                    // If any of these four keys is missing, getString throws before any text is
                    // set, and the catch leaves splashDisplayed false.
                    String wrd_signup_with_email = rootObject.getString("wrd_signup_with_email");
                    String wrd_signup_mean_agree_terms = rootObject.getString("wrd_signup_mean_agree_terms");
                    String wrd_already_user_or_use_without_signin = rootObject.getString("wrd_already_user_or_use_without_signin");
                    String wrd_you_have_invite_code = rootObject.getString("wrd_you_have_invite_code");

                    Button email_sign_up_button = (Button)findViewById(R.id.email_sign_up_button);
	                email_sign_up_button.setText(wrd_signup_with_email);

                    Button kiyaku_button = (Button)findViewById(R.id.kiyaku_button);
	                kiyaku_button.setText(wrd_signup_mean_agree_terms);

                    // The invitation button is set up only when no code is stored; onResume covers
                    // the case where a code exists by hiding this button.
                    String invitationCode = mTPPrefs.getInvitationCode();
                    if(invitationCode.isEmpty()) {
                        Button invitationButton = (Button)findViewById(R.id.button_with_invitation);
	                    invitationButton.setText(wrd_you_have_invite_code);
	                    invitationButton.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
                                TPAddLog addLogTask = new TPAddLog(getApplicationContext(), mTPPrefs, "splash", "register invitation code clicked.");
                                addLogTask.execute();
			                    Intent intent = new Intent(getApplicationContext(), RegisterInvitationActivity.class);
			                    startActivity(intent);
		                    }
	                    });
                        invitationButton.setVisibility(View.VISIBLE);
                    }

                    Button not_now_button = (Button)findViewById(R.id.not_now_button);
	                not_now_button.setText(wrd_already_user_or_use_without_signin);

                    showProgress(false);
                    splashDisplayed = true;
                }

            }
        } catch (JSONException e) {
            // NOTHING TODO
        }
        // Reached both on a non-splash answer and after a JSONException, so bad data never leaves
        // the user on a hidden splash.
        if(!splashDisplayed) {
            Intent intent = new Intent(getApplicationContext(), ListWatchesActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Ignores rootObject and reads every label from the dictionary words in mTPPrefs.
     */
    public void addItemFromJsonByDictionary(JSONObject rootObject) {
        Button email_sign_up_button = (Button)findViewById(R.id.email_sign_up_button);
	    email_sign_up_button.setText(mTPPrefs.getDictionaryWord("wrd_signup_with_email"));
        L.d("wrd_signup_with_email = " + mTPPrefs.getDictionaryWord("wrd_signup_with_email"));

        Button kiyaku_button = (Button)findViewById(R.id.kiyaku_button);
	    kiyaku_button.setText(mTPPrefs.getDictionaryWord("wrd_signup_mean_agree_terms"));

        String invitationCode = mTPPrefs.getInvitationCode();
        // Same rule as in addItemFromJson: the button is offered only while no invitation code is
        // stored.
        if(invitationCode.isEmpty()) {
            Button invitationButton = (Button)findViewById(R.id.button_with_invitation);
	        invitationButton.setText(mTPPrefs.getDictionaryWord("wrd_you_have_invite_code"));
	        invitationButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
                    TPAddLog addLogTask = new TPAddLog(getApplicationContext(), mTPPrefs, "splash", "register invitation code clicked.");
                    addLogTask.execute();
			        Intent intent = new Intent(getApplicationContext(), RegisterInvitationActivity.class);
			        startActivity(intent);
		        }
	        });
            invitationButton.setVisibility(View.VISIBLE);
        }

        Button not_now_button = (Button)findViewById(R.id.not_now_button);
	    not_now_button.setText(mTPPrefs.getDictionaryWord("wrd_already_user_or_use_without_signin"));

        // Shows the body and bottom views and hides the spinner, once the labels have been set.
        showProgress(false);
    }

    /**
     * Shown after the server answers error "22". Submitting reruns the login with the stored fb_*
     * fields plus the typed email, which afterProcess uses when the Graph email is empty.
     */
    public void showAlertDialogForEmail(String message) {
        final EditText emailEditText = new EditText(this);
        // Combines the text class with the email-address variation, which gives an email-oriented
        // keyboard.
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        emailEditText.setHint("you@email.com");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setView(emailEditText);
        alertDialogBuilder.setPositiveButton(mTPPrefs.getDictionaryWord("word_submit"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The spinner stays up until the rerun task's afterProcess or onCancelled hides
                // it.
                showProgress(true);
                String email_altenative = emailEditText.getText().toString();
                FacebookUserLoginTask fbLoginTask = new FacebookUserLoginTask(
                        fb_id, fb_email, fb_name, fb_first_name, fb_last_name,
                        fb_gender, fb_timezone, fb_locale, fb_user_currency, email_altenative);
                fbLoginTask.execute();
            }
        });
        alertDialogBuilder.setNegativeButton(mTPPrefs.getDictionaryWord("msg_cancel"), new DialogInterface.OnClickListener() {
                // Cancel does nothing more, because showProgress(false) already ran before the
                // dialog opened.
                public void onClick(DialogInterface dialog, int whichButton) {
                    // NOTHING TO DO
                }
            });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Restores the body so the screen behind the dialog is not left on the spinner.
        showProgress(false);
        alertDialog.show();
    }

    /**
     * Opens the list, logs a Firebase "login" event, shows the server message as a long toast, and
     * then closes the splash.
     */
    public void finishSignIn(String message, TPSharedPreferences mTPPrefs, Context context) {
        Intent intent = new Intent(getApplicationContext(), ListWatchesActivity.class);
        startActivity(intent);
        // for Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        final Bundle mBundle = new Bundle();
        mFirebaseAnalytics.logEvent("login", mBundle);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

	/**
	 * Holds a fixed copy of the profile values taken at construction, so later changes to the fb_*
	 * fields do not affect a task that is already running.
	 */
	public class FacebookUserLoginTask extends AsyncTask<String, Void, JSONObject> {

		private final String mFacebookID;
		private final String mEmail;
		private final String mName;
		private final String mFirstName;
		private final String mLastName;
		private final String mGender;
		private final String mTimezone;
		private final String mLocale;
		private final String mUserCurrency;
		private final String mEmail_alternative;

		FacebookUserLoginTask(
                String facebookID,
                String email,
                String name,
                String first_name,
                String last_name,
                String gender,
                String timezone,
                String locale,
				String user_currency,
				String email_alternative) {

			mFacebookID = facebookID;
			mEmail = email;
			mName = name;
			mFirstName = first_name;
			mLastName = last_name;
			mGender = gender;
			mTimezone = timezone;
			mLocale = locale;
			mUserCurrency = user_currency;
			mEmail_alternative = email_alternative;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// A new client is built for each run and shut down after execute; session cookies
			// persist through mCookieStore.
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			tpDefaultHttpClient.setPostRequest("/userauth/fblogin_do/");

            // The invitation code is sent as act "c" with act_val only when a code is stored;
            // otherwise both parameters are left out.
            String invitationCode = mTPPrefs.getInvitationCode();
            if(!invitationCode.isEmpty()) {
                tpDefaultHttpClient.addRequestParameter("act", "c");
                tpDefaultHttpClient.addRequestParameter("act_val", invitationCode);
            }

			tpDefaultHttpClient.addRequestParameter("facebook_id", mFacebookID);
			tpDefaultHttpClient.addRequestParameter("email", mEmail);
			tpDefaultHttpClient.addRequestParameter("name", mName);
			tpDefaultHttpClient.addRequestParameter("first_name", mFirstName);
			tpDefaultHttpClient.addRequestParameter("last_name", mLastName);
			tpDefaultHttpClient.addRequestParameter("gender", mGender);
			tpDefaultHttpClient.addRequestParameter("timezone", mTimezone);
			tpDefaultHttpClient.addRequestParameter("locale", mLocale);
			tpDefaultHttpClient.addRequestParameter("user_currency", mUserCurrency);
			tpDefaultHttpClient.addRequestParameter("email_alternative", mEmail_alternative);

			// Runs on the background thread; afterProcess then handles the result on the UI
			// thread.
			JSONObject rootObject = tpDefaultHttpClient.execute();
			tpDefaultHttpClient.shutdown();

			return rootObject;
		}

		@Override
		protected void onPostExecute(JSONObject rootObject) {
			afterProcess(rootObject);
		}

		protected void afterProcess(JSONObject rootObject) {
			try {
				// Both keys are required; if either is missing, the catch below shows the
				// exception message in an alert.
				final String error = rootObject.getString("error");
				final String message = rootObject.getString("error_message");
				if(error.equals("0")) {
                    String loginName = mName;
                    // Falls back to last name, a space, then first name; e.g. last "Smith" and
                    // first "Jo" give "Smith Jo". If both are empty, the result is a single space.
                    if(mName.isEmpty()) { loginName = mLastName + " " + mFirstName; }
					// Prefers the email from the Graph profile; when it is empty, the login is
					// recorded with the email typed in the dialog.
					if(!mEmail.equals("")) {
						mTPPrefs.logInDo(loginName, mEmail);
						finishSignIn(message, mTPPrefs, getApplicationContext());
					} else {
						mTPPrefs.logInDo(loginName, mEmail_alternative);
						finishSignIn(message, mTPPrefs, getApplicationContext());
					}
                    // Clears the code after a successful login so it is not sent again. This runs
                    // after finishSignIn, since finish only schedules the close.
                    mTPPrefs.setInvitationCode("");
				} else if(error.equals("22")) {
                    showProgress(false);
                    fbLoginManager.logOut();
					showAlertDialogForEmail(message);
				} else {
                    // Every other server error restores the screen, logs out of Facebook, and
                    // shows the server message.
                    showProgress(false);
                    fbLoginManager.logOut();
					TPUtil.showAlertDialog("", message, RegisterSplashActivity.this);
				}
			} catch(JSONException e) {
                showProgress(false);
				TPUtil.showAlertDialog("", e.getMessage(), RegisterSplashActivity.this);
			}
		}

		@Override
		protected void onCancelled() {
			// Restores the body if the task is cancelled, since afterProcess never runs in that
			// case.
			showProgress(false);
		}
	}

	/**
	 * Builds an empty JSONObject off the UI thread and passes it to addItemFromJsonByDictionary on
	 * the UI thread, which takes its labels from mTPPrefs instead.
	 */
	public class GetSplashStringTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject rootObject = new JSONObject();
			return rootObject;
		}
		@Override
		protected void onPostExecute(JSONObject rootObject) {
            addItemFromJsonByDictionary(rootObject);
        }
	}

}
