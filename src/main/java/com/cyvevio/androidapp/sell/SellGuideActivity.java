/*
 * Shows the sell guide screen, whose texts come from the server. onCreate sets the layout and
 * title, then starts GetSellStartGuideTask. That task posts to "/api/get_sell_start_guide/" off
 * the UI thread, keeps the "lang" object and stores the "country" value in mCountryCode.
 * onPostExecute hands the texts to setViewString, which fills the text views and shows the
 * delivery section only when mCountryCode is JPN. Each of the two buttons marks the start dialog
 * as visited, opens its next screen and finishes this one.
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
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SellGuideActivity extends TPBaseActivity {

	/**
	 * Country from the last successful response; it stays empty until then, so the delivery option
	 * is hidden when the request fails.
	 */
	public String mCountryCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_sell_start_app_fg);

		mActionBar.setTitle(mTPPrefs.getDictionaryWord("ttl_sell_my_watch"));

		// The task runs once per creation, and its result arrives in onPostExecute on the UI
		// thread after the layout is already set.
		GetSellStartGuideTask getSellStartGuideTask = new GetSellStartGuideTask();
		getSellStartGuideTask.execute();


	  // Logged as soon as the task starts, not after the texts arrive.
	  mFirebaseAnalytics.logEvent("show_SellGuide", mBundle);
	}

//==================================================================================================
// ネットワークから処理
// おまかせ、自分で出品、のボタンを表示する。
//==================================================================================================
	public class GetSellStartGuideTask extends AsyncTask<String, Void, JSONObject> {

		/**
		 * The params are ignored, since execute() is called without any.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {

			return getSellStartGuideStrings();
		}
		/**
		 * Receives the object from getSellStartGuideStrings, which is never null but may be empty.
		 */
		@Override
		protected void onPostExecute(JSONObject lang) {

			setViewString(lang);
		}
		/**
		 * Returns the "lang" object only when "error" is "0". For any other code, or on any
		 * exception, it returns an empty object, so setViewString finds no keys and every
		 * looked-up text is null.
		 */
		private JSONObject getSellStartGuideStrings() {

			// A new client is built per call, sharing the activity's cookie store and prefs.
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);

			tpDefaultHttpClient.setPostRequest("/api/get_sell_start_guide/");

			String error;
			JSONObject rootObject = tpDefaultHttpClient.execute();
			
			// The response is already held as a JSONObject, so the client can be shut down before
			// parsing.
			tpDefaultHttpClient.shutdown();
			JSONObject langObj = new JSONObject();

			try {
				// getString throws when "error" is absent; the catch below logs it and the empty
				// object is returned.
				error = rootObject.getString("error");
				if (error.equals("0")) {
					langObj = rootObject.getJSONObject("lang");
					// Written on the worker thread and read only in setViewString, which runs
					// after onPostExecute.
					mCountryCode = rootObject.getString("country");
				} else if (error.equals("2")) {
					// Code "2" is only logged; the screen still shows, with empty texts.
					L.d("not login");
					
	        // This is the default case if there is an unknown error.
				} else {
					String eMsg;
					if (rootObject.has("error_message")){
						eMsg = rootObject.getString("error_message");
					} else {
						// The fallback text keeps the log line readable when the server omits
						// "error_message".
						eMsg = "No error message found.";
					}
					L.d(eMsg);
				}
			} catch (Exception e) {
				L.d("error is" + e.getMessage());
			}
			return langObj;
		}
	}

	/**
	 * Copies each listed key from lang into map, then fills the views from map. Example: if lang
	 * lacks "dcs_fee", getString throws and the error is logged. The key is then left out, and
	 * map.get("dcs_fee") returns null for the fees heading.
	 */
	private void setViewString(JSONObject lang) {

		List<String> keys = new ArrayList<String>();
		keys.add("ttl_youcansell");
		keys.add("dcs_youcansell");
		keys.add("dcs_can_pre");
		keys.add("dcs_only_send");
		keys.add("dcs_staff_all");
		keys.add("dcs_wait_transfer");
		keys.add("dcs_easily_ex");
		keys.add("dcs_requestkit");
		keys.add("dcs_app_info");
		keys.add("dcs_receivekit");
		keys.add("dcs_fillout_sendtp");
		keys.add("dcs_arrivaltp");
		keys.add("dcs_checkthewatch");
		keys.add("dcs_auction_start");
		keys.add("dcs_winning_bid");
		keys.add("dcs_willget_mail");
		keys.add("dsc_winner_pay_sell");
		keys.add("dcs_transfer_payment");
		keys.add("dsc_keepyourwatch_inyourhand");
		keys.add("dcs_only2steps_1");
		keys.add("dcs_only2steps_2");
		keys.add("dcs_create_listing");
		keys.add("dcs_create_listing_2");
		keys.add("dcs_winning_bid");
		keys.add("dcs_after_payment");
		keys.add("dsc_seller_deliver");
		keys.add("dsc_payment_you");
		keys.add("dsc_receive_payment");
		keys.add("dcs_fee");
		keys.add("wrd_Insertion_fee");
		keys.add("dcs_free_listing");
		keys.add("wrd_sales_fee");
		keys.add("dcs_nocharge");
		keys.add("wrd_money_receiving_fee");
		keys.add("dcs_money_receiving_fee");
		keys.add("wrd_delivery_fee");
		keys.add("dcs_delivery_fee_2");
		keys.add("wrd_product_returnfee");
		keys.add("dcs_product_returnfee");

		// A key listed twice, such as "dcs_winning_bid", just puts the same value again.
		Map<String, String> map = new HashMap<String, String> ();

		for (int i = 0; i < keys.size(); i++){
			String key_name = keys.get(i).toString();
			try {
				String tmp_string = lang.getString(key_name);
				map.put(key_name, tmp_string);
			} catch (Exception e) {
				L.d("error is" + e.getMessage());
			}
		}

		// The country match ignores case, so "jpn" and "JPN" both show the delivery section, while
		// the empty default hides it.
		LinearLayout ll_home_delivery = (LinearLayout) findViewById(R.id.ll_home_delivery);
		final Button buttonDelivery = (Button)findViewById(R.id.button_SellStartDelivery);
		// Only Japanese customers get the home delivery option.
		if (mCountryCode.toUpperCase().equals("JPN")) {
			ll_home_delivery.setVisibility(View.VISIBLE);

			//出品ボタン
			buttonDelivery.setVisibility(View.VISIBLE);
			// The listener is attached only when the button is made visible.
			buttonDelivery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Do not show again
					mTPPrefs.setVisitedSellStartDialog(true);

					Intent intent = new Intent(getApplicationContext(), DeliveryActivity.class);
					startActivity(intent);

					// Finishing removes the guide from the back stack, so pressing back from the
					// delivery screen does not return here.
					finish();
				}
			});
		} else {
			ll_home_delivery.setVisibility(View.GONE);
			buttonDelivery.setVisibility(View.GONE);
		}
		// These two labels come from the local dictionary, not from the server response, so they
		// still show when the request failed.
		String wrd_sell_by_delivery = mTPPrefs.getDictionaryWord("wrd_sell_by_delivery");
		String wrd_sell_by_myself = mTPPrefs.getDictionaryWord("wrd_sell_by_myself");

		TextView tvTmp;
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvTitle);
		tvTmp.setText(map.get("ttl_youcansell"));

		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliverySelling);
		tvTmp.setText(wrd_sell_by_delivery); // 宅配出品
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvOmakase);
		tvTmp.setText(map.get("dcs_youcansell")); // あなたご自身で出品作業をされる必要はありません。
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvAllowPreview);
		tvTmp.setText(map.get("dcs_can_pre")); //お届いた時計の内容物を確認していただけます
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvJustDeliver);
		tvTmp.setText(map.get("dcs_only_send")); //ただいたした時計を配送するだけ
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStaffDoAll);
		tvTmp.setText(map.get("dcs_staff_all")); //あとは
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvOnlyWaitMoney);
		tvTmp.setText(map.get("dcs_wait_transfer"));

		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep1Title);
		tvTmp.setText(map.get("dcs_requestkit")); //宅配キット申し込み
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep1Sub);
		tvTmp.setText(map.get("dcs_app_info")); //アプリで必要な情報を入力して、
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep2Title);
		tvTmp.setText(map.get("dcs_receivekit")); //宅配キットが届く
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep2Sub);
		tvTmp.setText(map.get("dcs_fillout_sendtp")); //必要事項を記入して時計ごとTPへ発送
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep3Title);
		tvTmp.setText(map.get("dcs_arrivaltp")); //時計がTPに到着
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep3Sub);
		tvTmp.setText(map.get("dcs_checkthewatch")); //あなたの時計を検品・査定
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep4Title);
		tvTmp.setText(map.get("dcs_auction_start")); //出品スタート
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep5Title);
		tvTmp.setText(map.get("dcs_winning_bid")); //落札
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep6Title);
		tvTmp.setText(map.get("dsc_winner_pay_sell")); //落札者の方が出した金額をお支払い(返送時は、返送料金を差し引いた金額をお支払い)
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryStep7Title);
		tvTmp.setText(map.get("dcs_transfer_payment"));
		// The text is set even when the button is hidden.
		buttonDelivery.setText(wrd_sell_by_delivery);

		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvQuickSelling);
		tvTmp.setText(wrd_sell_by_myself); //自分で出品
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvKeepInYourHand);
		tvTmp.setText(map.get("dsc_keepyourwatch_inyourhand"));
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvOnly2Steps);
		tvTmp.setText(map.get("dcs_only2steps_1"));
		tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvJust2min);
		tvTmp.setText(map.get("dcs_only2steps_2"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep1Title);
	tvTmp.setText(map.get("dcs_create_listing")); //Create your listing
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep1Sub);
	tvTmp.setText(map.get("dcs_create_listing_2"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep2Title);
	// The self-listing steps reuse the delivery steps' keys for auction start, winning bid and
	// winner payment.
	tvTmp.setText(map.get("dcs_auction_start")); // Auction Start
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep3Title);
	tvTmp.setText(map.get("dcs_winning_bid")); // Winning Bid
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep3Title);
	tvTmp.setText(map.get("dcs_winning_bid")); // Winning Bid
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep3Sub);
	tvTmp.setText(map.get("dcs_willget_mail"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep4Title);
	tvTmp.setText(map.get("dsc_winner_pay_sell"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep4Sub);
	tvTmp.setText(map.get("dcs_after_payment"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep5Title);
	tvTmp.setText(map.get("dsc_seller_deliver"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep6Title);
	tvTmp.setText(map.get("dsc_payment_you"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvStep6Sub);
	tvTmp.setText(map.get("dsc_receive_payment")); // Check deliver and money has transfered to your bank.
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvFees);
	tvTmp.setText(map.get("dcs_fee")); //手数料
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvInsertionfee);
	tvTmp.setText(map.get("wrd_Insertion_fee")); //掲載料
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvInsertionfeeBody);
	tvTmp.setText(map.get("dcs_free_listing"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvFinalvaluefee);
	tvTmp.setText(map.get("wrd_sales_fee")); //成約手数料
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvFinalvaluefeeBody);
	tvTmp.setText(map.get("dcs_nocharge")); //０円(無料）
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvMoneyreceivingfee);
	tvTmp.setText(map.get("wrd_money_receiving_fee")); //代金引取手数料
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvMoneyreceivingfeeBody);
	tvTmp.setText(map.get("dcs_money_receiving_fee"));
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryfee);
	tvTmp.setText(map.get("wrd_delivery_fee")); //配送料
	tvTmp = (TextView)findViewById(R.id.page_sell_start_app_fg_tvDeliveryfeeBody);
	tvTmp.setText(map.get("dcs_delivery_fee_2"));
		// Unlike the delivery button, this one is shown for every country.
		Button buttonMyself = (Button)findViewById(R.id.button_SellStartMyself);
		buttonMyself.setText(wrd_sell_by_myself);
		//出品ボタン
		buttonMyself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Do not show again
				mTPPrefs.setVisitedSellStartDialog(true);

				// Uses the same visited flag and finish as the delivery button, but opens the
				// self-listing form.
				Intent intent = new Intent(getApplicationContext(), SelfSellFormActivity.class);
				startActivity(intent);

				finish();
			}
		});
	}
}
