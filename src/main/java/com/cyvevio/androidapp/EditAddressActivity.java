/*
 * Lets a signed-in user view and edit their name, postal address, phone and fax, and pick a
 * country from a list the server supplies. On creation it shows a progress bar and starts two
 * background loads: one for the country list and one for the user's stored record. Each result is
 * handled on the UI thread, and the form is shown only after both loads have set their done flags.
 * Whichever load finishes second applies the stored country to the spinner. The update button
 * validates the fields and, if they pass, posts them in a UserUpdateTask, with mAuthTask blocking
 * a second submit until a reply or cancellation clears it.
 */
package com.cyvevio.androidapp;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
 * Holds the form views, the selected country code and the two load flags that the callbacks read
 * and write. The fields declared here are touched only from UI-thread code, because the background
 * tasks hand their results back through onPostExecute.
 */
public class EditAddressActivity extends TPBaseActivity {

    // Values for Country View
    List<KeyValuePair> list_data = new ArrayList<>();
    /**
     * Stays null until the country list has been parsed, and the user-data callback uses it only
     * when list_data is non-empty.
     */
    KeyValuePairArrayAdapter mAdapter; // adapter for Spinner
    // UI references.
    private TextView mTextViewAddress = null;
    private Spinner mCountrySpinner = null;
    /**
     * Country code from the user's stored record. It stays empty until the user load succeeds, and
     * whichever load finishes last applies it to the spinner.
     */
    private String mCountryCodeDefault = null;
    /**
     * Code of the country currently chosen in the spinner. The selection listener sets it and the
     * update sends it, so it stays empty if no country list arrived.
     */
    private String mCountryCode = null;

    private EditText mEditTextFirstName = null;
    private EditText mEditTextLastName = null;
    private EditText mEditTextZip = null;
    private EditText mEditTextState = null;
    private EditText mEditTextCity = null;
    private EditText mEditTextStreet = null;
    private EditText mEditTextTel = null;
    private EditText mEditTextFax = null;

    /**
     * Non-null while an update request is in flight. attemptUpdate returns at once while it is
     * set, and every outcome of the task resets it to null.
     */
    private UserUpdateTask mAuthTask = null;

    private LinearLayout mLinearLayoutFormUpdate = null;
    private ProgressBar mProgressView;

    // User Language
    private String mUserLang = null;

    /**
     * Each load sets its own flag when its callback ends, whether it succeeded or failed. Only the
     * callback that finds the other flag already set hides the progress bar.
     */
    private boolean mGetCountryTaskDone = false;
    private boolean mGetUserdataTaskDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get User Language
        mUserLang = mTPPrefs.getTPUserLang();

        // Only the exact code "ja" picks the Japanese layout; every other language uses the
        // default one.
        if (mUserLang.equals("ja")) {
            setContentView(R.layout.activity_edit_adress_ja);
        } else {
            setContentView(R.layout.activity_edit_adress);
        }
        mProgressView = (ProgressBar) findViewById(R.id.progressBar_Edit);
        mLinearLayoutFormUpdate = (LinearLayout) findViewById(R.id.form_update);
        // The form stays hidden until both loads below have finished.
        showProgress(true);

        // Get Objects
        TextView tv_FirstNameTitle = (TextView) findViewById(R.id.textView_FirstNameTitle);
        mEditTextFirstName = (EditText) findViewById(R.id.editText_FirstName);

        TextView tv_LastNameTitle = (TextView) findViewById(R.id.textView_LastNameTitle);
        mEditTextLastName = (EditText) findViewById(R.id.editText_LastName);


        mTextViewAddress = (TextView) findViewById(R.id.textView_Address);

        mCountrySpinner = (Spinner) findViewById(R.id.spinner_country);
        // The listener is attached before any adapter exists, so it also runs for the stored
        // country that the load callbacks select in code.
        mCountrySpinner.setOnItemSelectedListener(Spinner_Country_OnItemSelectedListener);
        mCountryCodeDefault = "";
        mCountryCode = "";

        // send HTTP request
        GetCountriesTask asyncTask = new GetCountriesTask();
        // The two requests run independently and may finish in either order. Their callbacks
        // coordinate through the done flags and mCountryCodeDefault.
        asyncTask.execute("");

        // Address
        mEditTextZip = (EditText) findViewById(R.id.editText_Zip);
        mEditTextStreet = (EditText) findViewById(R.id.editText_Street);
        mEditTextCity = (EditText) findViewById(R.id.editText_City);
        mEditTextState = (EditText) findViewById(R.id.editText_State);
        mEditTextTel = (EditText) findViewById(R.id.editText_Tel);
        mEditTextFax = (EditText) findViewById(R.id.editText_Fax);


        // send HTTP request
        GetUserdataTask asyncTaskUser = new GetUserdataTask();
        asyncTaskUser.execute();

        // Buttons
        Button buttonUpdate = (Button) findViewById(R.id.button_Update);

        // Name Headding
        String tmpStr = mTPPrefs.getDictionaryWord("first_name");
        // For languages other than English and Japanese, the heading gets the dictionary's
        // wrd_english entry appended in parentheses. The same rule is repeated below for the last
        // name and the address headings.
        if (!mUserLang.equals("en") && !mUserLang.equals("ja"))
            tmpStr += "(" + mTPPrefs.getDictionaryWord("wrd_english") + ")";
        tv_FirstNameTitle.setText(tmpStr);
        // The field hint reuses the heading text, suffix included.
        mEditTextFirstName.setHint(tmpStr);

        tmpStr = mTPPrefs.getDictionaryWord("last_name");
        if (!mUserLang.equals("en") && !mUserLang.equals("ja"))
            tmpStr += "(" + mTPPrefs.getDictionaryWord("wrd_english") + ")";
        tv_LastNameTitle.setText(tmpStr);
        mEditTextLastName.setHint(tmpStr);

        // Address
        mEditTextZip.setHint(mTPPrefs.getDictionaryWord("zip_number"));
        mEditTextState.setHint(mTPPrefs.getDictionaryWord("state"));
        mEditTextCity.setHint(mTPPrefs.getDictionaryWord("city"));
        mEditTextStreet.setHint(mTPPrefs.getDictionaryWord("street"));
        mEditTextTel.setHint(mTPPrefs.getDictionaryWord("tel"));
        mEditTextFax.setHint(mTPPrefs.getDictionaryWord("fax"));

        buttonUpdate.setText(mTPPrefs.getDictionaryWord("update"));


        tmpStr = mTPPrefs.getDictionaryWord("address");
        if (!mUserLang.equals("en") && !mUserLang.equals("ja"))
            tmpStr += "(" + mTPPrefs.getDictionaryWord("wrd_english") + ")";
        mTextViewAddress.setText(tmpStr);

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptUpdate();
            }
        });

        String menuTitle = mTPPrefs.getDictionaryWord("edit") + " - " +
                mTPPrefs.getDictionaryWord("name") + " & " +
                mTPPrefs.getDictionaryWord("address");
        mActionBar.setTitle(menuTitle);

        mFirebaseAnalytics.logEvent("edit_address", mBundle);
    }

    /**
     * Validates the form and starts the update task, and does nothing while a previous update is
     * still pending.
     */
    public void attemptUpdate() {

        if (mAuthTask != null) return;

        // Reset errors.
        mEditTextFirstName.setError(null);
        mEditTextLastName.setError(null);

        mEditTextZip.setError(null);
        mEditTextState.setError(null);
        mEditTextCity.setError(null);
        mEditTextStreet.setError(null);
        mEditTextTel.setError(null);
        mEditTextFax.setError(null);


        // Store values at the time of the update attempt.
        String firstname = mEditTextFirstName.getText().toString();
        String lastname = mEditTextLastName.getText().toString();
        String zip = mEditTextZip.getText().toString();
        String state = mEditTextState.getText().toString();
        String city = mEditTextCity.getText().toString();
        String street = mEditTextStreet.getText().toString();
        String tel = mEditTextTel.getText().toString();
        String fax = mEditTextFax.getText().toString();

        // Each failing check overwrites focusView, so focus ends on the failing field checked
        // last. For example, if tel and city are both empty, city gets focus, and an invalid last
        // name always takes focus.
        View focusView = null;

        // Tel, street, city, state and zip must be non-empty. Fax has no check and may be sent
        // empty.
        if (TextUtils.isEmpty(tel)) {
            mEditTextTel.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEditTextTel;
        }
        if (TextUtils.isEmpty(street)) {
            mEditTextStreet.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEditTextStreet;
        }
        if (TextUtils.isEmpty(city)) {
            mEditTextCity.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEditTextCity;
        }
        if (TextUtils.isEmpty(state)) {
            mEditTextState.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEditTextState;
        }
        if (TextUtils.isEmpty(zip)) {
            mEditTextZip.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEditTextZip;
        }
        if (TextUtils.isEmpty(zip)) {
            mEditTextZip.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEditTextZip;
        }

        // Names are checked with TPUtil.isNameValid with the arguments 0, 0. A failing name is
        // marked with the invalid-field message rather than the required-field one.
        if (!TPUtil.isNameValid(firstname, 0, 0)) {
            mEditTextFirstName.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
            focusView = mEditTextFirstName;
        }
        if (!TPUtil.isNameValid(lastname, 0, 0)) {
            mEditTextLastName.setError(mTPPrefs.getDictionaryWord("err_field_invalid"));
            focusView = mEditTextLastName;
        }


        // Any error blocks the request entirely, and the failed fields keep their error markers
        // until the next attempt resets them.
        if (focusView != null) {
            // There was an error; don't attempt the update and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            showProgress(true);
            // The country sent is whatever the spinner last selected, which is an empty string if
            // the country list never loaded.
            mAuthTask = new UserUpdateTask(firstname,
                    lastname,
                    zip, state, city, street, tel, fax,
                    mCountryCode);
            mAuthTask.execute("");
        }
    }

    /**
     * Shows the progress UI and hides the update form.
     */
    public void showProgress(final boolean show) {
        // The progress bar and the form are always in opposite visibility states.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLinearLayoutFormUpdate.setVisibility(show ? View.GONE : View.VISIBLE);
    }


    /**
     * Fills the country spinner from the countries in the JSONObject.
     *
     * @param rootObject
     */
    protected void addItemFromJson(JSONObject rootObject) {

        JSONObject countryObj = new JSONObject();
        try {

            // A missing "error" key or any other parse failure drops to the catch below and leaves
            // the spinner empty.
            String error = rootObject.getString("error");
            if (error.equals("0")) {

                JSONObject countriesObj = rootObject.getJSONObject("countries");
                Iterator<String> keys;
                keys = countriesObj.keys();
                while (keys.hasNext()) {

                    // Each key of "countries" is a country code mapped to an object whose "en"
                    // entry gives the display name. For example, a key "JPN" yields a pair with
                    // key "JPN" and that English name.
                    String countryCode = keys.next().toString();
                    countryObj = countriesObj.getJSONObject(countryCode);

                    String name_en = countryObj.getString("en");
                    KeyValuePair map_kv = new KeyValuePair(countryCode, name_en);
                    list_data.add(map_kv);
                    L.d("add " + map_kv.toString());
                }

                // The list is sorted with CountryComparator before the adapter is built, so the
                // spinner shows the sorted order.
                Collections.sort(list_data, new CountryComparator());
                mAdapter = new KeyValuePairArrayAdapter(EditAddressActivity.this, android.R.layout.simple_spinner_item, list_data);
                // adapter > spinner.
                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // If the user record arrived first, its stored country is selected right after
                // this. Otherwise addItemFromJsonUser selects it later.
                mCountrySpinner.setAdapter(mAdapter);

                // initialize value
                if (!mCountryCodeDefault.isEmpty())
                    mCountrySpinner.setSelection(mAdapter.getPosition(mCountryCodeDefault));
            } else {

                // Both loads report the server's error message to the user.
                String eMsg = rootObject.getString("error_message");
                TPUtil.showAlertDialog("", eMsg, EditAddressActivity.this);
            }

        } catch (Exception e) {
            // Parse failures are only logged. Execution still reaches the done flag, so the form
            // is not left hidden.
            L.d("wrror44 " + e.getMessage());
        }

        mGetCountryTaskDone = true;
        if (mGetUserdataTaskDone)
            showProgress(false);
    }

    /**
     * Shows a long toast; the update task uses it for the server's success message.
     */
    public void ShowToast(String message) {

        Toast.makeText(EditAddressActivity.this, message, Toast.LENGTH_LONG).show();

    }

    /**
     * Called only after a successful update. It logs the analytics event and leaves the form open
     * for further edits.
     */
    public void updateDone() {
        mFirebaseAnalytics.logEvent("edit_address_done", mBundle);

    }

    /**
     * Posts the form values captured at click time to the edit endpoint off the UI thread, then
     * handles the reply on the UI thread.
     */
    public class UserUpdateTask extends AsyncTask<String, Void, JSONObject> {

        private final String mFirstName;
        private final String mLastName;
        private final String mZip;
        private final String mState;
        private final String mCity;
        private final String mStreet;
        private final String mTel;
        private final String mFax;
        private final String mCountryCode;

        UserUpdateTask(String firstName,
                       String lastName,
                       String zip,
                       String state,
                       String city,
                       String street,
                       String tel,
                       String fax,
                       String countryCode) {
            mFirstName = firstName;
            mLastName = lastName;
            mZip = zip;
            mState = state;
            mCity = city;
            mStreet = street;
            mTel = tel;
            mFax = fax;
            mCountryCode = countryCode;
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);

            tpDefaultHttpClient.setPostRequest("/buyer/editdo/");
            // Names go out under the firstname_kanji and lastname_kanji parameters, the same keys
            // the user load reads them from.
            tpDefaultHttpClient.addRequestParameter("firstname_kanji", mFirstName);
            tpDefaultHttpClient.addRequestParameter("lastname_kanji", mLastName);

            tpDefaultHttpClient.addRequestParameter("zip", mZip);
            tpDefaultHttpClient.addRequestParameter("state", mState);
            tpDefaultHttpClient.addRequestParameter("city", mCity);
            tpDefaultHttpClient.addRequestParameter("street", mStreet);
            tpDefaultHttpClient.addRequestParameter("tel", mTel);
            tpDefaultHttpClient.addRequestParameter("fax", mFax);
            tpDefaultHttpClient.addRequestParameter("country", mCountryCode);
            // The parsed reply is returned unchanged, and afterProcess interprets it.
            JSONObject rootObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();

            return rootObject;
        }

        @Override
        protected void onPostExecute(final JSONObject rootObject) {
            afterProcess(rootObject);
        }

        /**
         * Reads both "error" and "error_message" before branching, so a reply missing either key
         * lands in the JSONException branch even when it reports success.
         */
        protected void afterProcess(final JSONObject rootObject) {

            try {
                String error = rootObject.getString("error");
                String message = rootObject.getString("error_message");

                // Code "0" means success: the server's message is shown as a toast and the form
                // reappears.
                if (error.equals("0")) {
                    mAuthTask = null;

                    ShowToast(message);
                    showProgress(false);

                    updateDone();

                } else if (error.equals("21")) {
                    // Code "21" gets a fixed English message instead of the server's text, placed
                    // on the first-name field.
                    mEditTextFirstName.setError("Temporary not login. retry later.");
                    mEditTextFirstName.requestFocus();

                    // 処理終了
                    mAuthTask = null;
                    showProgress(false);
                } else {
                    // Any other code shows the server's message on the first-name field, whichever
                    // field the message concerns.
                    mEditTextFirstName.setError(message);
                    mEditTextFirstName.requestFocus();
                    mAuthTask = null;
                    showProgress(false);
                }
            } catch (JSONException e) {
                // A malformed reply is treated the same way as code "21".
                mEditTextFirstName.setError("Temporary not login. retry later.");
                mEditTextFirstName.requestFocus();

                // 処理終了
                mAuthTask = null;
                showProgress(false);
            }

        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the pending-update guard and shows the form again, so the user
            // can retry.
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * User select Country
     */
    private AdapterView.OnItemSelectedListener Spinner_Country_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Reads the selection from the spinner rather than from the position argument. Its key
            // becomes the country code the next update sends.
            KeyValuePair item = (KeyValuePair) mCountrySpinner.getSelectedItem();
            mCountryCode = item.getKey();
            // Only Japanese-language users get a colour cue: orange when the chosen country isn't
            // "JPN", and the fixed colour parsed below when it is.
            if (mUserLang.equals("ja")) {

                if (!mCountryCode.equals("JPN")) {
                    int int_orange = getResources().getColor(R.color.orange);
                    mCountrySpinner.setBackgroundColor(int_orange);
                } else {
                    mCountrySpinner.setBackgroundColor(Color.parseColor("#fff3f3f3"));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            L.d("spinner not changed ");
        }
    };

    /**
     * Fetches the signed-in user's record with a parameterless POST, using the shared cookie store
     * passed to the client.
     */
    public class GetUserdataTask extends AsyncTask<String, Void, JSONObject> {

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
     * Fetches the country list the same way, and its reply fills the spinner.
     */
    public class GetCountriesTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);

            tpDefaultHttpClient.setPostRequest("/api/get_countries/");
            JSONObject rootObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();

            return rootObject;
        }

        @Override
        protected void onPostExecute(final JSONObject rootObject) {
            addItemFromJson(rootObject);
        }
    }

    /**
     * Copies the stored user fields into the form. A missing key stops the copy partway, and the
     * fields after it keep their previous contents.
     */
    protected void addItemFromJsonUser(JSONObject rootObject) {

        JSONObject userObj = new JSONObject();
        try {
            String error = rootObject.getString("error");

            if (error.equals("0")) {

                L.d("user get start ");
                userObj = rootObject.getJSONObject("user");

                mEditTextFirstName.setText(userObj.getString("firstname_kanji"));
                mEditTextLastName.setText(userObj.getString("lastname_kanji"));

                mEditTextZip.setText(userObj.getString("zip"));
                mEditTextState.setText(userObj.getString("state"));
                mEditTextCity.setText(userObj.getString("city"));
                mEditTextStreet.setText(userObj.getString("street"));
                mEditTextTel.setText(userObj.getString("tel"));
                mEditTextFax.setText(userObj.getString("fax"));
                // Kept so that addItemFromJson can select this country if the country list arrives
                // later.
                mCountryCodeDefault = userObj.getString("country");

                // If the country list is already present, the stored country is selected now.
                if (list_data.size() > 0)
                    mCountrySpinner.setSelection(mAdapter.getPosition(mCountryCodeDefault));

            } else {
                // Error code "2" shows no dialog. Other codes show one only when the reply carries
                // an error_message.
                if (!error.equals("2")) {
                    if (rootObject.has("error_message")) {
                        TPUtil.showAlertDialog("", rootObject.getString("error_message"), this);
                    }
                }

            }
        } catch (Exception e) {
            // Failures are only logged, and the done flag below is still set.
            L.d("error is" + e.getMessage());
        }

        // Marks the user load finished. The form is revealed here only if the country load
        // finished first.
        mGetUserdataTaskDone = true;
        if (mGetCountryTaskDone)
            showProgress(false);
    }
}
