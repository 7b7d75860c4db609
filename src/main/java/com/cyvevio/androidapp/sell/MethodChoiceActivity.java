/*
 * Lets the user choose between selling by delivery and selling by themselves. Before the choice,
 * it makes sure the sell dictionary and brand/model lists were refreshed within the last day.
 * onCreate takes one of two background paths: either UpdateDictionarySellTask refreshes the cached
 * data and then starts GetUserdataTask, or GetUserdataTask runs directly. GetUserdataTask fetches
 * the user's country code and hands it to setView, which fills the texts and wires the buttons.
 * The country code, together with login state and the main currency, decides which choices are
 * shown and where each button leads.
 */
package com.cyvevio.androidapp.sell;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.SignInActivity;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MethodChoiceActivity extends TPBaseActivity {

    /**
     * Shown while the background tasks run; setView hides it and reveals mMainContent once the
     * country code is known.
     */
    private LinearLayout mLoading;
    private LinearLayout mMainContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks the activity to close, so the rest of onCreate, including the
        // background tasks, still runs after the guide is started.
        if (!mTPPrefs.isVisitedSellStartDialog()) {
            Intent i = new Intent(getApplicationContext(), SellGuideActivity.class);
            startActivity(i);
            finish();
        }

        setContentView(R.layout._sell_activity_method_choice);

        mActionBar.setTitle(mTPPrefs.getDictionaryWord("ttl_sell_my_watch"));

        mLoading = (LinearLayout) findViewById(R.id.loading);
        mMainContent = (LinearLayout) findViewById(R.id.mainContents);

        // 前回の辞書更新から1日以上経っていれば辞書を再取得する
        Long nowtime = (new Date()).getTime();
        Long savedtime = mTPPrefs.getDictionarySellUpdatetime();
        // The threshold is 24*60*60*1000 = 86,400,000 ms. With a saved time of 1,000 ms, a current
        // time of 86,401,001 triggers the refresh, while 86,401,000 does not, because the
        // comparison is strict.
        if (nowtime > savedtime + 24 * 60 * 60 * 1000) {
            // The refresh runs on the thread pool executor and starts GetUserdataTask from its
            // onPostExecute, so user data is requested only after all refresh requests have
            // finished.
            UpdateDictionarySellTask task = new UpdateDictionarySellTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            GetUserdataTask task = new GetUserdataTask();
            task.execute();
        }

        mFirebaseAnalytics.logEvent("show_SellMethodChoice", mBundle);
    }

    /**
     * Runs on the UI thread from GetUserdataTask.onPostExecute. countryCode is "" when the user is
     * logged out or the fetch failed. Both click listeners capture this value, so it stays fixed
     * for the life of this screen.
     */
    private void setView(final String countryCode) {


        TextView textSellMethodChoiceDelivery = (TextView) findViewById(R.id.textView_SellMethodChoiceDelivery);
        textSellMethodChoiceDelivery.setText(mTPPrefs.getDictionaryWord("dsc_sell_by_delivery"));

        TextView textSellMethodChoiceSelf = (TextView) findViewById(R.id.textView_SellMethodChoiceSelf);
        textSellMethodChoiceSelf.setText(mTPPrefs.getDictionaryWord("dsc_sell_by_myself"));

        Button btnSellMethodChoiceDelivery = (Button) findViewById(R.id.button_SellMethodChoiceDelivery);
        btnSellMethodChoiceDelivery.setText(mTPPrefs.getDictionaryWord("wrd_sell_by_delivery"));
        btnSellMethodChoiceDelivery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both sell buttons check login first and then an empty country code, which shows
                // err_adress_and_tel_not_registerd instead of moving on.
                if (!mTPPrefs.isLogIn()) {
                    Intent i = new Intent(getApplicationContext(), SignInActivity.class);
                    startActivity(i);
                } else if (countryCode.isEmpty()) {
                    TPUtil.showAlertDialog(
                            "",
                            mTPPrefs.getDictionarySellWord("err_adress_and_tel_not_registerd"),
                            MethodChoiceActivity.this);
                } else {
                    Intent i = new Intent(getApplicationContext(),
                            DeliveryActivity.class);
                    startActivity(i);
                }
            }
        });

        Button btnSellMethodChoiceSelf = (Button) findViewById(R.id.button_SellMethodChoiceSelf);
        btnSellMethodChoiceSelf.setText(mTPPrefs.getDictionaryWord("wrd_sell_by_myself"));
        btnSellMethodChoiceSelf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Self-selling also requires the main currency to match the country: a JPN seller
                // must use jpy, and any other seller must not. The currency is lowercased first,
                // so with country "USA" and currency "JPY" the check sees "jpy" and shows
                // msg_sell_fgseller_use_not_jpy.
                if (!mTPPrefs.isLogIn()) {
                    Intent i = new Intent(getApplicationContext(), SignInActivity.class);
                    startActivity(i);
                } else if (countryCode.isEmpty()) {
                    TPUtil.showAlertDialog(
                            "",
                            mTPPrefs.getDictionarySellWord("err_adress_and_tel_not_registerd"),
                            MethodChoiceActivity.this);
                } else if (countryCode.equals("JPN") && !mTPPrefs.getCurrencyMain().toLowerCase().equals("jpy")) {
                    TPUtil.showAlertDialog(
                            "",
                            mTPPrefs.getDictionarySellWord("msg_sell_jpseller_use_jpy_only"),
                            MethodChoiceActivity.this);
                } else if (!countryCode.equals("JPN") && mTPPrefs.getCurrencyMain().toLowerCase().equals("jpy")) {
                    TPUtil.showAlertDialog(
                            "",
                            mTPPrefs.getDictionarySellWord("msg_sell_fgseller_use_not_jpy"),
                            MethodChoiceActivity.this);
                } else {
                    Intent i = new Intent(getApplicationContext(),
                            SelfSellFormActivity.class);
                    startActivity(i);
                }
            }
        });


        TextView textView_SellMethodChoiceAlreadyCreated = (TextView) findViewById(R.id.textView_SellMethodChoiceAlreadyCreated);
        textView_SellMethodChoiceAlreadyCreated.setText(mTPPrefs.getDictionarySellWord("msg_sell_managae_created_items"));

        Button btnSellMethodChoiceStartSell = (Button) findViewById(R.id.button_SellMethodChoiceStartSell);
        btnSellMethodChoiceStartSell.setText(mTPPrefs.getDictionarySellWord("wrd_show_sell_guide"));

        btnSellMethodChoiceStartSell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SellGuideActivity.class);
                startActivity(i);
            }
        });

        // Delivery is hidden for a logged-in user whose country is not JPN, and that includes a
        // logged-in user whose fetch returned "". Logged-out users still see it and are sent to
        // sign in when they tap it.
        if (mTPPrefs.isLogIn() && !countryCode.equals("JPN")) {
            textSellMethodChoiceDelivery.setVisibility(View.GONE);
            btnSellMethodChoiceDelivery.setVisibility(View.GONE);
        }


        mLoading.setVisibility(View.GONE);
        mMainContent.setVisibility(View.VISIBLE);
    }


    /**
     * Fetches the country code off the UI thread and passes it to setView; it is started with the
     * default execute().
     */
    public class GetUserdataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... unused) {
            return getCountryCode();
        }

        @Override
        protected void onPostExecute(String country) {
            setView(country);
        }


        /**
         * Posts to /api/get_user/ and returns the user's country field only when error is "0".
         * Error "2", any other error code and any exception, such as a missing field, all leave
         * the result as "".
         */
        private String getCountryCode() {
            String countryCode = "";
            TPDefaultHttpClient http = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            http.setPostRequest("/api/get_user/");
            JSONObject obj = http.execute();
            http.shutdown();

            try {
                String error = obj.getString("error");

                if (error.equals("0")) {
                    L.d("user get start ");
                    JSONObject user = obj.getJSONObject("user");
                    countryCode = user.getString("country");
                } else if (error.equals("2")) {
                    L.d("not login");
                } else {
                    String eMsg;
                    if (obj.has("error_message")) eMsg = obj.getString("error_message");
                    else eMsg = "No error message found.";
                    L.d(eMsg);
                }

            } catch (Exception e) {
                L.d("error is" + e.getMessage());
            }
            return countryCode;
        }
    }


    /**
     * Refreshes the sell dictionary and both brand/model lists with three sequential POST
     * requests, then starts GetUserdataTask.
     */
    public class UpdateDictionarySellTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... unused) {

            TPDefaultHttpClient client = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            client.setPostRequest("/api/get_dictionary_sell/");
            JSONObject object = client.execute();
            client.shutdown();
            // Each handler catches its own exceptions, so a failed request stops neither the later
            // requests nor the final GetUserdataTask.
            afterUpdateDictionaryTask(object);

            client = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            client.setPostRequest("/api/get_brands_and_models/ja/");
            object = client.execute();
            client.shutdown();
            // The /ja/ response is saved with jpSort true and the default one with jpSort false,
            // so both orderings are stored.
            afterUpdateBrandsTask(object, true);

            client = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            client.setPostRequest("/api/get_brands_and_models/");
            object = client.execute();
            client.shutdown();
            afterUpdateBrandsTask(object, false);

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            L.d("UpdateDictionarySellTask");

            GetUserdataTask task = new GetUserdataTask();
            task.execute();
        }

        /**
         * Saves the lang object under the user's current language only when error is "0"; any
         * other response or exception is only logged.
         */
        private void afterUpdateDictionaryTask(JSONObject result) {
            try {
                String error = result.getString("error");

                if (error.equals("0")) {

                    JSONObject lang = result.getJSONObject("lang");
                    mTPPrefs.saveDictionarySell(lang, mTPPrefs.getTPUserLang());

                }

            } catch (Exception e) {
                L.e("afterUpdateDictionaryTask error is" + e.getMessage(), e);
            }
        }

        /**
         * Both arrays are read before anything is saved, so a missing brands or models array saves
         * neither. Nothing is saved unless error is "0".
         */
        private void afterUpdateBrandsTask(JSONObject result, boolean jpSort) {
            try {
                String error = result.getString("error");

                if (error.equals("0")) {

                    JSONArray brands = result.getJSONArray("brands");
                    JSONArray models = result.getJSONArray("models");

                    mTPPrefs.saveBrands(brands, jpSort);
                    mTPPrefs.saveModels(models, jpSort);
                }

            } catch (Exception e) {
                L.e("afterUpdateBrandsTask error is" + e.getMessage(), e);
            }
        }
    }
}
