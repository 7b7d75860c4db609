/*
 * Shows the coupon and invite-friends screen. onCreate hides the form behind a progress bar,
 * starts GetCouponTask to post to the coupon endpoint, and loads a language-specific header image.
 * When the JSON reply comes back on the UI thread, addItemFromJsonUser handles the error code and
 * then fills every label and button text from strings in the reply. It also wires the button
 * actions. The form appears only if every key read is present and parses, because
 * showProgress(false) is the last step of that block.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevio.androidapp.sell.MethodChoiceActivity;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends TPBaseActivity{

	/**
	 * Container hidden while loading and shown only after the whole reply has been applied.
	 */
	private LinearLayout mLinearLayoutFormUpdate = null;
	private ProgressBar mProgressView;
	
	/**
	 * Read once here to pick the header image; the sell-guide link reads the preference again on
	 * each click.
	 */
	private String mUserLang; // ユーザー言語を元に各言語を表示する
	
	
	/**
	 * Set from the reply's invite_url and read by click listeners at click time, so it stays null
	 * until the reply is applied.
	 */
	private String mInvite_url;
	/**
	 * Promo message, a newline, then the invite URL; built in addItemFromJsonUser and sent by the
	 * share button.
	 */
	private String mShareString;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        
        // 各メニュー表示部分
		mProgressView = (ProgressBar) findViewById(R.id.progressBar_Coupon);
		mLinearLayoutFormUpdate = (LinearLayout) findViewById(R.id.ll_coupon_base);

		// ユーザー言語を取得しておく
		this.mUserLang = this.mTPPrefs.getTPUserLang();
		
		// Hides the form before the request starts so that half-filled views are never seen.
		showProgress(true);
		
		GetCouponTask asyncTask = new GetCouponTask();
		// The empty-string argument is not read by doInBackground.
		asyncTask.execute("");
        
        mActionBar.setTitle(mTPPrefs
				.getDictionaryWord("wrd_coupons"));
        
        Button btnShare = (Button) findViewById(R.id.button_share);
        // Until the reply arrives, the share button calls attemptUpdate; addItemFromJsonUser later
        // replaces this listener with the share action.
        btnShare.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	attemptUpdate();
	        }});

        // InviteFriends画像を表示する
		String imgurl_main = "https://watchmarket.example/image/tp2/invitecoupon/main_img_sp_"+this.mUserLang+".jpg";
		// A new ImageCache is made on each creation; passing it makes the task check memory before
		// disc and network.
		ImageCache imageCache = new ImageCache();
		ImageView imageView_main = (ImageView)findViewById(R.id.imageView_InviteFriends);
		DownloadImageTask task1 = new DownloadImageTask(imageView_main, getApplicationContext(), imageCache);
		task1.execute(imgurl_main);
		imageView_main.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
        // mBundle and mFirebaseAnalytics are inherited from TPBaseActivity; this tags the
        // select_content event as coupon.
        mBundle.putString("content_type", "coupon");
        mFirebaseAnalytics.logEvent("select_content", mBundle);
	
	}
	
	/**
	 * Has an empty body; only the share listener set in onCreate calls it.
	 */
	public void attemptUpdate(){

	}
	
	/**
	 * Shows the progress UI and hides the coupon form.
	 */
	public void showProgress(final boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLinearLayoutFormUpdate.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Works in two independent stages: the error-code check, then filling the views. The second
	 * stage runs whatever the first one did, even after finish().
	 */
	protected void addItemFromJsonUser(JSONObject rootObject)
	{
        try{
            // A reply without an "error" key throws JSONException here, which is swallowed, so it
            // is handled like success. "0" means no error, and any value other than "0" or "2"
            // shows error_message in an alert.
            String error = rootObject.getString("error");
            if(!error.equals("0")){
	            if(error.equals("2")){//ログインタイムアウトのエラーが返ってきた場合は強制的にログインページAppへ遷移させる。
        			Intent intentNext = new Intent(getApplicationContext(),
		                SignInActivity.class);
		            startActivity(intentNext);
		            finish();
	            }else{
	            	String message = rootObject.getString("error_message");
	            	TPUtil.showAlertDialog("",message, this);
	            }
            }
        }catch(JSONException e){
        }

		// Each getString or getJSONArray throws JSONException for a missing key and jumps to the
		// final catch. The first four lookups only fail fast; the coupons array and the user
		// object are not read again.
		try
		{
			// 必須項目の存在を確認する
			rootObject.getJSONArray("coupons");
			String ttl_supportbuy_send_friend_a_coupon = rootObject.getString("ttl_supportbuy_send_friend_a_coupon");
			rootObject.getString("coupon_str");
			rootObject.getJSONObject("user");
			
	        TextView tv_title = (TextView) findViewById(R.id.tv_Coupon_Title);
	        tv_title.setText(ttl_supportbuy_send_friend_a_coupon);
	        
			String msg_supportbuy_friend_buy_and_get_coupon = rootObject.getString("msg_supportbuy_friend_buy_and_get_coupon");
	        TextView tv_msg1 = (TextView) findViewById(R.id.tv_Coupon_Msg1);
	        tv_msg1.setText(msg_supportbuy_friend_buy_and_get_coupon);

			String msg_supportbuy_friend_sell_and_get_coupon = rootObject.getString("msg_supportbuy_friend_sell_and_get_coupon");
			TextView tv_msg2 = (TextView) findViewById(R.id.tv_Coupon_Msg2);
			tv_msg2.setText(msg_supportbuy_friend_sell_and_get_coupon);
			
			String wrd_your_invite_code = rootObject.getString("wrd_your_invite_code");
		    TextView title_your_inviteCode = (TextView) findViewById(R.id.tv_Coupon_title_your_inviteCode);
		    title_your_inviteCode.setText(wrd_your_invite_code);
		    
		    String invite_code = rootObject.getString("coupon_str");
		    TextView your_inviteCode = (TextView) findViewById(R.id.tv_Coupon_your_inviteCode);
		    your_inviteCode.setText(invite_code);
		    
			String wrd_write_review = rootObject.getString("wrd_write_review");
	        Button btnWriteReview = (Button) findViewById(R.id.button_writeReview);	        
	        btnWriteReview.setText(wrd_write_review);
	        // Opens the store listing for this app's own package through a market URI.
	        btnWriteReview.setOnClickListener(new View.OnClickListener() {
		        @Override
	            public void onClick(View v) {
					// ストアのアプリページに遷移
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+ getPackageName())));
				}});
	        
		    String wrd_share_your_invite_url = rootObject.getString("wrd_share_your_invite_url");
		    TextView title_share_inviteUrl = (TextView) findViewById(R.id.tv_Coupon_title_share_inviteUrl);
		    title_share_inviteUrl.setText(wrd_share_your_invite_url);
		        
		    // Kept in a field because the listeners below read it later, when clicked.
		    this.mInvite_url = rootObject.getString("invite_url");
		    TextView inviteUrl = (TextView) findViewById(R.id.tv_Coupon_inviteUrl);
		    inviteUrl.setText(this.mInvite_url);
		    inviteUrl.setOnClickListener(new View.OnClickListener() {
		        @Override
	            public void onClick(View v) {
					// URL画面に遷移
					Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
					// Reads the field at click time, so it gets the URL from the last applied
					// reply.
					intent.putExtra("url", CouponActivity.this.mInvite_url);
					startActivity(intent);
				}});
		    
		    String wrd_share = rootObject.getString("wrd_share");
	        Button btnShare = (Button) findViewById(R.id.button_share);	        
	        btnShare.setText(wrd_share);
		    String msg_supportbuy_invite_friend_about_tp = rootObject.getString("msg_supportbuy_invite_friend_about_tp");
		    // Example: a message "Join us" and invite URL u give "Join us\nu".
		    this.mShareString = msg_supportbuy_invite_friend_about_tp + "\n" + this.mInvite_url;
		    
	        // Replaces the placeholder listener from onCreate. ACTION_SEND with text/plain lets
	        // the system offer any app that takes plain text, and any exception from startActivity
	        // is ignored.
	        btnShare.setOnClickListener(new View.OnClickListener() {
		        @Override
	            public void onClick(View v) {
		        	try {
		        		Intent intent = new Intent();
				        intent.setAction(Intent.ACTION_SEND);
				        // 送信するタイプはプレーンテキストです
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, CouponActivity.this.mShareString);
				        startActivity(intent);

		        	}catch(Exception e){
					}
				}});

			String ttl_supportbuy_get_coupon_now_by_sell = rootObject.getString("ttl_supportbuy_get_coupon_now_by_sell");
	        TextView titleSell = (TextView) findViewById(R.id.tv_Coupon_TitleSell);
	        titleSell.setText(ttl_supportbuy_get_coupon_now_by_sell);
	        
			String msg_supportbuy_get_coupon_by_sell = rootObject.getString("msg_supportbuy_get_coupon_by_sell");
			TextView sellMsg1 = (TextView) findViewById(R.id.tv_Coupon_SellMsg1);
			sellMsg1.setText(msg_supportbuy_get_coupon_by_sell);
			
			String msg_supportbuy_sell_now_and_get_coupon = rootObject.getString("msg_supportbuy_sell_now_and_get_coupon");
			TextView sellMsg2 = (TextView) findViewById(R.id.tv_Coupon_SellMsg2);
			sellMsg2.setText(msg_supportbuy_sell_now_and_get_coupon);
			
			
			
			String sell_my_watches = rootObject.getString("sell_my_watches");
	        Button btnSell = (Button) findViewById(R.id.button_sell);
	        btnSell.setText(sell_my_watches);
	        btnSell.setOnClickListener(new View.OnClickListener() {
		        @Override
	            public void onClick(View v) {
		        	try {
						// 出品方法の選択画面に遷移
						Intent intent = new Intent(getApplicationContext(),MethodChoiceActivity.class);
						startActivity(intent);

		        	}catch(Exception e){
					}
				}});

			
			
			
			
			String wrd_how_to_acquire_and_use_coupon = rootObject.getString("wrd_how_to_acquire_and_use_coupon");
	        Button btnSellGuide = (Button) findViewById(R.id.button_sellGuide);
	        btnSellGuide.setText(wrd_how_to_acquire_and_use_coupon);
	        btnSellGuide.setOnClickListener(new View.OnClickListener() {
		        @Override
	            public void onClick(View v) {
		        	try {
						Intent intent2 = new Intent(getApplicationContext(),WebViewActivity.class);
						// The guide URL is built from the user language read at click time, not
						// from mUserLang.
						intent2.putExtra("url", "https://watchmarket.example/"+CouponActivity.this.mTPPrefs.getTPUserLang()+"/page/coupon_isell/");
						startActivity(intent2);

		        	}catch(Exception e){
					}
				}});

			
			String wrd_your_coupons = rootObject.getString("wrd_your_coupons");
	        TextView tv_Coupon_your_coupons = (TextView) findViewById(R.id.tv_Coupon_your_coupons);
	        tv_Coupon_your_coupons.setText(wrd_your_coupons);
	        
	        // Both counts arrive as strings. A non-numeric value throws NumberFormatException, the
	        // outer catch takes it, and the progress bar stays up.
	        int coupon_max = Integer.parseInt(rootObject.getString("coupon_max"));
	        int coupon_available = Integer.parseInt(rootObject.getString("coupon_available"));
	        String msg_supportbuy_u_have_no_coupon = rootObject.getString("msg_supportbuy_u_have_no_coupon");
	        String msg_supportbuy_u_will_get_total_coupon = rootObject.getString("msg_supportbuy_u_will_get_total_coupon");
	        String msg_supportbuy_now_available_coupon = rootObject.getString("msg_supportbuy_now_available_coupon");
	        String my_coupons_msg = rootObject.getString("my_coupons_msg");
	        
			TextView tv_Coupon_coupon_msg1 = (TextView) findViewById(R.id.tv_Coupon_coupon_msg1);
			TextView tv_Coupon_coupon_msg2 = (TextView) findViewById(R.id.tv_Coupon_coupon_msg2);
			
			// Example: max 0 shows the no-coupon text and hides the second line. Max 3 with 3
			// available shows the available text plus my_coupons_msg. Max 3 with 1 available shows
			// the total-to-get text, and the second line joins the available text and
			// my_coupons_msg with a blank line.
			if(coupon_max == 0){
				// クーポンを持っていない
				tv_Coupon_coupon_msg1.setText(msg_supportbuy_u_have_no_coupon);
				tv_Coupon_coupon_msg2.setVisibility(View.GONE);
			}else	if(coupon_max == coupon_available){
				// クーポンを最大数を持っている
				tv_Coupon_coupon_msg1.setText(msg_supportbuy_now_available_coupon);
				tv_Coupon_coupon_msg2.setText(my_coupons_msg);
			}else{
				tv_Coupon_coupon_msg1.setText(msg_supportbuy_u_will_get_total_coupon);
				tv_Coupon_coupon_msg2.setText(msg_supportbuy_now_available_coupon+"\n\n"+my_coupons_msg);
			}
			
			String msg_coupon_auto_applied = rootObject.getString("msg_coupon_auto_applied");
			String msg_coupon_non_dollar_is_reference = rootObject.getString("msg_coupon_non_dollar_is_reference");
			String msg_coupon_max_discount_is = rootObject.getString("msg_coupon_max_discount_is");

			TextView tv_Coupon_willBeUsedAutomatic = (TextView) findViewById(R.id.tv_Coupon_coupon_willBeUsedAutomatic);
			// The three notes are joined by single newlines in one view.
			tv_Coupon_willBeUsedAutomatic.setText(msg_coupon_auto_applied+"\n"+msg_coupon_non_dollar_is_reference+"\n"+msg_coupon_max_discount_is);
			
			
			
	        
	        // レイアウトを表示する
	        this.showProgress(false);
		}catch(Exception e){
			// A missing key or parse failure ends here with a log only. Views filled before the
			// failure keep their text, but the form stays hidden.
			L.d("error is"+e.getMessage());
		}
	}


	
    /**
     * Runs the POST off the UI thread and passes the JSONObject to addItemFromJsonUser in
     * onPostExecute, which runs on the UI thread and so can touch views.
     */
    public class GetCouponTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			// Built with the activity's shared cookie store and prefs, so the session cookies go
			// with the request.
			TPDefaultHttpClient tpDefaultHttpClient
				= new TPDefaultHttpClient(getApplicationContext(),mCookieStore,mTPPrefs);
			
			String postUrl = "/buyer/coupon/";
			tpDefaultHttpClient.setPostRequest(postUrl);
			
			// Sends the user's main currency as the only request parameter.
			tpDefaultHttpClient.addRequestParameter("currency", mTPPrefs.getCurrencyMain());
			
			JSONObject rootObject = tpDefaultHttpClient.execute();
			// Each task has its own client, shut down once the reply has been read.
			tpDefaultHttpClient.shutdown();
			
			return rootObject;
		}

		@Override
		protected void onPostExecute(JSONObject rootObject) {
			addItemFromJsonUser(rootObject);
		}
    }
}
