/*
 * Activity that takes a user through making an offer on a watch in up to three screens. Each
 * screen is driven by a POST request run in an AsyncTask. onResume fetches the item from
 * /buyer/item_offer/, and a response whose "error" is "0" fills the step-1 form with a price and
 * an expiration choice. The confirm button posts /buyer/item_offer_conf/, and step 2 shows the
 * server's price, fees and total. The offer button then posts /buyer/item_offer_do/ with the
 * sigstr from that response, and step 3 shows the server message with a back button. The tasks
 * share kanri_no, the main currency and the gallery flag, and every response is handled on the UI
 * thread in onPostExecute.
 */
package com.cyvevio.androidapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WatchSetOfferConf extends TPBaseActivity {

	/**
	 * Set from the intent in onResume, then replaced by the "kanri_no" of each step-1 response.
	 * The confirm and offer buttons send its value at the moment they are clicked.
	 */
	String kanri_no;

	/**
	 * Only the value "ja" changes anything here: it makes step 1 use the Japanese brand and model
	 * fields.
	 */
	String mCurrentLanguage;

	ProgressBar mProgressView;
	LinearLayout mPriceBase;

	/**
	 * The item is refetched and step 1 rerun on every resume, so this flag keeps the item image
	 * from being added to the gallery more than once.
	 */
	boolean mAlreadyAddGallery;
	LinearLayout myGallery;

	/**
	 * Lowercase currency code read once in onCreate. It picks the hint format in step 1, supplies
	 * every currency mark, and is sent as "currency" to the confirm and do requests.
	 */
	String mCurrencyMain;
	String mCurrencySub;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_set_offer_conf);
		
		mCurrentLanguage = mTPPrefs.getTPUserLang();
		mCurrencyMain = mTPPrefs.getCurrencyMain();
		mCurrencySub = mTPPrefs.getCurrencySub();

		mActionBar.setTitle(mTPPrefs.getDictionaryWord("wrd_offer"));
		
		myGallery = (LinearLayout) findViewById(R.id.mygallery);
		mPriceBase = (LinearLayout) findViewById(R.id.linearLayout_SetPriceBase);
		mProgressView = (ProgressBar) findViewById(R.id.bid_progress);
		
		mAlreadyAddGallery = false;
		
		// APIから値を取得中はプログレスを表示
		showProgress(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The item fetch starts on every resume, so coming back to this screen reloads step 1 from
		// the server.
		kanri_no = getIntent().getStringExtra("kanri_no");
		
		GetWatchInfoForOfferTask task = new GetWatchInfoForOfferTask();
		task.execute(kanri_no);
		
		// The launching intent must carry a "step" extra, or equals is called on null. "1" opens
		// the input form, and "2" also starts the confirmation request for the "w_price" and
		// "expiration_date" extras.
		if (getIntent().getStringExtra("step").equals("1") ){
			mFirebaseAnalytics.logEvent("bid_price_input", mBundle);
			
		}
		else if(getIntent().getStringExtra("step").equals("2")) {
			mFirebaseAnalytics.logEvent("bid_price_confirm", mBundle);

			// The w_price extra is passed on unchanged as the price; no parsing or range check is
			// done here.
			String w_price = getIntent().getStringExtra("w_price");

			SetOfferConfTask asyncTask = new SetOfferConfTask();
			// AsyncTask.execute runs tasks one at a time in submission order on current Android
			// versions. This response is therefore handled after the item fetch has rendered step
			// 1, and step 2 is left showing.
			asyncTask.execute(kanri_no, w_price, getIntent().getStringExtra("expiration_date"));
			
		}

	}

	/**
	 * Shows the progress UI and hides the price form.
	 */
	public void showProgress(final boolean show) {
		// The progress bar and the price form are always shown one at a time; passing false
		// reverses both.
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mPriceBase.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Fills and shows the step-1 form from the item response. It needs an "item" object plus
	 * "option_expiration_date" and "exchange_rate" objects. A missing key throws into the empty
	 * outer catch, which skips the final showProgress(false) and leaves the progress bar showing.
	 */
	protected void addItemFromJsonStep1(JSONObject rootObject) {
		
		try {
			
			View groupStep1 = findViewById(R.id.offerpage_step1);
			View groupStep2 = findViewById(R.id.offerpage_step2);
			View groupButtons = findViewById(R.id.table_buttons);
			TextView textViewOfferOverview = (TextView) findViewById(R.id.textViewOfferOverviewStep1);
			TextView textViewDscOffer = (TextView) findViewById(R.id.textViewDscOfferStep1); 
			TextView textViewOptionalMessage = (TextView) findViewById(R.id.textViewOfferOptionalMessage);
			
			groupStep1.setVisibility(View.VISIBLE); 
			groupStep2.setVisibility(View.GONE);
			textViewOfferOverview.setVisibility(View.VISIBLE);
			textViewDscOffer.setVisibility(View.VISIBLE);
			groupButtons.setVisibility(View.VISIBLE);
			textViewOptionalMessage.setVisibility(View.VISIBLE);
			
			L.d("addItemFromJsonStep1 start");
			
			JSONObject itemArray = rootObject.getJSONObject("item");
			
			// 管理IDの更新
			kanri_no = itemArray.getString("kanri_no");
			
			// 時計名称
			String wname = itemArray.getString("brandname_en");
			wname += " " + itemArray.getString("model_en");
			// The name starts as the English brand and model, is replaced by the Japanese pair
			// when the language is "ja", and gets "ref" appended in both cases. For example, "ja"
			// gives "brandname model ref".
			if ( mCurrentLanguage.equals("ja") ){
				wname = itemArray.getString("brandname");
				wname += " " + itemArray.getString("model");
			}
			wname += " " + itemArray.getString("ref");
			
			TextView textViewWatchName = (TextView) findViewById(R.id.textViewWatchName);
			textViewWatchName.setText(wname);
			
			
			// ギャラリーに商品画像を追加する。
			
			if (!mAlreadyAddGallery) {
				// ImageViewを表示
				String url = TPUtil.getImageUrl(itemArray.getString("imgurl_0"));
				
				// 画像など非同期ローダ　ロードは後
				ImageViewAsyncLoader imageView_ic = new ImageViewAsyncLoader(getApplicationContext());
				// Full width and a fixed height of 400 pixels, since LayoutParams sizes are in
				// pixels.
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400);
				imageView_ic.setLayoutParams(lparams);
				imageView_ic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView_ic.setBackgroundColor(getResources().getColor(R.color.watch_image_view_bg_color));
				imageView_ic.setImageUrl(url);
				myGallery.addView(imageView_ic);
				// The view itself serves as the loader callbacks under loader id 1, so the image
				// load starts after the view is already in the gallery.
				getLoaderManager().initLoader(1, null, imageView_ic);
				
				mAlreadyAddGallery = true;
			}
			
			// オファー金額
			TextView textViewOfferPriceLabel = (TextView) findViewById(R.id.textViewOfferPriceStep1Label);
			// The label gets the uppercased code appended, for example "(JPY)" when the currency
			// is "jpy".
			textViewOfferPriceLabel.setText(mTPPrefs.getDictionaryWord("wrd_offer_price") + "(" + mCurrencyMain.toUpperCase() + ")");

			EditText edittextOfferPrice = (EditText) findViewById(R.id.editTextOfferPriceStep1Value);
			
			NumberFormat numformat = NumberFormat.getNumberInstance();
			
			String offerMaxPrice = itemArray.getString("offer_max_price");
			
			// The field is prefilled with offer_max_price, and only the hint depends on the
			// currency. With "50000" and "usd" the hint is "$50000". A currency other than the
			// three listed leaves both text and hint unset.
			if ( mCurrencyMain.equals("jpy")){
				edittextOfferPrice.setHint(offerMaxPrice + " JPY");
				edittextOfferPrice.setText(offerMaxPrice);
			}
			else if ( mCurrencyMain.equals("usd")){
				edittextOfferPrice.setHint("$" + offerMaxPrice);
				edittextOfferPrice.setText(offerMaxPrice);
			}
			else if ( mCurrencyMain.equals("eur")){
				edittextOfferPrice.setHint(offerMaxPrice + " Euro");
				edittextOfferPrice.setText(offerMaxPrice);
			}
			
			// expiration date options
			TextView textViewExpirationDateLabel = (TextView) findViewById(R.id.textViewExpirationDateStep1Label);
			textViewExpirationDateLabel.setText(mTPPrefs.getDictionaryWord("wrd_expiration_date"));

			JSONObject itemExpirationDate = rootObject.getJSONObject("option_expiration_date");
			JSONObject exchangeRate = rootObject.getJSONObject("exchange_rate");
			
			List<KeyValuePair> prefKeyValues = new ArrayList<KeyValuePair>();
			// Spinner entries follow the JSON object's key iteration order. Each value must be a
			// JSON string, because a non-string value makes the cast throw, and the outer catch
			// then ends the method.
			Iterator<String> keys = itemExpirationDate.keys();
			while(keys.hasNext()){
			    String k = keys.next();
			    String v = (String)itemExpirationDate.get(k);
			    
			    prefKeyValues.add(new KeyValuePair(k,v));
			}
			
			Spinner spinnerExpirationDate = (Spinner) findViewById(R.id.spinnerExpirationDateStep1);
			KeyValuePairArrayAdapter ada = new KeyValuePairArrayAdapter(this,
					android.R.layout.simple_spinner_item, prefKeyValues);
			ada.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerExpirationDate.setAdapter(ada);
			
			// 価格範囲
			String curPrefix = TPUtil.getCurrencyMark(mCurrencyMain);
			// The range text uses the raw server strings behind the currency mark, without number
			// formatting.
			String minPrice = curPrefix + itemArray.getString("offer_min_price");
			String maxPrice = curPrefix + itemArray.getString("offer_max_price");
			textViewOfferOverview.setText(mTPPrefs.getDictionaryWord("dsc_item_offer_overview"));
			// This inner try means a failing formatted dictionary lookup only leaves the
			// description unset, and the rest of the form is still set up.
			try {
				textViewDscOffer.setText(mTPPrefs.getDictionaryWordVar("dsc_item_offer", minPrice, maxPrice));
			} catch (Exception e) {
				L.d(">>"+e.getMessage());
				e.printStackTrace();
			}
			
			Button backButton = (Button)findViewById(R.id.buttonBack);
			backButton.setText(mTPPrefs.getDictionaryWord("wrd_cancel"));
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// Step 2 reuses this button id and replaces both its label and its listener.
			Button offerConfButton = (Button)findViewById(R.id.buttonOffer);
			offerConfButton.setText(mTPPrefs.getDictionaryWord("wrd_offer_confirmation"));
			offerConfButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// The keyboard is hidden first, and any failure is ignored so the request is
					// still sent.
					try {
						View viewIMM = getCurrentFocus();
						if ( viewIMM != null ){
							InputMethodManager inputMethodManager = 
									(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(viewIMM.getWindowToken(), 0);							
						}
					} catch (Throwable e) {
						// nothing to do.
					}
					
					showProgress(true);
					
					EditText priceView = (EditText) findViewById(R.id.editTextOfferPriceStep1Value);
					Spinner expirationSpinner = (Spinner) findViewById(R.id.spinnerExpirationDateStep1);
					
					// The price is sent exactly as typed; only the server checks it.
					String price = priceView.getText().toString();
					// The spinner entry's key is sent, not the text displayed for it.
					String expiration = ((KeyValuePair) expirationSpinner.getSelectedItem()).getKey();
					
					SetOfferConfTask asyncTask = new SetOfferConfTask();
					asyncTask.execute(kanri_no,price,expiration);
				}
			});
			
			textViewOptionalMessage.setText(mTPPrefs.getDictionaryWord("dsc_item_offer_expiration_date"));

			// Reached only if every lookup above succeeded, and only then does the form replace
			// the progress bar.
			showProgress(false);
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Shows the server-calculated confirmation. It needs "item" to hold offer_enddate, price,
	 * calc_fee, calc_delivery_fee, calc_insurance_fee, calc_total, jpn_message and sigstr. A
	 * missing key or an unparsable number shows the generic alert and hides the progress bar.
	 */
	protected void addItemFromJsonStep2(JSONObject rootObject) {
		
		try {
			View groupStep1 = findViewById(R.id.offerpage_step1);
			View groupStep2 = findViewById(R.id.offerpage_step2);
			View groupButtons = findViewById(R.id.table_buttons);
			TextView textViewDscItemOfferOverview = (TextView) findViewById(R.id.textViewOfferOverviewStep1);
			TextView textViewDscItemOffer =(TextView) findViewById(R.id.textViewDscOfferStep1);
			Button buttonBackfull = (Button) findViewById(R.id.buttonBackFull);
			TextView textViewOfferOptionalMessage = (TextView) findViewById(R.id.textViewOfferOptionalMessage);
			
			groupStep1.setVisibility(View.GONE);
			groupStep2.setVisibility(View.VISIBLE);
			buttonBackfull.setVisibility(View.GONE);
			textViewDscItemOfferOverview.setVisibility(View.GONE);
			textViewDscItemOffer.setVisibility(View.GONE);
			groupButtons.setVisibility(View.VISIBLE);
			textViewOfferOptionalMessage.setVisibility(View.GONE);
			
			JSONObject itemArray = rootObject.getJSONObject("item");
			
			NumberFormat nfNum = NumberFormat.getNumberInstance();
			
			TextView textViewExpirationLabel = (TextView) findViewById(R.id.textViewExpirationStep2Label);
			textViewExpirationLabel.setText(mTPPrefs.getDictionaryWord("wrd_expiration_date"));
			
			TextView textViewExpiration = (TextView) findViewById(R.id.textViewExpirationStep2Value);
			textViewExpiration.setText(itemArray.getString("offer_enddate"));
			
			// The price must be an integer string, because "1000.5" makes parseInt throw into the
			// catch. Fees are parsed as float and the total as double. All of them are formatted
			// with the locale's grouping, so 1234567 shows as "1,234,567" in an English locale.
			int price = Integer.parseInt(itemArray.getString("price"));
			TextView textViewPriceLabel = (TextView) findViewById(R.id.textViewOfferPriceStep2Label);
			textViewPriceLabel.setText(mTPPrefs.getDictionaryWord("wrd_offer_price"));
			
			TextView textViewPrice = (TextView) findViewById(R.id.textViewOfferPriceStep2Value);
			textViewPrice.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(price));
			
			Float fee = Float.parseFloat(itemArray.getString("calc_fee"));
			TextView textViewFeeLabel = (TextView) findViewById(R.id.textViewFeeStep2Label);
			textViewFeeLabel.setText(mTPPrefs.getDictionaryWord("auction_fee"));
			
			TextView textViewFee = (TextView) findViewById(R.id.textViewFeeStep2Value);
			textViewFee.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(fee));
			
			float delivery_fee = Float.parseFloat(itemArray.getString("calc_delivery_fee"));
			TextView textViewDFeeLabel = (TextView) findViewById(R.id.textViewDeliveryPriceStep2Label);
			textViewDFeeLabel.setText(mTPPrefs.getDictionaryWord("delivery_fee"));
			
			TextView textViewDFee = (TextView) findViewById(R.id.textViewDeliveryPriceStep2Value);
			textViewDFee.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(delivery_fee));
			
			float insurance = Float.parseFloat(itemArray.getString("calc_insurance_fee"));
			TextView textViewInsurancePriceLabel = (TextView) findViewById(R.id.textViewInsurancePriceStep2Label);
			textViewInsurancePriceLabel.setText(mTPPrefs.getDictionaryWord("insurance_fee"));
			
			TextView textViewInsurance = (TextView) findViewById(R.id.textViewInsurancePriceStep2Value);
			textViewInsurance.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(insurance));
			
			double total = Double.parseDouble(itemArray.getString("calc_total"));
			TextView textViewTotalPriceLabel = (TextView) findViewById(R.id.textViewTotalPriceStep2Label);
			textViewTotalPriceLabel.setText(mTPPrefs.getDictionaryWord("total_price"));
			
			TextView textViewTotal = (TextView) findViewById(R.id.textViewTotalPriceStep2Value);
			textViewTotal.setText(TPUtil.getCurrencyMark(mCurrencyMain) + nfNum.format(total));
			
			
			TextView textViewDscOfferConfirmation = (TextView) findViewById(R.id.textViewDscOfferConfirmationStep2);
			textViewDscOfferConfirmation.setText(
					mTPPrefs.getDictionaryWord("dsc_item_offer_confirmation") + "\r\n" 
					+ itemArray.getString("jpn_message")
					);
			
			// Captured as final for the click listener. The do request resends the server's own
			// price, end date and sigstr, not the user's step-1 input.
			final String _sigstr = itemArray.getString("sigstr");
			final String _offer_enddate = itemArray.getString("offer_enddate");
			final String _price = itemArray.getString("price");
			
			Button offerConfButton = (Button)findViewById(R.id.buttonOffer);
			// This replaces the step-1 confirm listener on the same button, so clicking now sends
			// the final offer.
			offerConfButton.setText(mTPPrefs.getDictionaryWord("wrd_offer"));
			offerConfButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showProgress(true);
					SetOfferDoTask asyncTask = new SetOfferDoTask();
					// Parameter order must match SetOfferDoTask: kanri_no, price, end date,
					// sigstr.
					asyncTask.execute(kanri_no,_price,_offer_enddate,_sigstr);
				}
			});

			showProgress(false);

		} catch (Exception e) {
			TPUtil.showAlertDialog("", "Failed to connection", WatchSetOfferConf.this);
			showProgress(false);
		}
		
	}

	/**
	 * Shows the final result screen. It hides both step groups and the button row, puts the
	 * response's "error_message" into the message view, and shows a full-width back button that
	 * closes the activity. A missing key aborts silently with the progress bar still showing.
	 */
	protected void addItemFromJsonStep3(JSONObject rootObject) {
		try {
			View groupStep1 = findViewById(R.id.offerpage_step1);
			View groupStep2 = findViewById(R.id.offerpage_step2);
			View groupButtons = findViewById(R.id.table_buttons);
			TextView textViewDscItemOfferOverview = (TextView) findViewById(R.id.textViewOfferOverviewStep1);
			TextView textViewDscItemOffer =(TextView) findViewById(R.id.textViewDscOfferStep1);
			Button buttonBackfull = (Button) findViewById(R.id.buttonBackFull);
			TextView textViewOptinalMessage = (TextView) findViewById(R.id.textViewOfferOptionalMessage);
			
			buttonBackfull.setVisibility(View.VISIBLE);	
			groupStep1.setVisibility(View.GONE);
			groupStep2.setVisibility(View.GONE);
			textViewDscItemOfferOverview.setVisibility(View.GONE);
			textViewDscItemOffer.setVisibility(View.GONE);
			groupButtons.setVisibility(View.GONE);
			textViewOptinalMessage.setVisibility(View.VISIBLE);
			
			
			
			textViewOptinalMessage.setText(rootObject.getString("error_message"));

			buttonBackfull.setText(mTPPrefs.getDictionaryWord("back"));
			buttonBackfull.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					
				}
			});

			showProgress(false);
			
		} catch (Exception e) {
		
		}
	}

	/**
	 * Sends the final offer. Params are read by position as kanri_no, price, end date and sigstr,
	 * and the request goes through the activity's shared cookie store and prefs.
	 */
	public class SetOfferDoTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			String kanri_no = params[0];
			String w_price = params[1];
			String offer_enddate = params[2];
			String sigstr = params[3];
			
			TPDefaultHttpClient httpClientTIS = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			httpClientTIS.setPostRequest("/buyer/item_offer_do/");
			httpClientTIS.addRequestParameter("kanri_no", kanri_no);
			httpClientTIS.addRequestParameter("w_price", w_price);
			httpClientTIS.addRequestParameter("offer_enddate", offer_enddate);
			httpClientTIS.addRequestParameter("sigstr", sigstr);
			httpClientTIS.addRequestParameter("currency", mCurrencyMain);
			
			JSONObject rootObject = httpClientTIS.execute();
			// The client is shut down right after its single request.
			httpClientTIS.shutdown();

			L.d("#/buyer/item_setprice_conf/ : " + rootObject.toString());
			
			return rootObject;
		}
		
		@Override
		protected void onPostExecute(final JSONObject rootObject) {
			afterProcess(rootObject);
		}
		
		protected void afterProcess(final JSONObject rootObject){
			try {
				// An "error" of "0" moves to step 3. Any other value shows the server message and
				// brings back the step-2 form. A missing key lands in the catch, which does not
				// hide the progress bar.
				if (rootObject.getString("error").equals("0")) {

					addItemFromJsonStep3(rootObject);
				} 
				else {

					String message = rootObject.getString("error_message");
					TPUtil.showAlertDialog("", message, WatchSetOfferConf.this);
					showProgress(false);
					
				}
			}
			
			catch (Exception e) {
				TPUtil.showAlertDialog("", "Failed to connection", WatchSetOfferConf.this );
			}
		}
		
		
		@Override
		protected void onCancelled() {
		}
		
	}


	
	
	
	
	/**
	 * Asks the server to price an offer. Params are read by position as kanri_no, price and
	 * expiration key. It is started by the step-1 button, or from onResume when the intent's step
	 * is "2".
	 */
	public class SetOfferConfTask extends AsyncTask<String, Void, JSONObject> {

		public SetOfferConfTask(){
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String kanri_no = params[0];
			String w_price = params[1];
			String expiration_date = params[2];
			
			TPDefaultHttpClient httpClientTIS = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			httpClientTIS.setPostRequest("/buyer/item_offer_conf/");
			httpClientTIS.addRequestParameter("kanri_no", kanri_no);
			httpClientTIS.addRequestParameter("w_price", w_price);
			httpClientTIS.addRequestParameter("expiration_date", expiration_date);
			httpClientTIS.addRequestParameter("currency", mCurrencyMain);
			
			JSONObject rootObject = httpClientTIS.execute();
			httpClientTIS.shutdown();

			L.d("#/buyer/item_setprice_conf/ : " + rootObject.toString());
			
			return rootObject;
		}
		
		@Override
		protected void onPostExecute(final JSONObject rootObject) {
			afterProcess(rootObject);
		}
		
		protected void afterProcess(final JSONObject rootObject){
			try {
				// On "0" the confirmation screen is built; otherwise the server message is shown
				// and the form is restored so the user can edit and retry.
				if (rootObject.getString("error").equals("0")) {

					addItemFromJsonStep2(rootObject);
				} 
				else {

					String message = rootObject.getString("error_message");
					TPUtil.showAlertDialog("", message, WatchSetOfferConf.this);
					showProgress(false);
					
				}
			}
			
			catch (Exception e) {
				TPUtil.showAlertDialog("", "Failed to connection", WatchSetOfferConf.this );
			}
		}
		
		
		@Override
		protected void onCancelled() {
		}
		
	}
	
	/**
	 * Fetches the item and offer limits for step 1. Any exception in the background is logged and
	 * an empty JSONObject is returned, so afterProcess fails on the "error" lookup and shows the
	 * generic alert.
	 */
	public class GetWatchInfoForOfferTask extends AsyncTask<String, Void, JSONObject> {

		public GetWatchInfoForOfferTask(){
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject rootObject = new JSONObject();
			
			try {
				String kanri_no = params[0];

				// ウォッチAPIで情報を取得
				String pathWatchInfo = "/buyer/item_offer/";
				TPDefaultHttpClient httpClientWatchStatus = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
				httpClientWatchStatus.setPostRequest(pathWatchInfo);
				httpClientWatchStatus.addRequestParameter("kanri_no", kanri_no);
				// Unlike the other tasks, this reads the currency from the prefs again instead of
				// using the field set in onCreate.
				httpClientWatchStatus.addRequestParameter("currency", mTPPrefs.getCurrencyMain());

				rootObject = httpClientWatchStatus.execute();
				httpClientWatchStatus.shutdown();
				
			} catch (Exception e) {
				L.e("Exception=" + e.getMessage(),e);
			}
			
			return rootObject;
		}
		
		@Override
		protected void onPostExecute(final JSONObject rootObject) {
			afterProcess(rootObject);
		}
		
		protected void afterProcess(final JSONObject rootObject){
			try {
				// Kept as final so the dialog listener can check it after the dialog is dismissed.
				final String error = rootObject.getString("error");
				
				if(error.equals("0")) {
					addItemFromJsonStep1(rootObject);
				} 
				else {
					showProgress(false);
					String message = rootObject.getString("error_message");
					// On any error, both the dialog button and cancelling it close this activity.
					// An error of "2" first opens sign-in with the "add_more" extra set to "1".
					TPUtil.showAlertDialog("", message, WatchSetOfferConf.this, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// サインインが必要な場合
							if (error.equals("2")) {
								Intent intentNext = new Intent(getApplicationContext(), SignInActivity.class);
								intentNext.putExtra("add_more", "1");
								startActivity(intentNext);
							}
							finish();
							
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
				}
				
			} catch (Exception e) {
				TPUtil.showAlertDialog("", "Failed to connection", WatchSetOfferConf.this);
			}
		}
		
	}

}
