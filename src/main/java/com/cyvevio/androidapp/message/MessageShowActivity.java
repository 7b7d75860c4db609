/*
 * Shows one message fetched from the server and lets the user reply to it. When the "id" extra is
 * "0", it shows an empty compose screen for sending a new message instead. onCreate either renders
 * that empty form directly or starts DownloadMessageTask, whose JSON result goes through
 * addItemFromJson into setMessageDisp on the UI thread. addItemFromJson fills the routing fields
 * (mKanriNo, mFromMng, mFromUserId, mIsMySent) that PostCommentTask later reads on its background
 * thread; the reply button gets its listener only in setMessageDisp, after those fields are set.
 * attemptPost starts at most one PostCommentTask at a time, guarded by mAsyncTask, which
 * afterProcess clears once the server answers.
 */
package com.cyvevio.androidapp.message;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevio.androidapp.DownloadImageTask;
import com.cyvevio.androidapp.ImageCache;
import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.WatchShow;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageShowActivity extends TPBaseActivity {

	/**
	 * Server id of the shown message, from the "id" intent extra. "0" means compose mode, and the
	 * value is also sent as reply_to_id when posting.
	 */
	String mId;
	/**
	 * Non-null while a post is in flight; attemptPost ignores taps until afterProcess resets it to
	 * null.
	 */
	PostCommentTask mAsyncTask;
	EditText mEditTextReplyBody;
	/**
	 * Null until the message JSON sets it, and it stays null in compose mode. An empty value means
	 * no item is attached, so neither the image nor the item button is shown. Sent as kanri_no
	 * with every post.
	 */
	String mKanriNo;
	String mItemImageUrl5;
	/**
	 * Defaults to 1 in onCreate, so compose-mode posts go out with to_mng=1. Any other value
	 * routes the reply to mFromUserId through to_user_id.
	 */
	int mFromMng;
	int mFromUserId;
	/**
	 * 1 when the server marks the message as sent by this user, which hides the reply box and
	 * button.
	 */
	int mIsMySent;
	String mFromNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_show);

		mId = getIntent().getStringExtra("id");
		mAsyncTask = null;
		mKanriNo = null;
		mItemImageUrl5 = null;
		mFromMng = 1;
		mFromUserId = 0;
		mIsMySent = 0;
		mFromNickname = "";

		mEditTextReplyBody = (EditText) findViewById(R.id.editText_ReplyBody);

		// The "0" id skips the network entirely; passing an empty body puts setMessageDisp into
		// compose mode.
		if (mId.equals("0")){
			setMessageDisp("", "");
		}
		else {
			DownloadMessageTask downloadTask = new DownloadMessageTask();
			downloadTask.execute();
		}

	}

	/**
	 * An empty body selects compose mode, which only retitles the screen and wires the send
	 * button. Otherwise the body is rendered as HTML in the WebView, the item image and button
	 * appear when both item fields are set, and the reply controls depend on mIsMySent.
	 */
	private void setMessageDisp(String body, String createdate) {
		if (body.isEmpty()){
			mActionBar.setTitle(mTPPrefs.getDictionaryWord("wrd_send_message_to_tp"));
			Button buttonReply = (Button) findViewById(R.id.button_ReplyMessage);
			buttonReply.setText(mTPPrefs.getDictionaryWord("wrd_send_message_to_tp"));
			buttonReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					attemptPost();
				}
			});
		}
		else {

			mActionBar.setTitle(createdate);

			String bodyHtml = TextUtils.htmlEncode(body).replaceAll("([A-Za-z][A-Za-z0-9+.-]*://[^<>\\s]+[\\p{Alnum}/])", "<a href=\"$1\">$1</a>");
			// Newlines would collapse in HTML, so each one becomes a <br>.
			bodyHtml = bodyHtml.replaceAll("\n", "<br>");
			String html = "<html>";
			html += "<meta charset=utf-8>";
			html += "<body bgcolor=\"#f3f3f3\">";
			html += bodyHtml;
			html += "</html>";

			WebView webView = (WebView) findViewById(R.id.webView_ShoeMessage);
			webView.loadData(html, "text/html; charset=utf-8", "utf-8");

			// mItemImageUrl5 is set only when mKanriNo is non-empty, so a message without an item
			// skips this whole block.
			if (mKanriNo != null && mItemImageUrl5 != null) {
				ImageCache imageCache = new ImageCache();
				ImageView imageView_main = (ImageView) findViewById(R.id.ImageView_WatchImage);
				DownloadImageTask task = new DownloadImageTask(imageView_main, getApplicationContext(), imageCache);
				String tmpurl = TPUtil.getImageUrl(mItemImageUrl5);
				task.execute(tmpurl);
				imageView_main.setScaleType(ImageView.ScaleType.CENTER);
				imageView_main.setBackgroundColor(getResources().getColor(R.color.background_material_dark));
				// The image and the button below both open WatchShow with the same kanri_no extra.
				imageView_main.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), WatchShow.class);
						intent.putExtra("kanri_no", mKanriNo);
						startActivity(intent);
					}
				});
				imageView_main.setVisibility(View.VISIBLE);
				Button btnViewMerchandise = (Button) findViewById(R.id.button_ViewMerchandise);
				btnViewMerchandise.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), WatchShow.class);
						intent.putExtra("kanri_no", mKanriNo);
						startActivity(intent);
					}
				});
				btnViewMerchandise.setText(mTPPrefs.getDictionaryWord("wrd_view_this_merchandise"));
				btnViewMerchandise.setVisibility(View.VISIBLE);

			}

			EditText et_Body = (EditText) findViewById(R.id.editText_ReplyBody);
			TextView tvReply = (TextView) findViewById(R.id.textView_Reply);
			Button buttonReply = (Button) findViewById(R.id.button_ReplyMessage);
			// Own messages cannot be replied to, so the input and button are hidden and no reply
			// listener is attached.
			if (mIsMySent == 1) {
				et_Body.setVisibility(View.GONE);
				buttonReply.setVisibility(View.GONE);
			} else {
				tvReply.setText(mTPPrefs.getDictionaryWord("wrd_reply"));
				buttonReply.setText(mTPPrefs.getDictionaryWord("wrd_reply"));
				buttonReply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						attemptPost();
					}
				});
			}


		}

	}

	/**
	 * Validates the reply text, then starts a PostCommentTask with the body and mId; does nothing
	 * while an earlier post is still running.
	 */
	public void attemptPost() {
		if (mAsyncTask == null) {
			mEditTextReplyBody.setError(null);
			String comment = mEditTextReplyBody.getText().toString();

			View focusView = null;

			// When TPUtil.isLongerThan(comment, 1) fails, the field gets the required-field error
			// and focus instead of a post.
			if (!TPUtil.isLongerThan(comment, 1)) {
				mEditTextReplyBody.setError(mTPPrefs.getDictionaryWord("err_field_required"));
				focusView = mEditTextReplyBody;
			}

			if (focusView != null) {
				focusView.requestFocus();
			} else {

				comment = mEditTextReplyBody.getText().toString();
				mAsyncTask = new PostCommentTask();
				mAsyncTask.execute(comment, mId);
			}
		}
	}

	/**
	 * Called on a successful post: hides the whole message layout and shows the server's text in
	 * its place, so no second reply can be entered.
	 */
	public void afterReply(String message) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout_ShowMessageBase);
		ll.setVisibility(View.GONE);
		TextView textView_AfterMessage = (TextView) findViewById(R.id.textView_AfterMessage);
		textView_AfterMessage.setText(message);
		textView_AfterMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the UI thread from DownloadMessageTask. An "error" of "0" fills the fields and
	 * renders; any other value shows error_message in a dialog. A missing key throws
	 * JSONException, which is only logged, so setMessageDisp is not reached and the screen stays
	 * as it was.
	 */
	protected void addItemFromJson(JSONObject rootObject) {
		try {
			if (rootObject.getString("error").equals("0")) {
				JSONObject jsonObject = rootObject.getJSONObject("message");
				String body = jsonObject.getString("body");
				mKanriNo = jsonObject.getString("kanri_no");
				String createdate = jsonObject.getString("createdate");
				mIsMySent = jsonObject.getInt("is_mysent");
				mFromMng = jsonObject.getInt("from_mng");
				mFromUserId = jsonObject.getInt("from_user_id");
				mFromNickname = jsonObject.getString("from_nickname");

				// The "item" object is read only when the message references one.
				if (!mKanriNo.isEmpty()){
					JSONObject jsonObjectItem = rootObject.getJSONObject("item");
					mItemImageUrl5 = jsonObjectItem.getString("imgurl_5");
				}

				setMessageDisp(body, createdate);

			} else {

				String eMsg = rootObject.getString("error_message");

				TPUtil.showAlertDialog("", eMsg, MessageShowActivity.this);
			}

		} catch (JSONException e) {
			L.d("error=" + e.toString());
		}
	}

	/**
	 * Fetches the message by mId, sending the device's GCM registration id alongside, and hands
	 * the JSON to addItemFromJson.
	 */
	public class DownloadMessageTask extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Override this method to perform a computation on a background thread.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {

			TPDefaultHttpClient client = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);

			client.setPostRequest("/api/get_message/");

			client.addRequestParameter("id", mId);

			client.addRequestParameter("registration_id", mTPPrefs.getGCMRegistrationID());

			JSONObject rootObject = client.execute();

			client.shutdown();

			return rootObject;
		}

		/**
		 * <p>
		 * Runs on the UI thread after {@link #doInBackground}. The specified result is the value returned by
		 * {@link #doInBackground}.
		 * </p>
		 * <p>
		 * <p>
		 * This method won't be invoked if the task was cancelled.
		 * </p>
		 *
		 * @param rootObject
		 *         The result of the operation computed by {@link #doInBackground}.
		 * @see #onPreExecute
		 * @see #doInBackground
		 * @see #onCancelled(Object)
		 */
		@Override
		protected void onPostExecute(JSONObject rootObject) {
			addItemFromJson(rootObject);
		}
	}




	/**
	 * Sends the reply; params[0] is the body and params[1] the id of the message being answered.
	 */
	public class PostCommentTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {

			TPDefaultHttpClient client = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);

			// Signed-in users post to the buyer endpoint and others to the no-login API; the
			// parameters are the same either way.
			if (mTPPrefs.isLogIn()){
				client.setPostRequest("/buyermessage/senddo/");
			}
			else {
				client.setPostRequest("/api/senddo_message_nologin/");
			}

			client.addRequestParameter("kanri_no", mKanriNo);

			client.addRequestParameter("is_public", "0");

			client.addRequestParameter("body", params[0]);

			// Only to_mng=1 is sent in the first case; otherwise to_mng=0 goes with the original
			// sender's id.
			if (mFromMng == 1){
				client.addRequestParameter("to_mng", "1");;
			}
			else {
				client.addRequestParameter("to_mng", "0");
				client.addRequestParameter("to_user_id", mFromUserId+"");
			}

			client.addRequestParameter("reply_to_id", params[1]);

			client.addRequestParameter("from_registration_id", mTPPrefs.getGCMRegistrationID());

			client.addRequestParameter("from_device", "1");

			JSONObject rootObject = client.execute();

			client.shutdown();

			return rootObject;

		}

		@Override
		protected void onPostExecute(JSONObject o) {
			afterProcess(o);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Error "0" treats error_message as the success text. "2" shows a fixed not-signed-in
		 * notice, and every other code, "21" included, shows the server's error_message. A JSON
		 * failure is swallowed without any dialog.
		 */
		protected void afterProcess(JSONObject o) {

			try {
				String error = o.getString("error");

				if (error.equals("0")) {
					String message = o.getString("error_message");
					afterReply(message);
				} else if (error.equals("21")) {
					String message = o.getString("error_message");
					TPUtil.showAlertDialog("", message, MessageShowActivity.this);
				} else if (error.equals("2")) {
					TPUtil.showAlertDialog("", "Not signed in.", MessageShowActivity.this);
				} else {
					String message = o.getString("error_message");
					TPUtil.showAlertDialog("", message, MessageShowActivity.this);
				}
			} catch (JSONException e) {
			}

			// Reset in every case, including JSON failures, so attemptPost accepts the next tap.
			mAsyncTask = null;
		}
	}

}
