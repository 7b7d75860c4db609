/*
 * Shows the listing named by the kanri_no extra and offers the actions on it. onCreate reads the
 * extra, the language and the main currency once and wires every button. onResume builds a fresh
 * cookie store and starts DownloadWatchTask, which posts to the item's path and hands the answer
 * to addItemFromJson on the main thread. addItemFromJson fills the texts, keeps shop_uri for the
 * shop button, shows the seller-only buttons and rebuilds the gallery. Bids and questions go
 * through startItemAction, which sends a signed-out user to sign in first; the other buttons open
 * their screens directly with kanri_no.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevio.androidapp.sell.SelfSellFormActivity;
import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product screen of one listing: its photos, title, condition, price, time left and
 * description, and the actions on it (bid, offer, ask, the shop, share for coupons, and on the
 * seller's own listing the price and listing edits).
 */
public class WatchShow extends TPBaseActivity {

	private String kanri_no;
	/**
	 * Set by addItemFromJson on every load; the shop button passes on whatever value it holds at
	 * the moment of the tap.
	 */
	private String shop_uri = "";
	/**
	 * Both are read only in onCreate, so a change made elsewhere shows up here only once the
	 * activity is created again.
	 */
	private String mCurrencyMain, mCurrentLanguage;
	private WatchShowGallery mGallery;
	private ProgressBar mProgressView;
	private ScrollView mContentsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_show);

		kanri_no = getIntent().getStringExtra("kanri_no");
		mCurrentLanguage = mTPPrefs.getTPUserLang();
		mCurrencyMain = mTPPrefs.getCurrencyMain();
		mActionBar.setTitle(mTPPrefs.getDictionaryWord("watches_list"));

		mProgressView = (ProgressBar) findViewById(R.id.progressBar_WatchShow);
		mContentsView = (ScrollView) findViewById(R.id.scrollView_WatchShow);

		mGallery = new WatchShowGallery((RelativeLayout) findViewById(R.id.relativeLayout_WatchShowGallery));
		// init runs in onCreate, before any download started in onResume can fill the gallery.
		mGallery.init(this, getResources().getDisplayMetrics());

		setButton(R.id.button_WatchShowBid, "bid", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startItemAction(WatchSetPriceConf.class, "WatchSetPriceConf");
			}
		});
		// Offers open step 1 directly, without the sign-in check that bids and questions go
		// through.
		setButton(R.id.button_WatchShowOffer, "wrd_offer", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), WatchSetOfferConf.class);
				intent.putExtra("kanri_no", kanri_no);
				intent.putExtra("step", "1");
				startActivity(intent);
			}
		});
		setButton(R.id.button_WatchShowAsk, "ask_question", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startItemAction(WatchComment.class, "WatchComment");
			}
		});
		setButton(R.id.button_WatchShowShop, "wrd_shop", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), WatchShop.class);
				intent.putExtra("shop_uri", shop_uri);
				startActivity(intent);
			}
		});
		setButton(R.id.button_WatchShowShare, "wrd_share_for_coupons", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWithKanriNo(new Intent(getApplicationContext(), WatchSupportShare.class));
			}
		});
		setButton(R.id.button_WatchShowChangePrice, "wrd_change_price", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWithKanriNo(new Intent(getApplicationContext(), WatchChangePrice.class));
			}
		});
		setButton(R.id.button_WatchShowEdit, "edit", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWithKanriNo(new Intent(getApplicationContext(), SelfSellFormActivity.class));
			}
		});
		setButton(R.id.button_WatchShowEditImages, "wrd_edit_photos", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SelfSellFormActivity.class);
				intent.putExtra("image_edit_only", true);
				startWithKanriNo(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every return, so a bid, an edit or a sign-in made on another screen shows here:
		// the cookie store is made anew, as WatchComment does, for a session begun meanwhile.
		mCookieStore = new PersistentCookieStore(getApplicationContext());
		showProgress(true);
		// A new download starts on every resume; showProgress(true) keeps the content hidden until
		// addItemFromJson finishes.
		new DownloadWatchTask().execute(kanri_no);
	}

	private void setButton(int id, String key, View.OnClickListener listener) {
		Button button = (Button) findViewById(id);
		button.setText(mTPPrefs.getDictionaryWord(key));
		button.setOnClickListener(listener);
	}

	private void startWithKanriNo(Intent intent) {
		intent.putExtra("kanri_no", kanri_no);
		startActivity(intent);
	}

	/**
	 * Starts a bid or a question at step 1. A user who is not signed in signs in first, and
	 * TPUtil.getNextActionIntent brings them to the same step afterwards.
	 */
	private void startItemAction(Class<?> screen, String actionName) {
		// A signed-in user goes straight to step 1 of the chosen screen.
		if (mTPPrefs.isLogIn()) {
			Intent intent = new Intent(getApplicationContext(), screen);
			intent.putExtra("step", "1");
			startWithKanriNo(intent);
		} else {
			mTPPrefs.setAfterSigninAction(actionName);
			// Old params are deleted before kanri_no and step are added, so nothing left over from
			// an earlier action is carried along.
			mTPPrefs.deleteAfterSigninParams();
			mTPPrefs.addAfterSigninParam("kanri_no", kanri_no);
			mTPPrefs.addAfterSigninParam("step", "1");
			// After a successful sign-in, SignInActivity builds its next screen from these stored
			// settings and then clears them.
			startActivity(new Intent(getApplicationContext(), SignInActivity.class));
		}
	}

	public void showProgress(final boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mContentsView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	public class DownloadWatchTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			// params[0] is the kanri_no passed in onResume and becomes part of the path.
			tpDefaultHttpClient.setPostRequest("/item/" + params[0] + "/");
			tpDefaultHttpClient.addRequestParameter("currency", mCurrencyMain);
			// Blocks on the background thread, and the client is shut down before its answer goes
			// to onPostExecute.
			JSONObject rootObject = tpDefaultHttpClient.execute();
			tpDefaultHttpClient.shutdown();
			return rootObject;
		}

		@Override
		protected void onPostExecute(JSONObject rootObject) {
			addItemFromJson(rootObject);
		}
	}

	/**
	 * Fills the screen from the "item" object; another error code shows the server's message.
	 */
	protected void addItemFromJson(JSONObject rootObject) {
		try {
			// For any code other than 0, a dialog shows the server's message and the texts are
			// left as they were.
			if (!rootObject.getString("error").equals("0")) {
				showProgress(false);
				TPUtil.showAlertDialog("", rootObject.getString("error_message"), this);
				return;
			}
			JSONObject item = rootObject.getJSONObject("item");

			// With language ja, the brandname and model fields replace their _en forms, and ref is
			// appended in either case.
			String title = item.getString("brandname_en") + " " + item.getString("model_en");
			if (mCurrentLanguage.equals("ja")) {
				title = item.getString("brandname") + " " + item.getString("model");
			}
			title = title + " " + item.getString("ref");
			((TextView) findViewById(R.id.textView_WatchShowTitle)).setText(title);

			((TextView) findViewById(R.id.textView_WatchShowCondition)).setText(
					mTPPrefs.getKtmsateiinfo("condition", item.getString("condition"), mCurrentLanguage));

			// The highest bid, or the start price while there is no bid, in the main currency.
			String suffix = mCurrencyMain.equals("jpy") ? "" : "_" + mCurrencyMain;
			// Field names carry the currency as a suffix except for jpy: for usd this reads
			// nyuusatsu_maxprice_usd, for jpy plain nyuusatsu_maxprice, and a 0 falls back to
			// start_price with the same suffix. NumberFormat groups by the device locale, so 12345
			// shows as 12,345 in English.
			int price = Integer.parseInt(item.getString("nyuusatsu_maxprice" + suffix));
			if (price == 0) {
				price = Integer.parseInt(item.getString("start_price" + suffix));
			}
			((TextView) findViewById(R.id.textView_WatchShowPrice)).setText(
					TPUtil.getCurrencyMark(mCurrencyMain) + NumberFormat.getNumberInstance().format(price));

			((TextView) findViewById(R.id.textView_WatchShowTimeLeft)).setText(item.getString("lasttime"));
			((TextView) findViewById(R.id.textView_WatchShowDescription)).setText(item.getString("description"));

			shop_uri = item.getString("shop_uri");
			// The shop button is shown only when shop_uri is non-empty.
			findViewById(R.id.button_WatchShowShop).setVisibility(shop_uri.isEmpty() ? View.GONE : View.VISIBLE);

			// The seller buttons show only to a signed-in user whose listing has is_my_item set to
			// 1, and each reload hides them again after a sign-out.
			int sellerOnly = mTPPrefs.isLogIn() && item.getString("is_my_item").equals("1") ? View.VISIBLE : View.GONE;
			findViewById(R.id.button_WatchShowChangePrice).setVisibility(sellerOnly);
			findViewById(R.id.button_WatchShowEdit).setVisibility(sellerOnly);
			findViewById(R.id.button_WatchShowEditImages).setVisibility(sellerOnly);

			JSONArray images = item.getJSONArray("images");
			// beginUpdate and endUpdate bracket the adds, and every image after the first adds one
			// circle, so three images add two circles.
			mGallery.beginUpdate(this);
			for (int i = 0; i < images.length(); i++) {
				JSONObject image = images.getJSONObject(i);
				mGallery.getGalleryAdapter().add(image.getString("square"), image.getString("base"));
				if (i > 0) {
					mGallery.addGalleryOptCircle(this, false);
				}
			}
			mGallery.endUpdate(this);
		} catch (Exception e) {
			L.e("error is" + e.getMessage(), e);
		}
		showProgress(false);
	}
}
