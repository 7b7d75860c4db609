/*
 * Shows a support-share screen for one item. onCreate reads kanri_no from the launching intent,
 * covers the content with a progress bar and starts GetSupportShareTask. The task posts to the
 * support_share endpoint off the main thread and hands the JSON reply to addItemFromJson on the UI
 * thread. That method fills the labels, the share buttons, the main image and the names of users
 * who cheered, then reveals the content. mShareString is set while the reply is applied and read
 * later by the share button's click handler.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchSupportShare extends TPBaseActivity {

    /**
     * Holds the last reply, set in onPostExecute just before it is rendered; null until then.
     */
    JSONObject mJsonRootObject;
    /**
     * Starts as the intent extra and is overwritten with the kanri_no found in the reply's item
     * object.
     */
    String kanri_no;
	EditText mEditTextComment;
	String mCurrentLanguage;	
	
	LinearLayout myGallery;
	private LinearLayout mLinearLayoutBase;
	private ProgressBar mProgressView;
    /**
     * Plain-text body for the system share intent, built as the help message, a newline, then the
     * support URL.
     */
    private String mShareString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_support_share);
		mJsonRootObject = null;
		mEditTextComment = (EditText) findViewById(R.id.editTextComment);
		mCurrentLanguage = mTPPrefs.getTPUserLang();

		mProgressView = (ProgressBar) findViewById(R.id.progressBar_SupportShare);
	    mLinearLayoutBase = (LinearLayout)findViewById(R.id.ll_SupportShareBase);
	    myGallery = (LinearLayout) findViewById(R.id.mygallery);

		kanri_no = getIntent().getStringExtra("kanri_no");		
	    // The spinner is shown before the request starts so the empty layout never appears;
	    // addItemFromJson hides it again at its end.
	    showProgress(true);
    	GetSupportShareTask mGetSupportShareTask = new GetSupportShareTask();
    	mGetSupportShareTask.execute(kanri_no);
	}

    /**
     * Toggles the two views in opposite ways: true shows the spinner and hides the base layout,
     * false does the reverse.
     */
    public void showProgress(final boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	    mLinearLayoutBase.setVisibility(show ? View.GONE : View.VISIBLE);
	}
    
    
    /**
     * Works in two independent phases: the first try block reacts to the error code, and the
     * second renders the screen regardless of that outcome. Exceptions in either block are
     * swallowed, so a reply without an "error" key still goes on to rendering.
     */
    protected void addItemFromJson(JSONObject rootObject) {
    	String error;
    	try {
            error = rootObject.getString("error");

            // Example: error "2" starts SignInActivity, but this activity stays and still attempts
            // to render; any other non-"0" code shows error_message in an alert.
            if ( ! error.equals("0")){
            	if (error.equals("2")) {
                	Intent intentNext;
    				intentNext = new Intent(getApplicationContext(), com.cyvevio.androidapp.SignInActivity.class);
    				startActivity(intentNext);
            	} else {            		
	            	String message = rootObject.getString("error_message");
	        		TPUtil.showAlertDialog("", message, WatchSupportShare.this);
            	}
	            
			}
    	} catch (JSONException e1){
	        
    	}
    	
		// Any missing key throws here and skips every remaining view setup, so later views keep
		// their layout defaults; the spinner is still hidden below.
		try {
            L.d(rootObject.toString());
			JSONObject itemArray = rootObject.getJSONObject("item");
		
			kanri_no = itemArray.getString("kanri_no");
			String wrd_supportbuy_get_cheer_coupons = rootObject.getString("wrd_supportbuy_get_cheer_coupons");
			mActionBar.setTitle(wrd_supportbuy_get_cheer_coupons);
			String wrd_copy_url = rootObject.getString("wrd_copy_url");
			final String support_url = rootObject.getString("support_url");

		    Button btnShare = (Button) findViewById(R.id.button_share);
		    String msg_supportbuy_help_them_get_cp = rootObject.getString("msg_supportbuy_help_them_get_cp");
		    String wrd_share = rootObject.getString("wrd_share");

		    // For example, a message "Help!" gives "Help!", a line break, then the URL.
		    mShareString = msg_supportbuy_help_them_get_cp + "\n" + support_url;

		    btnShare.setText(wrd_share);

			// The listener reads the field mShareString at click time, not a copy taken now.
			btnShare.setOnClickListener(new View.OnClickListener() {
			    @Override			    
			    public void onClick(View v) {
			    	// オンクリック
			        try {
		                // Launch Share Intent 

		                Intent intent = new Intent();
		                // ACTION_SEND with text/plain lets the system offer any app that accepts
		                // plain text; a failure to start one is caught and ignored.
		                intent.setAction(Intent.ACTION_SEND);
		                intent.setType("text/plain");
		                intent.putExtra(Intent.EXTRA_TEXT, mShareString);
		                startActivity(intent);
		
			        } catch (Exception e){
			        }
			    }
			});

		    String msg_supportbuy_get_friends_cheer_you = rootObject.getString("msg_supportbuy_get_friends_cheer_you");
		    TextView textView_TitleSupportShare = (TextView) findViewById(R.id.textView_TitleSupportShare);
		    textView_TitleSupportShare.setText(msg_supportbuy_get_friends_cheer_you);

		    String main_1 = rootObject.getString("msg_supportbuy_each_cheer_get_coupon");
		    // The non-greedy pattern removes each tag on its own, so "a <b>b</b> c" becomes "a b
		    // c". A greedy pattern would instead cut everything between the first "<" and the last
		    // ">".
		    main_1 = main_1.replaceAll("<.+?>", "");
		    String main_2 = rootObject.getString("msg_supportbuy_share_cheer_url");
		    
		    TextView couponDesc = (TextView) findViewById(R.id.tv_SupportShareCouponDesc);
		    couponDesc.setText(main_1);
		    TextView tvGetCoupons = (TextView) findViewById(R.id.tv_SupportShareGetManyCoupons);
		    tvGetCoupons.setText(main_2);

		    TextView tv_msg_supportbuy_friend_also_privilege = (TextView) findViewById(R.id.tv_msg_supportbuy_friend_also_privilege);
		    String wrd_get_cheer_discount_coupons = rootObject.getString("msg_supportbuy_friend_also_privilege");
		    tv_msg_supportbuy_friend_also_privilege.setText(wrd_get_cheer_discount_coupons);

			TextView tvSupportUrl = (TextView) findViewById(R.id.textView_shareUrl);
			tvSupportUrl.setText(support_url);

			// Tapping the URL opens it in the in-app WebViewActivity; support_url is final so this
			// anonymous class can capture it.
			tvSupportUrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
                        // Launch Intent 

                        final Intent i = new Intent(getApplicationContext(),
                                WebViewActivity.class);
                        i.putExtra("url", support_url);
                        startActivity(i);
                        
					} catch (Exception e){
					}
				}
			});

			//FB Share
            ShareLinkContent content = new ShareLinkContent.Builder()
            	    .setContentUrl(Uri.parse(support_url))
            	    .build();
         
            // The Facebook share button shares only the support URL as link content, independent
            // of mShareString.
            ShareButton shareButton = ((ShareButton)findViewById(R.id.fb_share_button));
            shareButton.setShareContent(content);
		    
			String imgurl_main = TPUtil.getImageUrl( itemArray.getString("imgurl_0") );
            
			ImageView imageView_main = null;
			imageView_main = new ImageView(getApplicationContext());
			// 画面の左右ピッタリまで拡げる。
			imageView_main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400) );
			imageView_main.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView_main.setBackgroundColor(getResources().getColor(R.color.watch_image_view_bg_color));

	    	// A new cache is made on each call, so nothing from here is reused across calls.
	    	ImageCache imageCache = new ImageCache();
			DownloadImageTask imageTask = new DownloadImageTask(imageView_main, getApplicationContext(), imageCache);
			imageTask.execute(imgurl_main);
			// The view is added at once and shows its image when the download finishes; each call
			// appends one more view to the gallery.
			myGallery.addView(imageView_main);
			
			JSONArray cheered_coupons = rootObject.getJSONArray("cheered_coupons");
		    
			String cheered_name = "";
			
			// Joins the names with commas. With language "ja", users Taro Yamada and Hanako Sato
			// give "Yamada Taro, Sato Hanako"; otherwise the first name comes first.
			for (int i = 0; i < cheered_coupons .length(); i++){
				String firstname_kanji = cheered_coupons.getJSONObject(i).getJSONObject("get_by_user").getString("firstname_kanji");
				String lastname_kanji = cheered_coupons.getJSONObject(i).getJSONObject("get_by_user").getString("lastname_kanji");

				if ( ! cheered_name.isEmpty() ){
					cheered_name += ", ";
				}
				
				if ( mTPPrefs.getTPUserLang().equals("ja") ){
					cheered_name += lastname_kanji + " " + firstname_kanji;
				} else {
					cheered_name += firstname_kanji + " " + lastname_kanji;
				}
			}
			
			// With no cheered coupons the two already-cheered labels are left untouched.
			if (! cheered_name.isEmpty()){
				TextView tv_SupportShareAlreadyCheered = (TextView)findViewById(R.id.tv_SupportShareAlreadyCheered);
				String wrd_friends_who_cheered = rootObject.getString("wrd_friends_who_cheered");
				tv_SupportShareAlreadyCheered.setText(wrd_friends_who_cheered);
				TextView tv_SupportShareAlreadyCheeredFriends = (TextView)findViewById(R.id.tv_SupportShareAlreadyCheeredFriends);
				tv_SupportShareAlreadyCheeredFriends.setText(cheered_name);
			}
			
       } catch (Exception e) {

    	   
		}
		
	    // Runs after both try blocks, so the spinner is hidden even when rendering stopped
	    // partway.
	    showProgress(false);

    }
    
    /**
     * params[0] is the kanri_no. The task is an inner class, so it uses the activity's cookie
     * store and preferences.
     */
    public class GetSupportShareTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			
			// Starts as an empty object, so after a failed request onPostExecute still gets a
			// non-null object; rendering then stops at its first missing key and the spinner is
			// hidden.
			JSONObject rootObject = new JSONObject();
			
			try {				
		        String kanri_no = params[0];
	
	            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext() , mCookieStore, mTPPrefs);
	            // Sends a POST to /buyer/support_share/{kanri_no}/ with the main currency as a
	            // parameter.
	            tpDefaultHttpClient.setPostRequest("/buyer/support_share/"+kanri_no+"/");
	            tpDefaultHttpClient.addRequestParameter("currency", mTPPrefs.getCurrencyMain() );
	            
				rootObject = tpDefaultHttpClient.execute();
				// Shutdown is reached only when execute returns without throwing.
				tpDefaultHttpClient.shutdown();
				
			} catch (Exception e) {
				
				// エラー処理
				L.e("Exception=" + e.getMessage(), e );

			}

			return rootObject;
		}

		@Override
		protected void onPostExecute(JSONObject rootObject) {
			// onPostExecute runs on the UI thread, which makes the view updates in addItemFromJson
			// legal.
			mJsonRootObject = rootObject;
			addItemFromJson(mJsonRootObject);
		}
	}
}
