/*
 * Shows one watch shop's details from the server. onCreate reads the shop_uri extra, starts
 * DownloadShopTask and logs a select_content analytics event. The task POSTs to /shop/<uri>/ with
 * the user language off the UI thread, then hands the JSON to addItemFromJson on the UI thread,
 * which fills the views. A server error value other than "0", or any exception while reading the
 * response, ends in an alert dialog instead of the details.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONObject;

public class WatchShop extends TPBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_shop);

		String shop_uri = getIntent().getStringExtra("shop_uri");
		DownloadShopTask asyncTask = new DownloadShopTask();
		// The request runs in the background, so every view keeps its layout defaults until
		// onPostExecute calls addItemFromJson.
		asyncTask.execute(shop_uri);

		// 選択したコンテンツ情報の収集
		{
			// mBundle and mFirebaseAnalytics come from the base activity, so content_type is
			// written into that shared bundle before the event is logged.
			mBundle.putString("content_type", "watch_shop");
			mFirebaseAnalytics.logEvent("select_content", mBundle);
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute, and always gets a non-null object because
	 * doInBackground falls back to an empty JSONObject.
	 */
	private void addItemFromJson(JSONObject rootObject) {
		try {

			{ // エラー判定
				String eMsg = "";
				// getString throws if "error" is missing, as with the empty object returned after
				// a failed request, and the outer catch then shows the generic alert.
				String error = rootObject.getString("error");
				if (!error.equals("0")) {
					if (rootObject.has("error_message")) {
						eMsg = rootObject.getString("error_message");
					} else {
						eMsg = "Unexpected erro occured. Please retry later.";
					}
				}
				// An empty eMsg is treated as success. A server error whose error_message is empty
				// therefore also leaves eMsg empty, and filling goes on.
				if (!eMsg.equals("")) {
					TPUtil.showAlertDialog("", eMsg, this);
					return;
				}
			}

			JSONObject shop = rootObject.getJSONObject("shop");

			{ // ショップ名
				TextView textView_watchShopShopName = (TextView) findViewById(R.id.textView_watchShopShopName);
				textView_watchShopShopName.setText(shop.getString("shopname"));
			}

			{ // 国名
				TextView textView_watchShopCountry = (TextView) findViewById(R.id.textView_watchShopCountry);
				textView_watchShopCountry.setText(shop.getString("countryname"));
			}

			// Declared outside the block so the website click listener further down can also be
			// attached to the shop image.
			ImageView imageView_shop = null;
			{ // ショップ画像
				ImageCache imageCache = new ImageCache();
				String shop_url = shop.getString("img_url");
				imageView_shop = (ImageView) findViewById(R.id.ImageView_watchShopImage);
				DownloadImageTask taskSub = new DownloadImageTask(imageView_shop, getApplicationContext(), imageCache);
				taskSub.execute(shop_url);
				// The dark background is set at once, while the image download is still running.
				imageView_shop.setBackgroundColor(getResources().getColor(R.color.background_material_dark));
			}

			{ // 取扱いブランドのタイトル
				TextView textView_watchShopDeal = (TextView) findViewById(R.id.textView_watchShopDeal);
				textView_watchShopDeal.setText(shop.getString("msg_shop_deals_below_items"));
			}

			// データありの場合のみテキストを設定することで、無い場合は項目自体が表示されないようにする
			if (shop.getString("deal_new_watch").equals("1")) { // 新品時計
				TextView textView_watchShopNewWatch = (TextView) findViewById(R.id.textView_watchShopNewWatch);
				textView_watchShopNewWatch.setText(shop.getString("wrd_new_watches"));
				textView_watchShopNewWatch.setVisibility(View.VISIBLE);
			}
			if (shop.getString("deal_used_watch").equals("1")) { // 中古時計
				TextView textView_watchShopUsedWatch = (TextView)findViewById(R.id.textView_watchShopUsedWatch);
				textView_watchShopUsedWatch.setText(shop.getString("wrd_used_watches"));
				textView_watchShopUsedWatch.setVisibility(View.VISIBLE);
			}
			if (shop.getString("deal_bag").equals("1")) { // ブランド
				TextView textView_watchShopBrands = (TextView)findViewById(R.id.textView_watchShopBrands);
				// Unlike the other labels, this text is a fixed literal and not a word taken from
				// the response.
				textView_watchShopBrands.setText("Brands");
				textView_watchShopBrands.setVisibility(View.VISIBLE);
			}
			if (shop.getString("deal_jewel").equals("1")) { // ジュエリー
				TextView textView_watchShopJewels = (TextView)findViewById(R.id.textView_watchShopJewels);
				textView_watchShopJewels.setText(shop.getString("wrd_jewelry"));
				textView_watchShopJewels.setVisibility(View.VISIBLE);
			}

			{ // ショップ情報のタイトル
				TextView textView_watchShopInfo = (TextView)findViewById(R.id.textView_watchShopInfo);
				textView_watchShopInfo.setText(shop.getString("wrd_shop_information"));
			}
			{ // 住所のタイトル
				TextView textView_AddressTitle = (TextView)findViewById(R.id.textView_AddressTitle);
				textView_AddressTitle.setText(shop.getString("wrd_address"));
			}
			{ // 住所
				TextView textView_Address = (TextView)findViewById(R.id.textView_Address);
				// The zip code and the address go on two lines of one view.
				textView_Address.setText(shop.getString("zip") + "\n" + shop.getString("address"));
			}
			{ // TELのタイトル
				TextView textView_TelTitle = (TextView)findViewById(R.id.textView_TelTitle);
				textView_TelTitle.setText(shop.getString("wrd_tel"));
			}
			{ // TEL
				TextView textView_Tel = (TextView)findViewById(R.id.textView_Tel);
				textView_Tel.setText(shop.getString("tel"));
			}
			{ // 営業時間のタイトル
				TextView textView_OfficeHourTitle = (TextView)findViewById(R.id.textView_OfficeHourTitle);
				textView_OfficeHourTitle.setText(shop.getString("wrd_office_hours"));
			}
			{ // 営業時間
				TextView textView_OfficeHour = (TextView)findViewById(R.id.textView_OfficeHour);
				textView_OfficeHour.setText(shop.getString("office_hour"));
			}
			// The final copy is captured by both click listeners. When it is empty, the website
			// title and text are left untouched and the image gets no listener.
			final String shopUrl = shop.getString("url");
			if (!shopUrl.isEmpty()) { // URL
				{
					TextView textView_WebSiteTitle = (TextView)findViewById(R.id.textView_WebSiteTitle);
					textView_WebSiteTitle.setText(shop.getString("wrd_web_site"));
					TextView textView_WebSite = (TextView)findViewById(R.id.textView_WebSite);
					textView_WebSite.setText(shop.getString("url"));
					textView_WebSite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
							i.putExtra("url", shopUrl);
							startActivity(i);
						}
					});
					imageView_shop.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
							i.putExtra("url", shopUrl);
							startActivity(i);
						}
					});
				}

			}

			{ // 備考
				// Joins up to three lines with "\n", and find_one decides whether a separator is
				// needed. For example, buy=0, repair=1 and authorized=1 give
				// "<repair>(<overhaul>)\n<authorized>". When no flag is set, the notes view gets
				// an empty string.
				String strbuf = "";
				boolean find_one = false;
				if (shop.getString("buy_watch").equals("1")) { // バイ
					strbuf += shop.getString("wrd_buy_watches");
					find_one = true;
				}
				if (shop.getString("repair_watch").equals("1")) { // オーバーホール
					if (find_one) {
						strbuf += "\n";
					}
					strbuf += shop.getString("wrd_repair_watches") + "(" + shop.getString("wrd_overhaul") + ")";
					find_one = true;
				}
				if (shop.getString("maker_authorized").equals("1")) {
					if (find_one) {
						strbuf += "\n";
					}
					strbuf +=
							shop.getString("wrd_authorized_retailer");
				}
				TextView textView_NotesTitle = (TextView)findViewById(R.id.textView_NotesTitle);
				textView_NotesTitle.setText(shop.getString("wrd_note"));

				TextView textView_Notes = (TextView)findViewById(R.id.textView_Notes);
				textView_Notes.setText(strbuf);
			}

			{ // お店からの一言・売り時計
				TextView textView_commentToSellTitle = (TextView)findViewById(R.id.textView_commentForSaleTitle);
				textView_commentToSellTitle.setText(shop.getString("msg_shop_comments_for_sale_watches"));
				TextView textView_commentForSale = (TextView)findViewById(R.id.textView_commentForSale);
				textView_commentForSale.setText(shop.getString("comment_sell"));
				// The comment is set first, then replaced by msg_no_comment when it is empty.
				// getString is read twice for the same key.
				if (shop.getString("comment_sell").isEmpty()) {
					textView_commentForSale.setText(shop.getString("msg_no_comment"));
				}
			}
			{ // お店からの一言・買い時計
				TextView textView_commentForBuyTitle = (TextView)findViewById(R.id.textView_commentForBuyTitle);
				textView_commentForBuyTitle.setText(shop.getString("msg_shop_comments_for_buy_watches"));
				TextView textView_commentForBuy = (TextView)findViewById(R.id.textView_commentForBuy);
				textView_commentForBuy.setText(shop.getString("comment_buy"));
				if (shop.getString("comment_buy").isEmpty()) {
					textView_commentForBuy.setText(shop.getString("msg_no_comment"));
				}
			}

			// 末尾
			{ // 無料広告文
				TextView textView_ad_for_free = (TextView)findViewById(R.id.textView_ad_for_free);
				textView_ad_for_free.setText(shop.getString("msg_shop_ad_for_free"));
			}
		} catch(Exception e) {
			TPUtil.showAlertDialog("", "Unexpected erro occured. Please retry later.", this);
		}
	}

	/**
	 *  ショップ情報のバックグラウンドリクエスト
	 */
	public class DownloadShopTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Uses the activity's mCookieStore and mTPPrefs, so the request shares the activity's
		 * cookies and language setting.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			// Stays an empty object on any failure, so the UI step gets it and reports the generic
			// error when "error" cannot be read.
			JSONObject rootObject = new JSONObject();

			try {
				TPDefaultHttpClient tpDefaultHttpClient;
				String shop_uri = "";
				if (params[0] != "") {
					shop_uri = params[0];
				}

				tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
				tpDefaultHttpClient.setPostRequest("/shop/" + shop_uri + "/");
				tpDefaultHttpClient.addRequestParameter("user_lang", mTPPrefs.getTPUserLang());

				// execute returns the parsed response, which replaces the empty default only when
				// no exception is thrown.
				rootObject = tpDefaultHttpClient.execute();

				tpDefaultHttpClient.shutdown();
			} catch(Exception e) {
				L.e("Exception=" + e.getMessage(), e);
			}
			return rootObject;
		}
		@Override
		protected void onPostExecute(JSONObject rootObject) {
			addItemFromJson(rootObject); // JSONの内容を画面に反映
		}
    }
}
