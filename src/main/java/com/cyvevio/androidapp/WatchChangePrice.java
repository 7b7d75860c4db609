/*
 * Activity screen that loads one item's current and next-round prices from the server and lets the
 * user edit and resubmit them. onCreate fills the discount-rate spinner and starts
 * DownloadWatchTask, whose result goes to addItemFromJson; that method fills the four price fields
 * and the spinner, and only then wires the update button to attemptPost. attemptPost starts
 * ChangePriceTask with the four field values, and its afterProcess acts on the server's error
 * code. mAsyncTask blocks a second post while one is running, and kanri_no and autoPriceDownRate
 * are shared between the UI thread and both background tasks.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchChangePrice extends TPBaseActivity {

	String kanri_no;
	/**
	 * Holds the selected rate key, such as "0.020". The spinner listener and addItemFromJson both
	 * set it, and ChangePriceTask sends it as auto_pricedown_rate.
	 */
	String autoPriceDownRate;
	EditText etStartPriceValue;
	EditText etEndPriceValue;
	EditText etNextStartPriceValue;
	EditText etNextEndPriceValue;
	Spinner spAutoPriceDownRate;
	/**
	 * Spinner entries: each key is the rate as a three-decimal fraction and each value is its
	 * label, so "0.030" shows as "3%".
	 */
	List<KeyValuePair> list_data = new ArrayList<KeyValuePair>();
	KeyValuePairArrayAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_change_price);

		// Item id from the launching intent; it builds the request path in both DownloadWatchTask
		// and ChangePriceTask.
		kanri_no = getIntent().getStringExtra("kanri_no");
		etStartPriceValue = (EditText) findViewById(R.id.et_StartPriceValue);
		etEndPriceValue = (EditText) findViewById(R.id.et_EndPriceValue);
		etNextStartPriceValue = (EditText) findViewById(R.id.et_NextStartPriceValue);
		etNextEndPriceValue = (EditText) findViewById(R.id.et_NextEndPriceValue);

		spAutoPriceDownRate = (Spinner) findViewById(R.id.sp_NextDiscountRate);
		list_data.add(new KeyValuePair("0.000","0%"));
		list_data.add(new KeyValuePair("0.010","1%"));
		list_data.add(new KeyValuePair("0.020","2%"));
		list_data.add(new KeyValuePair("0.030","3%"));
		list_data.add(new KeyValuePair("0.040","4%"));
		list_data.add(new KeyValuePair("0.050","5%"));
		mAdapter = new KeyValuePairArrayAdapter(
	    		WatchChangePrice.this,
			    android.R.layout.simple_spinner_item,
			    list_data);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAutoPriceDownRate.setAdapter(mAdapter);
		// Copies the chosen entry's key, not its label, so the value posted is a fraction such as
		// "0.050" rather than "5%".
		spAutoPriceDownRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    		KeyValuePair item = (KeyValuePair) spAutoPriceDownRate.getSelectedItem();
	        	autoPriceDownRate = item.getKey();
	        }
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });

		// Started last, after the adapter exists, because addItemFromJson calls
		// mAdapter.getPosition when the result arrives.
		DownloadWatchTask task = new DownloadWatchTask();
		task.execute();
	}

    /**
     * Non-null while a price change is being posted; ChangePriceTask.afterProcess clears it.
     */
    private ChangePriceTask mAsyncTask;


	public void attemptPost(){
        // Ignores repeated taps while a post is in flight.
        if (mAsyncTask != null) {
            return;
        }

        View focusView = null;

        String startPrice = etStartPriceValue.getText().toString();
        String endPrice = etEndPriceValue.getText().toString();
        String nextStartPrice = etNextStartPriceValue.getText().toString();
        String nextEndPrice = etNextEndPriceValue.getText().toString();

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // Values go in the order start, end, next start, next end, which is the index order
            // doInBackground reads them back in.
            mAsyncTask = new ChangePriceTask();
            mAsyncTask.execute(startPrice,endPrice,nextStartPrice,nextEndPrice);
        }
	}

    public class DownloadWatchTask extends AsyncTask<String, Void, JSONObject> {

	    @Override
		protected JSONObject doInBackground(String... params) {
			// Starts as an empty object so onPostExecute never gets null; on a failed request
			// addItemFromJson then finds no "item" and leaves the screen unfilled.
			JSONObject rootObject = new JSONObject();
			try {
				TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(),mCookieStore,mTPPrefs);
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
 	    	addItemFromJson(rootObject);
	    }
    }


    public class ChangePriceTask extends AsyncTask<String, Void, JSONObject> {
    	String startPrice;
    	String endPrice;
    	String nextStartPrice;
    	String nextEndPrice;

 	    @Override
 	    protected JSONObject doInBackground(String... params) {
 	    	startPrice = params[0];
 	    	endPrice = params[1];
 	    	nextStartPrice = params[2];
 	    	nextEndPrice = params[3];
 	    	// Empty fields are sent as "0". This mirrors addItemFromJson, which shows a "0" from
 	    	// the server as a blank field, so a cleared buy-it-now price goes back as "0".
 	    	if(startPrice.isEmpty()) startPrice = "0";
 	    	if(endPrice.isEmpty()) endPrice = "0";
 	    	if(nextStartPrice.isEmpty()) nextStartPrice = "0";
 	    	if(nextEndPrice.isEmpty()) nextEndPrice = "0";
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(),mCookieStore,mTPPrefs);

			tpDefaultHttpClient.setPostRequest("/buyerfile/change_price/"+kanri_no+"/");
			tpDefaultHttpClient.addRequestParameter("act","change_price_do");
			tpDefaultHttpClient.addRequestParameter("start_price", startPrice); // 開始価格
			tpDefaultHttpClient.addRequestParameter("end_price", endPrice); // 即決価格
			tpDefaultHttpClient.addRequestParameter("next_start_price", nextStartPrice); // 開始価格
			tpDefaultHttpClient.addRequestParameter("next_end_price", nextEndPrice); // 即決価格
			// Read on the background thread, so the value sent is whatever the spinner or the
			// loaded item set last.
			tpDefaultHttpClient.addRequestParameter("auto_pricedown_rate", autoPriceDownRate); // 次回自動値下げ率

	    	JSONObject rootObject = tpDefaultHttpClient.execute();
			tpDefaultHttpClient.shutdown();
	    	return rootObject;
	    }

	    @Override
	    protected void onPostExecute(JSONObject rootObject) {
	    	afterProcess(rootObject);
	    }

	    /**
	     * Error code "0" shows the server message as a toast and closes the screen, "2" opens
	     * SignInActivity, and any other code shows the message in an alert dialog; a response
	     * without these keys is ignored.
	     */
	    protected void afterProcess(JSONObject rootObject){
	 	   try {
				String error = rootObject.getString("error");
				if (error.equals("0")) {
					String message = rootObject.getString("error_message");
					ShowToast(message);
					finish();
				}
				else if (error.equals("2")){
		        	Intent intentNext =	new Intent(getApplicationContext(),SignInActivity.class);
		        	 startActivity(intentNext);
				}
				else {
					String message = rootObject.getString("error_message");
					TPUtil.showAlertDialog("", message,WatchChangePrice.this);
				}
			} catch (JSONException e1) {
			}

	        // Cleared after every outcome, including a parse failure, so the user can submit
	        // again.
	        mAsyncTask = null;
	    }

 	    @Override
 	    protected void onCancelled() {
 	    }
    }


    protected void addItemFromJson(JSONObject rootObject) {
    	try {
    		JSONObject itemArray = rootObject.getJSONObject("item");

    		// English brand and model by default, replaced by the local-language fields when the
    		// user language is "ja"; the reference is appended either way, for example "Brand
    		// Model REF".
    		String title = itemArray.getString("brandname_en")+" "+itemArray.getString("model_en");
    		if (mTPPrefs.getTPUserLang().equals("ja")){
    			title = itemArray.getString("brandname")+" "+itemArray.getString("model");
    		}
    		title += " "+itemArray.getString("ref");
    		TextView textViewWatchName = (TextView) findViewById(R.id.textViewWatchName);
    		textViewWatchName.setText(title);


    		TextView tvCurrentPrice = (TextView) findViewById(R.id.tv_CurrentPriceTitle);
    		tvCurrentPrice.setText(mTPPrefs.getDictionarySellWord("msg_sell_change_price_now"));
    		TextView tv_SetNextPrice = (TextView) findViewById(R.id.tv_SetNextPrice);
    		tv_SetNextPrice.setText(mTPPrefs.getDictionarySellWord("msg_sell_change_price_next"));

    		TextView tv_NextDiscountRateTitle  = (TextView) findViewById(R.id.tv_NextDiscountRateTitle);
    		tv_NextDiscountRateTitle.setText(mTPPrefs.getDictionarySellWord("msg_sell_change_price_rate"));


    		// Prices default to the yen fields. When fg_currency is "usd" or "eur", the fg_
    		// prefixed prices replace all four, and the currency marks in the titles follow.
    		String current_currency = "jpy";
    		String start_price = itemArray.getString("start_price");
    		String end_price = itemArray.getString("end_price");
    		String next_start_price = itemArray.getString("next_start_price");
    		String next_end_price = itemArray.getString("next_end_price");
			String fg_currency = itemArray.getString("fg_currency");
			if (fg_currency.equals("usd") || fg_currency.equals("eur")){
				current_currency = fg_currency;
				start_price = itemArray.getString("fg_start_price");
				end_price = itemArray.getString("fg_end_price");
				next_start_price = itemArray.getString("fg_next_start_price");
				next_end_price = itemArray.getString("fg_next_end_price");
			}
			// A "0" buy-it-now or next-round price is shown as an empty field, but the start price
			// is kept, so a start price of "0" still displays "0".
			if (end_price.equals("0")) end_price = "";
			if (next_start_price.equals("0")) next_start_price = "";
			if (next_end_price.equals("0")) next_end_price = "";

			TextView tvStartPriceTitle = (TextView) findViewById(R.id.tv_StartPriceTitle);
			tvStartPriceTitle.setText(mTPPrefs.getDictionaryWord("start_price")+"("+TPUtil.getCurrencyMark(current_currency)+")");
			TextView tvEndPriceTitle = (TextView) findViewById(R.id.tv_EndPriceTitle);
			tvEndPriceTitle.setText(mTPPrefs.getDictionaryWord("buyitnow_price")+"("+TPUtil.getCurrencyMark(current_currency)+")");

    		etStartPriceValue.setText(start_price);
    		etEndPriceValue.setText(end_price);

    		TextView tv_NextStartPriceTitle = (TextView) findViewById(R.id.tv_NextStartPriceTitle);
    		tv_NextStartPriceTitle.setText(mTPPrefs.getDictionaryWord("start_price")+"("+TPUtil.getCurrencyMark(current_currency)+")");
    		TextView tv_NextEndPriceTitle = (TextView) findViewById(R.id.tv_NextEndPriceTitle);
    		tv_NextEndPriceTitle.setText(mTPPrefs.getDictionaryWord("buyitnow_price")+"("+TPUtil.getCurrencyMark(current_currency)+")");
    		etNextStartPriceValue.setText(next_start_price);
    		etNextEndPriceValue.setText(next_end_price);

    		// Taken from the server; the spinner is moved only when the value is non-empty.
    		autoPriceDownRate = itemArray.getString("auto_pricedown_rate");
        	if (!autoPriceDownRate.isEmpty()){
        		spAutoPriceDownRate.setSelection(mAdapter.getPosition(autoPriceDownRate));
        	}

    		// 決定ボタンの設定
			Button btnChange = (Button) findViewById(R.id.button_changePrice);
    		btnChange.setText(mTPPrefs.getDictionaryWord("update"));
    		// Reached only if every lookup above succeeded; any exception leaves the button
    		// without a click handler.
    		btnChange.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				attemptPost();
    			}
    		});
    		btnChange.setEnabled(true);

    	} catch (Exception e) {
    	}
    }


    /**
     * Shows the message as a long toast on this activity.
     */
    public void ShowToast(String message){
		// Toast
		Toast.makeText(WatchChangePrice.this,message,  Toast.LENGTH_LONG).show();
    }

}
