/*
 * Runs the two-step bid screen for one auction item: the item is downloaded and shown with an
 * editable price, a confirmation request returns the fees and total for that price, and a final
 * request places the bid. onResume starts DownloadWatchTask, whose result fills the form through
 * addItemFromJsonStep1, and with step "2" it also sends SetPriceConfTask for the price passed in
 * the intent. On success SetPriceConfTask calls addItemFromJsonStep2, which rewires the bid button
 * to SetPriceDoTask, and that task's success ends in afterPlaceBid. The tasks read the shared
 * fields kanri_no, w_price and mCurrencyMain, so these must be set before a task starts.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchSetPriceConf extends TPBaseActivity {

    ProgressBar mProgressView;
    LinearLayout myGallery;
    /**
     * Becomes true once the item image has been added to the gallery, so later loads (each
     * onResume, and step 2 rerunning step 1) do not add a second image view or start the image
     * load again.
     */
    boolean mAlreadyAddGallery;

    /**
     * kanri_no starts as the intent extra and is then replaced by the server's value in
     * addItemFromJsonStep1; w_price holds the price that the confirm and bid requests send.
     */
    String kanri_no, w_price, mCurrencyMain, mCurrencySub, mCurrentLanguage;
    LinearLayout mPriceBase;

    /**
     * Reads the language and currencies from preferences once per creation and labels the fixed
     * rows with dictionary words, keeping the progress bar up until the download fills the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_set_price_conf);

        mCurrentLanguage = mTPPrefs.getTPUserLang();
        mCurrencyMain = mTPPrefs.getCurrencyMain();
        mCurrencySub = mTPPrefs.getCurrencySub();

        // ActionBarのタイトルを変更
        mActionBar.setTitle(mTPPrefs.getDictionaryWord("bid_confirmation"));

        // for Gallery install
        myGallery = (LinearLayout) findViewById(R.id.mygallery);
        mPriceBase = (LinearLayout) findViewById(R.id.linearLayout_SetPriceBase);

        // for Progress Bar
        mProgressView = (ProgressBar) findViewById(R.id.bid_progress);
        mAlreadyAddGallery = false;

        // Bid処理中
        showProgress(true);

        TextView textViewPriceTitle = (TextView) findViewById(R.id.textViewOfferPriceStep1Label);
        // The currency code is upper-cased into the label, so for "jpy" it reads as the
        // bidding_price word followed by "(JPY)".
        textViewPriceTitle.setText(mTPPrefs.getDictionaryWord("bidding_price") + "(" + mCurrencyMain.toUpperCase() + ")");

        TextView textViewFeeTitle = (TextView) findViewById(R.id.textViewFee);
        textViewFeeTitle.setText(mTPPrefs.getDictionaryWord("auction_fee"));

        TextView textViewDFeeTitle = (TextView) findViewById(R.id.textViewDeliveryPrice);
        textViewDFeeTitle.setText(mTPPrefs.getDictionaryWord("delivery_fee"));

        TextView textViewInsuranceTitle = (TextView) findViewById(R.id.textViewInsurancePrice);
        textViewInsuranceTitle.setText(mTPPrefs.getDictionaryWord("insurance_fee"));

        TextView textViewTotalTitle = (TextView) findViewById(R.id.textViewTotalPrice);
        textViewTotalTitle.setText(mTPPrefs.getDictionaryWord("total_price"));

    }

    /**
     * Runs on every resume, so returning to the screen downloads the item again; the "step" extra
     * picks whether only the input step is logged ("1") or the confirmation is also requested
     * ("2").
     */
    protected void onResume() {
        super.onResume();

        // 管理番号をIntent経由で受け取り、Downloadを実行
        kanri_no = getIntent().getStringExtra("kanri_no");
        DownloadWatchTask task = new DownloadWatchTask();
        task.execute(kanri_no);

        if (getIntent().getStringExtra("step").equals("1")) {
            // StepをFA
            mFirebaseAnalytics.logEvent("bid_price_input", mBundle);

        } else if (getIntent().getStringExtra("step").equals("2")) {

            mFirebaseAnalytics.logEvent("bid_price_confirm", mBundle);
            // Must be assigned before the task starts, because SetPriceConfTask reads the field
            // rather than a parameter.
            w_price = getIntent().getStringExtra("w_price");

            SetPriceConfTask mAuthTask = new SetPriceConfTask();
            mAuthTask.execute(kanri_no);

        }
    }

    /**
     * Shows the progress UI and hides the price form.
     */
    public void showProgress(final boolean show) {
        // Exactly one of the progress bar and the price form is visible at a time.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mPriceBase.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the title, image, prefilled price and buttons from the "item" object. Any missing key
     * or failed response ends in the catch, which closes the screen with the reply's message.
     */
    protected void addItemFromJsonStep1(JSONObject rootObject) {
        try {
            L.d("addItemFromJsonStep1 start");
            JSONObject itemArray = rootObject.getJSONObject("item");

            // Later requests send this server value instead of the one from the intent.
            kanri_no = itemArray.getString("kanri_no");

            // how to change TextView
            // どのロケールの言葉でも、-enはある
            String title = itemArray.getString("brandname_en");
            // The English names are used unless the language is "ja"; for brand "A", model "B" and
            // ref "C" the title becomes "A B C".
            title = title + " " + itemArray.getString("model_en");

            // for Japanese
            if (mCurrentLanguage.equals("ja")) {
                // 日本語だけ取る
                title = itemArray.getString("brandname");
                title = title + " " + itemArray.getString("model");
            }

            // refも付け足す
            title = title + " " + itemArray.getString("ref");


            // <TextViewに表示>
            TextView textViewWatchName = (TextView) findViewById(R.id.textViewWatchName);
            textViewWatchName.setText(title);

            // Only the first successful load adds the image; the view itself is the callback
            // passed to the loader with id 1.
            if (!mAlreadyAddGallery) {
            // <GalleryにImageViewを追加する>
            String url = TPUtil.getImageUrl(itemArray.getString("imgurl_0"));

            ImageViewAsyncLoader imageView_ic = new ImageViewAsyncLoader(
                    getApplicationContext());
            imageView_ic.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    400));
            imageView_ic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView_ic.setBackgroundColor(getResources().getColor(R.color.watch_image_view_bg_color));
            imageView_ic.setImageUrl(url);


            // 追加
            myGallery.addView(imageView_ic);
            getLoaderManager().initLoader(1, null,imageView_ic);

            // Galleryに追加して再びURLから引っ張ってこないようにする。
            mAlreadyAddGallery = true;
            }


            // set Price
            EditText editTextPrice = (EditText) findViewById(R.id.editTextOfferPriceStep1Value);
            NumberFormat nfNum = NumberFormat.getNumberInstance();


            // The currency picks both the price field and the hint format; for "usd" with
            // next_price_usd "1200" the hint is "$1200" and the text "1200". Any other currency
            // leaves the field as it was.
            if (mCurrencyMain.equals("jpy")) {
                String next_price = itemArray.getString("next_price");
                editTextPrice.setHint(next_price + " JPY");
                editTextPrice.setText(next_price);

            } else if (mCurrencyMain.equals("usd")) {
                String next_price = itemArray.getString("next_price_usd");
                editTextPrice.setHint("$" + next_price);
                editTextPrice.setText(next_price);


            } else if (mCurrencyMain.equals("eur")) {
                String next_price = itemArray.getString("next_price_eur");
                editTextPrice.setHint(next_price + " Euro");
                editTextPrice.setText(next_price);

            }


            Button backButton = (Button) findViewById(R.id.buttonBack);
            backButton.setText(R.string.button_cancel);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 戻るボタンがタッチされた時は、前の画面に戻る
                    finish();

                }
            });

            Button bidButton = (Button) findViewById(R.id.button_place_a_bid);

            // In this step the bid button only requests confirmation; addItemFromJsonStep2 later
            // relabels it and replaces its handler.
            bidButton.setText(mTPPrefs.getDictionaryWord("bid_confirmation"));

            bidButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 入力された金額で入札確認を行う
                    showProgress(true);
                    EditText price = (EditText) findViewById(R.id.editTextOfferPriceStep1Value);
                    // The typed text is read at click time and stored before the task starts,
                    // since SetPriceConfTask sends the field.
                    w_price = price.getText().toString();
                    SetPriceConfTask mAuthTask = new SetPriceConfTask();
                    mAuthTask.execute(kanri_no);
                }
            });

            // The form appears only after every key above was read; a missing key jumps to the
            // catch instead.
            showProgress(false);

        } catch (Exception e1) {
            // A load that fails closes the screen with its reason.
            Toast.makeText(this, rootObject.optString("error_message", e1.getMessage()), Toast.LENGTH_LONG).show();
            // If the reply has no error_message, the exception's own message is shown, for example
            // when a failed download left an empty object with no "item".
            finish();
        }
    }

    /**
     * Redraws the form through addItemFromJsonStep1 first, so the title, image and handlers exist,
     * then fills the fee rows and makes the bid button place the bid. A failure here is only
     * logged; views set before it keep their values.
     */
    protected void addItemFromJsonStep2(JSONObject rootObject) {
        // 基本的には最初にやっていることは同じ
        addItemFromJsonStep1(rootObject);

        // set Price
        try {
            JSONObject itemArray = rootObject.getJSONObject("item");


            // how to change TextView
            // どのロケールの言葉でも、-enはある
            String title = itemArray.getString("brandname_en");
            title = title + " " + itemArray.getString("model_en");


            // for Japanese
            if (mCurrentLanguage.equals("ja")) {
                // 日本語だけ取る
                title = itemArray.getString("brandname");
                title = title + " " + itemArray.getString("model");
            }

            // refも付け足す
            title = title + " " + itemArray.getString("ref");

            // <TextViewに表示>
            TextView textViewWatchName = (TextView) findViewById(R.id.textViewWatchName);
            textViewWatchName.setText(title);

            // Normally false by now, since the step 1 call has already added the image.
            if (!mAlreadyAddGallery) {
                // <GalleryにImageViewを追加する>
                String url = TPUtil.getImageUrl(itemArray.getString("imgurl_0"));

                ImageViewAsyncLoader imageView_ic = new ImageViewAsyncLoader(
                        getApplicationContext());
                imageView_ic.setLayoutParams(new TableRow.LayoutParams(1000, 400));
                imageView_ic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView_ic.setBackgroundColor(getResources().getColor(R.color.watch_image_view_bg_color));

                imageView_ic.setImageUrl(url);


                // 追加
                myGallery.addView(imageView_ic);
                getLoaderManager().initLoader(1, null,imageView_ic);

                // Galleryに追加して再びURLから引っ張ってこないようにする。
                mAlreadyAddGallery = true;

            }


            NumberFormat nfNum = NumberFormat.getNumberInstance();


            // 必要な項目をSetTextする
            // price
            int price = Integer.parseInt(itemArray.getString("price"));
            TextView textViewPrice = (TextView) findViewById(R.id.textViewPriceValue);
            textViewPrice.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(price));

            // fee
            Float fee = Float.parseFloat(itemArray.getString("calc_fee"));
            TextView textViewFee = (TextView) findViewById(R.id.textViewFeeStep2Value);
            textViewFee.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(fee));

            // delivery fee
            float delivery_fee = Float.parseFloat(itemArray.getString("calc_delivery_fee"));
            TextView textViewDFee = (TextView) findViewById(R.id.textViewDeliveryPriceStep2Value);
            textViewDFee.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(delivery_fee));

            // insurance fee
            float insurance = Float.parseFloat(itemArray.getString("calc_insurance_fee"));
            TextView textViewInsurance = (TextView) findViewById(R.id.textViewInsurancePriceStep2Value);
            textViewInsurance.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(insurance));

            // total price
            double total = Double.parseDouble(itemArray.getString("calc_total"));
            TextView textViewTotal = (TextView) findViewById(R.id.textViewTotalPriceStep2Value);
            textViewTotal.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(total));


            // back button
            Button backButton = (Button) findViewById(R.id.buttonBack);
            backButton.setText(R.string.button_cancel);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 戻るボタンがタッチされた時は、前の画面に戻る
                    finish();

                }
            });

            Button bidButton = (Button) findViewById(R.id.button_place_a_bid);
            // This listener replaces the confirm listener set in step 1; the next press sends the
            // bid itself.
            bidButton.setText(mTPPrefs.getDictionaryWord("bid"));

            bidButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 入札を実行する
                    showProgress(true);
                    SetPriceDoTask mAuthTask = new SetPriceDoTask();
                    mAuthTask.execute(kanri_no);
                }
            });


            // The key must be present or getString throws; an empty message keeps the view hidden.
            String discount_message = itemArray.getString("discount_message");
            if (!discount_message.isEmpty()) {
                TextView tvDiscountMessage = (TextView) findViewById(R.id.textView_discount_message);
                tvDiscountMessage.setText(discount_message);
                tvDiscountMessage.setVisibility(View.VISIBLE);
            }
            showProgress(false);

        } catch (Exception e) {
            L.e("error3 kanri_no=" + kanri_no + "err=" + e.getMessage(),e);
        }
    }

    /**
     * Logs the completed bid, waits one second, then replaces the form and the button table with a
     * full-width back button and the server's message.
     */
    protected void afterPlaceBid(String message) {

        // for Firebase
        mFirebaseAnalytics.logEvent("bid_price_done", mBundle);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
        }

        showProgress(false);

        // setPriceBase
        LinearLayout setPriceBase = (LinearLayout) findViewById(R.id.linearLayout_SetPriceBase);
        // Needed after showProgress(false), which has just made this same layout visible again.
        setPriceBase.setVisibility(View.GONE);

        // buttons
        TableLayout table_buttons = (TableLayout) findViewById(R.id.table_buttons);
        table_buttons.setVisibility(View.GONE);


        Button button_backfull = (Button) findViewById(R.id.buttonBackFull);
        button_backfull.setText(mTPPrefs.getDictionaryWord("back"));
        button_backfull.setVisibility(View.VISIBLE);

        button_backfull.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 戻るボタンがタッチされた時は、前の画面に戻る
                finish();
            }
        });

        TextView textViewAfterBidMsg = (TextView) findViewById(R.id.textView_AfterBidMessage);
        textViewAfterBidMsg.setText(message);
        textViewAfterBidMsg.setVisibility(View.VISIBLE);

        return;

    }


    /**
     * Posts to the item path with the main currency. Any exception is logged and an empty
     * JSONObject is returned, which makes addItemFromJsonStep1 fail on "item" and close the
     * screen.
     */
    public class DownloadWatchTask extends AsyncTask<String, Void, JSONObject> {
        protected JSONObject doInBackground(String... params) {
            JSONObject rootObject = new JSONObject();
            try {

                String kanri_no = params[0];
                TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore,mTPPrefs);
                tpDefaultHttpClient.setPostRequest("/item/"+kanri_no+"/");
                tpDefaultHttpClient.addRequestParameter("currency",mTPPrefs.getCurrencyMain());
                rootObject = tpDefaultHttpClient.execute();
                tpDefaultHttpClient.shutdown();

            } catch (Exception e) {
                L.e("Exception="+e.getMessage(),e);
            }

            return rootObject;
        }

        @Override
        protected void onPostExecute(JSONObject rootObject) {
            addItemFromJsonStep1(rootObject);
        }
    }

    /**
     * Sends the final bid with kanri_no, w_price and mCurrencyMain as they stand when the
     * background work runs.
     */
    public class SetPriceDoTask extends AsyncTask<String, Void, JSONObject> {

        protected JSONObject doInBackground(String... params) {
            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore,mTPPrefs);
            tpDefaultHttpClient.setPostRequest("/buyer/item_setprice_do/");
            tpDefaultHttpClient.addRequestParameter("kanri_no",kanri_no);
            tpDefaultHttpClient.addRequestParameter("w_price",w_price);
            tpDefaultHttpClient.addRequestParameter("currency",mCurrencyMain);
            JSONObject rootObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();
            return rootObject;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(JSONObject rootObject) {
            afterProcess(rootObject);

        }

        /**
         * The "error" code picks the outcome: "0" shows the reply's error_message as the result
         * text, "2" opens sign-in, and any other code shows the message in an alert. A reply
         * without these keys leaves the screen unchanged.
         */
        protected void afterProcess(JSONObject rootObject) {
            try {

                String error = rootObject.getString("error");
                String message;

                if (error.equals("0")) {
                    afterPlaceBid(rootObject.getString("error_message"));


                } else if (error.equals("2")) {
                    showProgress(false);

                    Intent intentNext = new Intent(getApplicationContext(),SignInActivity.class);
                    startActivity(intentNext);

                } else {
                    showProgress(false);
                    message = rootObject.getString("error_message");
                    TPUtil.showAlertDialog("",message, WatchSetPriceConf.this);
                }

            } catch (JSONException e) {

            }
        }
    }

    /**
     * Asks the server to price the bid for w_price, returning the fees and total used by
     * addItemFromJsonStep2.
     */
    public class SetPriceConfTask extends AsyncTask<String, Void, JSONObject> {

        protected JSONObject doInBackground(String... params) {
            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore,mTPPrefs);
            tpDefaultHttpClient.setPostRequest("/buyer/item_setprice_conf/");
            tpDefaultHttpClient.addRequestParameter("kanri_no",kanri_no);
            tpDefaultHttpClient.addRequestParameter("w_price",w_price);
            tpDefaultHttpClient.addRequestParameter("currency",mCurrencyMain);
            JSONObject rootObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();
            return rootObject;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(JSONObject rootObject) {
            afterProcess(rootObject);

        }

        /**
         * Uses the same codes as the bid task: "0" shows the confirmation, "2" opens sign-in with
         * add_more set to "1", and other codes show an alert after one second.
         */
        protected void afterProcess(JSONObject rootObject) {
            try {

                String error = rootObject.getString("error");
                String message;

                if (error.equals("0")) {
                    Thread.sleep(1000);
                    EditText editTextBid = (EditText) findViewById(R.id.editTextOfferPriceStep1Value);
                    // Once confirmed, the price can no longer be edited; the reply's message goes
                    // into the detail text instead.
                    editTextBid.setVisibility(View.GONE);

                    message = rootObject.getString("error_message");
                    TextView textViewBidDetail = (TextView) findViewById(R.id.textView_bid_detail);
                    textViewBidDetail.setText(message);

                     // addItemした方がいい
                    addItemFromJsonStep2(rootObject);

                } else if (error.equals("2")) {
                    showProgress(false);

                    Intent intentNext=new Intent(getApplicationContext(),SignInActivity.class);
                    intentNext.putExtra("add_more","1");
                    startActivity(intentNext);

                } else {
                    Thread.sleep(1000);
                    showProgress(false);
                    message = rootObject.getString("error_message");
                    TPUtil.showAlertDialog("",message, WatchSetPriceConf.this);
                }

            } catch (JSONException e) {

            } catch (InterruptedException e) {

            }
        }
    }

}
