/*
 * Runs a registration screen that shows a progress bar, fetches the country list on a background
 * task, fills a spinner with it and preselects a country from the user's language or currency
 * settings. All visible text is looked up by key in the preferences dictionary. An "add_more"
 * extra of "1" reveals address and phone fields, which then become required. Submitting checks
 * every field locally, then posts them with any stored invitation code on a second background
 * task, and mAuthTask stays set while that request is pending so repeated taps are ignored. The
 * server's error code decides which field shows the returned message; success logs the user in and
 * shows a message with a button that starts the next action and closes the screen.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.KeyValuePair;
import com.cyvevio.util.KeyValuePairArrayAdapter;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays a registration screen to the user.
 */
public class RegisterActivity extends TPBaseActivity {

    /**
     * Country entries built from the server reply, each keyed by country code with the English
     * name as value. The list is sorted in place and then handed to the spinner adapter as its
     * backing list, so its order is the spinner's order.
     */
    List<KeyValuePair> list_data = new ArrayList<>();

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mFirstnameView;
    private EditText mLastnameView;
    private ProgressBar mProgressView;
    private LinearLayout mRegisterFormView;
    private TextView mAfterMsgView;
    private Button mAfterActionBtn;

    // More
    private EditText mZipView;
    private EditText mStreetView;
    private EditText mCityView;
    private EditText mStateView;
    private EditText mTelView;
    /**
     * True only when the launching intent carries "add_more" equal to "1". It decides whether the
     * five extra fields are reset, checked and sent.
     */
    private boolean mAddMore;


    /**
     * Set when a registration request starts and cleared in afterProcess or onCancelled.
     * attemptRegister returns at once while it is non-null, so only one request can be pending at
     * a time.
     */
    private UserRegisterTask mAuthTask = null;
    private Spinner mCountrySpinner = null;
    /**
     * Key of the country the spinner last reported as selected. It is written by the selection
     * listener, read when the register task is built, and stays null until the spinner reports a
     * selection.
     */
    private String mCountryCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // mActionBar and mTPPrefs are not declared here, so they are inherited from
        // TPBaseActivity. Labels are fetched by dictionary key so they follow the user's language.
        mActionBar.setTitle(mTPPrefs.getDictionaryWord("register"));

        // Set up the register form.
        mRegisterFormView = (LinearLayout)findViewById(R.id.register_form);
        mProgressView = (ProgressBar) findViewById(R.id.register_progress);
        mCountrySpinner = (Spinner)findViewById(R.id.spinner_country);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mFirstnameView = (EditText) findViewById(R.id.firstName);
        mLastnameView = (EditText) findViewById(R.id.lastName);
        mAfterMsgView = (TextView)findViewById(R.id.afterRegisterMessage);
        mAfterActionBtn = (Button)findViewById(R.id.afterAction_button);


        // The form stays hidden until the country list arrives; addItemFromJson shows it again in
        // every outcome, including a caught exception.
        showProgress(true);

        // Get countries
        GetCountriesTask asyncTask = new GetCountriesTask();
        // The string argument is not read by doInBackground. The request runs off the UI thread,
        // and onPostExecute hands the reply back on the UI thread.
        asyncTask.execute("");

        mEmailView.setHint( mTPPrefs.getDictionaryWord("email") );
        mPasswordView.setHint( mTPPrefs.getDictionaryWord("password") );

        String addEnglishHint = "";
        // For any language except "ja", the name hints get a suffix: the "wrd_english" word in
        // parentheses, appended with no space. For "ja" the suffix stays empty and the hints are
        // the bare words.
        if( !mTPPrefs.getTPUserLang().equals("ja") ){
            addEnglishHint = "(" + mTPPrefs.getDictionaryWord("wrd_english") + ")";
        }
        mFirstnameView.setHint( mTPPrefs.getDictionaryWord("first_name") + addEnglishHint );
        mLastnameView.setHint( mTPPrefs.getDictionaryWord("last_name") + addEnglishHint );

        TextView country = (TextView)findViewById(R.id.textView_Address);
        country.setText( mTPPrefs.getDictionaryWord("country") );

        CheckBox agreetoTP = (CheckBox)findViewById(R.id.checkbox_agree_tp);
        agreetoTP.setText( mTPPrefs.getDictionaryWord("i_agree_to_agreement") );

        Button register =(Button)findViewById(R.id.register_button);
        register.setText( mTPPrefs.getDictionaryWord("register") );

        Button tpAgreeButton = (Button)findViewById(R.id.tp_agreement_button);
        tpAgreeButton.setText( mTPPrefs.getDictionaryWord("tp_agreement") );
        tpAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in whatever app handles ACTION_VIEW for this URI.
                Uri uri = Uri.parse("https://app.example/page/terms/");
                Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                startActivity(intent);
            }
        });

        // The listener is a field initialised at declaration, so it already exists when onCreate
        // attaches it here.
        mCountrySpinner.setOnItemSelectedListener(Spinner_Country_OnItemSelectedListener);

        // More
        mAddMore = false;
        mZipView = (EditText)findViewById(R.id.zip);
        mStreetView = (EditText)findViewById(R.id.street);
        mCityView = (EditText)findViewById(R.id.city);
        mStateView = (EditText)findViewById(R.id.state);
        mTelView = (EditText)findViewById(R.id.tel);
        String addMoreStr = getIntent().getStringExtra("add_more");
        // The null check covers a missing extra, and only the exact string "1" turns on the extra
        // fields. Otherwise their visibility is left as the layout sets it and their hints are not
        // set.
        if( addMoreStr != null && !addMoreStr.isEmpty() && addMoreStr.equals("1") ) {
            mAddMore = true;
            mZipView.setHint( mTPPrefs.getDictionaryWord("zip_number") );
            mZipView.setVisibility(View.VISIBLE);
            mStreetView.setHint( mTPPrefs.getDictionaryWord("street") );
            mStreetView.setVisibility(View.VISIBLE);
            mCityView.setHint( mTPPrefs.getDictionaryWord("city") );
            mCityView.setVisibility(View.VISIBLE);
            mStateView.setHint( mTPPrefs.getDictionaryWord("state") );
            mStateView.setVisibility(View.VISIBLE);
            mTelView.setHint( mTPPrefs.getDictionaryWord("tel") );
            mTelView.setVisibility(View.VISIBLE);
        }


        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        /**
         * agreement to the terms enables the register button
         */
        final Button buttonRegister = (Button) findViewById(R.id.register_button);
        // The checkbox's click listener is the only place that changes the register button's
        // enabled state, so the state before the first click comes from the layout.
        final CheckBox chkAgreeTP = (CheckBox) findViewById(R.id.checkbox_agree_tp);
        chkAgreeTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkAgreeTP.isChecked()==true){
                    buttonRegister.setEnabled(true);
                }else{
                    buttonRegister.setEnabled(false);
                }
            }
        });
    }

    /**
     * ********************************************************
     * GetCountry Task ************************************************************
     */
    public class GetCountriesTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            // The client shares the activity's cookie store and preferences. The countries
            // endpoint is posted to with no parameters, and the client is shut down before its
            // reply is returned.
            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs );
            tpDefaultHttpClient.setPostRequest( "/api/get_countries/" );

            JSONObject rootObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();

            return rootObject;
        }

        @Override
        protected void onPostExecute(final JSONObject rootObject) {
            // onPostExecute runs on the UI thread, which is where addItemFromJson updates the
            // spinner and the other views.
            addItemFromJson(rootObject);
        }
    }

    /**
     * Attempts to register the account specified by the register form.
     * If there are form errors (first name, last name, email, invalid password), the
     * errors are presented and no actual register attempt is made.
     */
    public void attemptRegister() {
        // Ignores the tap while a registration request is still pending.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mFirstnameView.setError(null);
        mLastnameView.setError(null);

        if( mAddMore ){
            // Reset errors.
            mZipView.setError(null);
            mStreetView.setError(null);
            mCityView.setError(null);
            mStateView.setError(null);
            mTelView.setError(null);
        }

        // Store values at the time of the register attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String firstname = mFirstnameView.getText().toString();
        String lastname = mLastnameView.getText().toString();

        // The extra fields are read even when hidden; their values are only checked and sent when
        // mAddMore is true.
        String zip = mZipView.getText().toString();
        String street = mStreetView.getText().toString();
        String city = mCityView.getText().toString();
        String state = mStateView.getText().toString();
        String tel = mTelView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mPasswordView;
            cancel = true;
        } else if (!TPUtil.isPasswordValid(password)) {
            mPasswordView.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEmailView;
            cancel = true;
        } else if (!TPUtil.isEmailValid(email)) {
            mEmailView.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
            focusView = mEmailView;
            cancel = true;
        }

        // Whatever reason isNameValid has for rejecting a name, the error shown is always the
        // required-field word.
        if( !TPUtil.isNameValid(firstname, 0, 0) ) {
            mFirstnameView.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mFirstnameView;
            cancel = true;
        }

        if( !TPUtil.isNameValid(lastname, 0, 0) ) {
            mLastnameView.setError( mTPPrefs.getDictionaryWord("err_field_required") );
            focusView = mLastnameView;
            cancel = true;
        }

        if( mAddMore ) {
            if (TextUtils.isEmpty(zip)) {
                mZipView.setError(mTPPrefs.getDictionaryWord("err_field_required"));
                focusView = mZipView;
                cancel = true;
            }
            if (TextUtils.isEmpty(street)) {
                mStreetView.setError( mTPPrefs.getDictionaryWord("err_field_required") );
                focusView = mStreetView;
                cancel = true;
            }
            if (TextUtils.isEmpty(city)) {
                mCityView.setError( mTPPrefs.getDictionaryWord("err_field_required") );
                focusView = mCityView;
                cancel = true;
            }
            if (TextUtils.isEmpty(state)) {
                mStateView.setError( mTPPrefs.getDictionaryWord("err_field_required") );
                focusView = mStateView;
                cancel = true;
            }
            if (TextUtils.isEmpty(tel)) {
                mTelView.setError( mTPPrefs.getDictionaryWord("err_field_required") );
                focusView = mTelView;
                cancel = true;
            }
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt register and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user register attempt.
            showProgress(true);
            // The country code is taken at submit time from the spinner's last reported selection.
            mAuthTask = new UserRegisterTask(email, password, firstname, lastname, mCountryCode,
                                             mAddMore, zip, street, city, state, tel);
            mAuthTask.execute("");
        }
    }



    /**
     * ********************************************************
     * Register Task ************************************************************
     */
    public class UserRegisterTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * The task keeps its own copies of the form values taken at submit time, so the background
         * thread never reads the views.
         */
        private final String mEmail;
        private final String mPassword;
        private final String mFirstname;
        private final String mLastname;
        private final String mCountryCode;
        // More
        private final boolean mAddMore;
        private final String mZip;
        private final String mStreet;
        private final String mCity;
        private final String mState;
        private final String mTel;

        UserRegisterTask(String email, String password, String firstName, String lastName,
                         String countryCode, boolean addMore, String zip, String street,
                         String city, String state, String tel ) {
            mEmail = email;
            mPassword = password;
            mFirstname = firstName;
            mLastname = lastName;
            mCountryCode = countryCode;
            mAddMore = addMore;
            mZip = zip;
            mStreet = street;
            mCity = city;
            mState = state;
            mTel = tel;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs );
            tpDefaultHttpClient.setPostRequest( "/userauth/createdo/" );

            // Register invitation code
            String invitationCode = mTPPrefs.getInvitationCode();
            // The invitation code comes from preferences, where RegisterInvitationActivity stores
            // it. It is sent as "coupon_str" only when non-empty, and afterProcess clears it after
            // a successful registration.
            if( !invitationCode.isEmpty() ) {
                tpDefaultHttpClient.addRequestParameter( "coupon_str", invitationCode );
            }

            tpDefaultHttpClient.addRequestParameter( "email", mEmail );
            tpDefaultHttpClient.addRequestParameter( "password", mPassword );
            tpDefaultHttpClient.addRequestParameter( "firstname_kanji", mFirstname );
            tpDefaultHttpClient.addRequestParameter( "lastname_kanji", mLastname );
            tpDefaultHttpClient.addRequestParameter( "country", mCountryCode );
            // The "kiyaku" parameter is always sent as "1". Submission is only reachable through
            // the register button, which the checkbox click listener enables only when the box is
            // checked.
            tpDefaultHttpClient.addRequestParameter( "kiyaku", "1" );

            // More info
            if( mAddMore ) {
                // The server is told about the extra fields with "add_more" set to "1", mirroring
                // the intent extra that revealed them.
                tpDefaultHttpClient.addRequestParameter( "add_more", "1" );
                tpDefaultHttpClient.addRequestParameter( "zip", mZip);
                tpDefaultHttpClient.addRequestParameter( "street", mStreet);
                tpDefaultHttpClient.addRequestParameter( "city", mCity);
                tpDefaultHttpClient.addRequestParameter( "state", mState);
                tpDefaultHttpClient.addRequestParameter( "tel", mTel);
            }

            JSONObject rootObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();

            return rootObject;
        }

        @Override
        protected void onPostExecute(final JSONObject rootObject) {
            afterProcess( rootObject );
        }

        protected void afterProcess(final JSONObject rootObject) {
            // Cleared first, before any parsing, so a new submit is possible after every outcome,
            // including a JSON error.
            mAuthTask = null;

            try {
                // Both keys are read before branching; a missing key throws JSONException and goes
                // to the catch block, even when the error is "0".
                String error = rootObject.getString("error");
                String message = rootObject.getString( "error_message" );

                if(error.equals("0")){ // no error, success
                    // The login name is ordered by language. With first name "Anna" and last name
                    // "Berg", "ja" gives "Berg Anna" and any other language gives "Anna Berg".
                    String loginName = mFirstname + " " + mLastname;
                    if( mTPPrefs.getTPUserLang().equals("ja") ){
                        loginName = mLastname + " " + mFirstname;
                    }
                    mTPPrefs.logInDo( loginName, mEmail );
                    // Clearing the stored code keeps it from being sent with a later registration
                    // and hides its label the next time this screen loads.
                    mTPPrefs.setInvitationCode( "" );
                    // The success path does not call showProgress(false). finishRegister hides the
                    // progress bar itself while the form stays hidden, leaving only the message
                    // and the next-action button.
                    finishRegister( message );
                }else if( error.equals("21") ){
                    mEmailView.setError(message);
                    mEmailView.requestFocus();
                    showProgress(false);
                }else if( error.equals("22") ){
                    mEmailView.setError(message);
                    mEmailView.requestFocus();
                    showProgress(false);
                }else if( error.equals("23") ){  // password
                    mPasswordView.setError(message);
                    mPasswordView.requestFocus();
                    showProgress(false);
                }else if( error.equals("24") ){  // first name
                    mFirstnameView.setError(message);
                    mFirstnameView.requestFocus();
                    showProgress(false);
                }else if( error.equals("25") ){  // last name
                    mLastnameView.setError(message);
                    mLastnameView.requestFocus();
                    showProgress(false);
                }else if( error.equals("27") ){  // 郵便番号
                    mZipView.setError( message );
                    mZipView.requestFocus();
                    showProgress(false);
                }else if( error.equals("28") ){  // street
                    mStreetView.setError( message );
                    mStreetView.requestFocus();
                    showProgress(false);
                }else if( error.equals("29") ){  // city
                    mCityView.setError( message );
                    mCityView.requestFocus();
                    showProgress(false);
                }else if( error.equals("30") ){  // state
                    mStateView.setError( message );
                    mStateView.requestFocus();
                    showProgress(false);
                }else if( error.equals("31") ){  // tel
                    mTelView.setError( message );
                    mTelView.requestFocus();
                    showProgress(false);
                }else{
                    mEmailView.setError(message);
                    mEmailView.requestFocus();
                    showProgress(false);
                }
            }catch (JSONException e) {
                // This fixed English text is not looked up in the dictionary; it appears on the
                // password field whenever the reply lacks "error" or "error_message".
                mPasswordView.setError( "Temporary not login. retry later." );
                mPasswordView.requestFocus();
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled. It clears the
            // pending-request marker and shows the form again so the user can resubmit.
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Shows the progress UI and hides the register form.
     */
    public void showProgress(final boolean show) {
        // The progress bar and the form are always set to opposite states: one visible, the other
        // gone.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mRegisterFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }





    /**  ******** process after getting country ****************************************/
    protected void addItemFromJson(JSONObject rootObject) {

        JSONObject jsonObj = new JSONObject();

        try {
            // Uses the same convention as the register reply: an "error" of "0" means success.
            String error = rootObject.getString("error");

            if(error.equals("0")){ // no error, success
                JSONObject countriesObj = rootObject.getJSONObject( "countries" );

                String countryCode, name_en;
                JSONObject country;
                KeyValuePair map_kv;

                // get Iterator as List
                Iterator<?> keys =  countriesObj.keys();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    countryCode = key;
                    country = countriesObj.getJSONObject( countryCode );

                    // Only the "en" name of each country is used for the spinner label, whatever
                    // the user's language.
                    name_en = country.getString("en");

                    map_kv = new KeyValuePair( countryCode, name_en );
                    list_data.add( map_kv );
                }
                Collections.sort( list_data, new CountryComparator() );

                KeyValuePairArrayAdapter adapter;
                adapter = new KeyValuePairArrayAdapter( RegisterActivity.this, android.R.layout.simple_spinner_item, list_data );
                adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
                // Setting the adapter makes the spinner report a selection, which runs the
                // listener and fills mCountryCode.
                mCountrySpinner.setAdapter(adapter);

                // Preselect a country from the user's language or currency settings
                String user_lang = mTPPrefs.getTPUserLang().toLowerCase();
                String currMain = mTPPrefs.getCurrencyMain().toLowerCase();
                String currSub = mTPPrefs.getCurrencySub().toLowerCase();

                if(user_lang.equals("de") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("DEU"));
                }else if(user_lang.equals("fr") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("FRA"));
                }else if(user_lang.equals("it") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("ITA"));
                }else if(user_lang.equals("ja") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("JPN"));
                }else if( currMain.equals("jpy") ){
                    mCountrySpinner.setSelection(adapter.getPosition("JPN"));
                }else if( currSub.equals("aud") ){
                    mCountrySpinner.setSelection(adapter.getPosition("AUS"));
                }else if( currSub.equals("cad") ){
                    mCountrySpinner.setSelection(adapter.getPosition("CAN"));
                }else if( currSub.equals("chf") ){
                    mCountrySpinner.setSelection(adapter.getPosition("CHE"));
                }else if( currSub.equals("cny") ){
                    mCountrySpinner.setSelection(adapter.getPosition("CHN"));
                }else if( currSub.equals("gbp") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("GBR"));
                }else if( currSub.equals("hkd") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("HKG"));
                }else if( currSub.equals("krw") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("KOR"));
                }else if( currSub.equals("myr") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("MYS"));
                }else if( currSub.equals("nzd") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("NZL"));
                }else if( currSub.equals("php") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("PHL"));
                }else if( currSub.equals("rub") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("RUS"));
                }else if( currSub.equals("sar") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("SAU"));
                }else if( currSub.equals("sgd") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("SGP"));
                }else if( currSub.equals("thb") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("THA"));
                }else if( currSub.equals("twd") ) {
                    mCountrySpinner.setSelection(adapter.getPosition("TWN"));
                }else if( currMain.equals("usd") ){
                    mCountrySpinner.setSelection(adapter.getPosition("USA"));
                }

                // register invitation code
                String invitationCode = mTPPrefs.getInvitationCode();
                // The invitation code label is shown under the form only when a code is stored;
                // the label text is the dictionary word, a newline, then the code.
                if( !invitationCode.isEmpty() ) {
                    TextView tvInvitationCode = (TextView) findViewById(R.id.tv_invitationCode);
                    tvInvitationCode.setText( mTPPrefs.getDictionaryWord("wrd_invitation_code") + "\n" + invitationCode );
                    tvInvitationCode.setVisibility(View.VISIBLE);
                }
            }
            else if(rootObject.has( "error_message" )){
                TPUtil.showAlertDialog("", rootObject.getString( "error_message" ), this);
            }
        } catch (Exception e) {
            // Any exception, such as a missing key or a country entry that is not an object, is
            // only logged. Entries added before it stay in list_data, but if the exception comes
            // before the adapter is set, the spinner stays empty.
            L.d("error is" + e.getMessage());
        }

        // finish animation
        showProgress(false);
    }

    private AdapterView.OnItemSelectedListener Spinner_Country_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The selected item is read from the spinner rather than from position, and its key is
            // the country code stored by addItemFromJson.
            KeyValuePair item = (KeyValuePair)mCountrySpinner.getSelectedItem();
            mCountryCode = item.getKey();

            // Only for "ja" users, the spinner is painted orange when the country is not JPN and
            // given the fixed colour below when it is JPN. For other languages the background is
            // never changed.
            if( mTPPrefs.getTPUserLang().equals("ja") ){
                if( !mCountryCode.equals("JPN") ){
                    int int_orange = getResources().getColor(R.color.orange);
                    mCountrySpinner.setBackgroundColor(int_orange);
                }
                else{
                    mCountrySpinner.setBackgroundColor( Color.parseColor("#fff3f3f3") );
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            L.d("spinner not changed ");
        }
    };


    /**
     * Only the progress bar is hidden here; the form was already hidden by showProgress(true) in
     * attemptRegister, so the screen now shows just the message and the button.
     */
    private void finishRegister(final String message){
        mProgressView.setVisibility( View.GONE );
        mAfterMsgView.setText(message);
        mAfterMsgView.setVisibility(View.VISIBLE);
        mAfterActionBtn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                goNextAction();
            }
        });
        mAfterActionBtn.setVisibility(View.VISIBLE);
    }

    private void goNextAction() {
        // The next screen is chosen by TPUtil from preferences. After it starts, the stored
        // after-signin action and its parameters are cleared so they are not reused, and finish
        // removes this screen from the back stack.
        Intent nextIntent = TPUtil.getNextActionIntent( mTPPrefs, getApplicationContext() );
        startActivity(nextIntent);

        // Remove after_signin_action data
        mTPPrefs.setAfterSigninAction("");
        mTPPrefs.deleteAfterSigninParams();

        // Kill the current activity
        finish();
    }

}
