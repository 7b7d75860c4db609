/*
 * Activity screen that shows an item and posts a public question about it. Each onResume downloads
 * the item again; the result is stored in mJsonRootObject and rendered by addItemFromJsonStep1,
 * which adds the image once and wires the cancel and ask buttons. attemptPost checks the comment
 * and starts PostCommentTask. Its afterProcess sends the result to afterCommentDone, afterError,
 * the sign-in screen or an alert. mAsyncTask limits the screen to one post at a time, and kanri_no
 * and mComment are set on the UI thread and read by the background task.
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
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;
import com.cyvevio.util.TextViewAsync;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchComment extends TPBaseActivity{

	JSONObject mJsonRootObject;
	LinearLayout myGallery;
	EditText mEditTextComment;
	String kanri_no;
	String mComment;
	String mCurrentLanguage;
	/**
	 * onResume downloads the item on every resume, so this flag keeps the gallery from gaining a
	 * duplicate image each time.
	 */
	boolean mAlreadyAddGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_comment);

		mAsyncTask = null;
		mJsonRootObject = null;
		mEditTextComment = (EditText) findViewById(R.id.editTextComment);

		mCurrentLanguage = mTPPrefs.getTPUserLang();
		mActionBar.setTitle(mTPPrefs.getDictionaryWord("ask_question"));

		myGallery = (LinearLayout)findViewById(R.id.mygallery);
		mAlreadyAddGallery = false;
		kanri_no = getIntent().getStringExtra("kanri_no");

		LinearLayout asyncBase = (LinearLayout) findViewById(R.id.linearLayout_CommentAsyncBase);
		TextViewAsync textViewAsync = new TextViewAsync(getApplicationContext(), "msg_pls_input_comment");
		asyncBase.addView(textViewAsync);
		// Loader id 1 belongs to the prompt text; the gallery image uses id 2, so the two loaders
		// stay separate.
		getLoaderManager().initLoader(1, null, textViewAsync);
	}

	@Override
	protected void onResume(){
		super.onResume();

        // A new cookie store is created before the download starts, because DownloadWatchTask
        // reads mCookieStore when it builds its client.
        mCookieStore = new PersistentCookieStore(getApplicationContext());

	    // 商品情報の取得
	    DownloadWatchTask task = new DownloadWatchTask();
	    task.execute(kanri_no);

		// A step of "2" fills the field with the comment passed in the intent; any other step
		// leaves the field as it is.
		if (!getIntent().getStringExtra("step").equals("1")){

			if (getIntent().getStringExtra("step").equals("2")){
				mComment = getIntent().getStringExtra("comment");
				EditText edittextComment = (EditText) findViewById(R.id.editTextComment);
				edittextComment.setText(mComment);
			}
		}
	}


    protected void addItemFromJsonStep1(JSONObject rootObject) {
    	try {
    		JSONObject itemArray = rootObject.getJSONObject("item");

    		// Replaces the intent's id with the server's value, and PostCommentTask posts this
    		// value.
    		kanri_no = itemArray.getString("kanri_no");
    		String title = itemArray.getString("brandname_en")+" "+itemArray.getString("model_en");
    		if (mCurrentLanguage.equals("ja")){
    			title = itemArray.getString("brandname")+" "+itemArray.getString("model");
    		}
    		title += " "+itemArray.getString("ref");
    		TextView textViewWatchName = (TextView) findViewById(R.id.textViewWatchName);
    		textViewWatchName.setText(title);

    		// ギャラリーのための画像追加
    		if (!mAlreadyAddGallery) {
    		// Only the first image URL is used, and it is shown as one full-width image 400 pixels
    		// tall.
    		String url = TPUtil.getImageUrl(itemArray.getString("imgurl_0"));
    		ImageViewAsyncLoader imageView_ic = new ImageViewAsyncLoader(getApplicationContext());
    		imageView_ic.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
    		imageView_ic.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		imageView_ic.setBackgroundColor(getResources().getColor(R.color.watch_image_view_bg_color));
    		imageView_ic.setImageUrl(url);
    		myGallery.addView(imageView_ic);
            getLoaderManager().initLoader(2, null, imageView_ic);

    		mAlreadyAddGallery = true;
    		}
    		// キャンセルボタンの作成
    		Button backButton = (Button) findViewById(R.id.buttonBack);
    		backButton.setText(R.string.button_cancel);
    		backButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				finish();
    			}
    		});

    		// 質問ボタンの設定
			Button bidButton = (Button) findViewById(R.id.button_comment);
    		bidButton.setText(mTPPrefs.getDictionaryWord("ask_question"));
    		bidButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				attemptPost();
    			}
    		});
    	} catch (Exception e) {
    	}
    }


    public class DownloadWatchTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			// An empty object is the fallback, so addItemFromJsonStep1 hits a missing "item" and
			// exits quietly instead of receiving null.
			JSONObject rootObject = new JSONObject();

			try {
				// This local copy hides the field, but only this request uses it.
				String kanri_no = params[0];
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
	    	// ここでJSONを保持しておく
	    	mJsonRootObject = rootObject;
 	    	addItemFromJsonStep1(rootObject);
	    }
    }



    PostCommentTask mAsyncTask;
	public void attemptPost(){
        if (mAsyncTask != null) {
            return;
        }

        View focusView = null;

        // 入力値エラーチェック
        mEditTextComment.setError(null);
        String comment = mEditTextComment.getText().toString();
        // When the length check fails, the field shows the required-field error and takes focus,
        // and nothing is posted.
        if (!TPUtil.isLongerThan(comment,1)){
            mEditTextComment.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEditTextComment;
        }

        if (focusView != null) {
            focusView.requestFocus();

        } else {
            // Captured on the UI thread before the task starts, because doInBackground reads
            // mComment rather than its parameters.
            mComment = mEditTextComment.getText().toString();
            mAsyncTask = new PostCommentTask();
            mAsyncTask.execute(kanri_no);
        }
	}

	public class PostCommentTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			// The request uses the kanri_no and mComment fields, not the value passed to execute.
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(),mCookieStore,mTPPrefs);
			tpDefaultHttpClient.setPostRequest("/buyermessage/senddo/");
			tpDefaultHttpClient.addRequestParameter("kanri_no",kanri_no);
			tpDefaultHttpClient.addRequestParameter("is_public","1");
			tpDefaultHttpClient.addRequestParameter("body",mComment);
			tpDefaultHttpClient.addRequestParameter("to_mng","1");
			tpDefaultHttpClient.addRequestParameter("from_registration_id",mTPPrefs.getGCMRegistrationID());
			tpDefaultHttpClient.addRequestParameter("from_device","1");
			JSONObject rootObject = tpDefaultHttpClient.execute();
			tpDefaultHttpClient.shutdown();
			return rootObject;
		}

	    @Override
	    protected void onPostExecute(JSONObject rootObject) {
	    	afterProcess(rootObject);
	    }

	    /**
	     * Error code "0" shows the success state, "21" puts the server message on the comment
	     * field, "2" opens sign-in and closes this screen, and any other code shows an alert. A
	     * response missing these keys shows the retry message on the field.
	     */
	    protected void afterProcess(JSONObject rootObject){
	 	   try {
				String error = rootObject.getString("error");
				if (error.equals("0")) {
					String message = rootObject.getString("error_message");
					afterCommentDone(message);
				}
				else if (error.equals("21")) {
					String message = rootObject.getString("error_message");
					afterError(message);
				}
				else if (error.equals("2")){
		        	Intent intentNext =	new Intent(getApplicationContext(),SignInActivity.class);
		        	 startActivity(intentNext);
		        	 finish();
				}
				else {
					String message = rootObject.getString("error_message");
					TPUtil.showAlertDialog("", message,WatchComment.this);
					// Cleared here so the user can retry after the alert; afterCommentDone and
					// afterError clear it for their own cases.
					mAsyncTask = null;
				}
			} catch (JSONException e1) {
				afterError(getString(R.string.message_please_retry_later));
			}
	    }

 	    @Override
	    protected void onCancelled() {
	    }
    }


	/**
	 * Shows the message as an error on the comment field and clears the in-flight guard, so the
	 * user can edit the comment and post again.
	 */
	protected void afterError(String message){
		mEditTextComment.setError(message);
       	mEditTextComment.requestFocus();
    	mAsyncTask = null;
	}


	/**
	 * Logs a select-content event with content type comment_done, then replaces the form with the
	 * server's message. The input area and submit button are hidden, and the cancel button is
	 * relabeled but still just closes the screen.
	 */
	protected void afterCommentDone(String message){
		mBundle.putString("content_type","comment_done");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, mBundle);

		LinearLayout base = (LinearLayout) findViewById(R.id.linearLayout_CommentBase);
		base.setVisibility(View.GONE);

		// 決定ボタンは消す
		Button button_comment = (Button) findViewById(R.id.button_comment);
		button_comment.setVisibility(View.GONE);

		// 戻るボタンは'戻る'に変更する
		Button button_back = (Button) findViewById(R.id.buttonBack);
		button_back.setText(mTPPrefs.getDictionaryWord("back"));

		// メッセージの表示
		TextView textViewAfterBidMsg = (TextView) findViewById(R.id.textView_AfterMessage);
		textViewAfterBidMsg.setText(message);
		textViewAfterBidMsg.setVisibility(View.VISIBLE);

	   	mAsyncTask = null;
	}

}
