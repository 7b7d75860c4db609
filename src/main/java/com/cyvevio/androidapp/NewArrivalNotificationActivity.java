/*
 * Shows the new-arrival keywords registered on the server for this device's registration id and
 * lets the user delete one. onCreate hides the list and starts a fetch task whose result, on the
 * UI thread, goes to addItemFromJson. That method fills list_data, stores the server-supplied
 * message texts in fields, syncs the keyword list into prefs, and binds and shows the list.
 * Tapping a row opens a confirm dialog; Yes starts a delete task, clears list_data and starts a
 * new fetch, and the delete task removes the keyword from prefs only if the server reports
 * success.
 */
package com.cyvevio.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewArrivalNotificationActivity extends TPBaseActivity {
	
	// Temp Storage for vars
	private SimpleAdapter simpleAdapter;
	/**
	 * This field and the four after it are set from the fetch reply; the delete-confirm text is
	 * read when the dialog is built.
	 */
	public String wrd_vibration;
	public String wrd_popup_notification;
	public String msg_notification_no_data;
	public String msg_notification_delete_confirm;
	public String msg_notification_how_to_delete;
	
	/**
	 * addItemFromJson appends to this list, so it must be replaced with a new list before each
	 * refetch or the rows would appear twice.
	 */
	ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_arrival_notification);

		// ActionBar
		mActionBar.setTitle(R.string.new_arrival_notification);
		
		// set list view
		ListView keywordsListView = (ListView) findViewById(R.id.listViewNewArrivalKeywords);
		
		// Stays hidden until addItemFromJson binds the first reply and makes it visible.
		keywordsListView.setVisibility(View.GONE);
		
		// set listener
		keywordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				ListView listView = (ListView) parent;
				HashMap<Object, Object> hm = (HashMap) listView
						.getItemAtPosition(pos);

				// Get Kwd id
				String kwd = hm.get("keyword").toString();
				// "keyword" and "id" are put into each row map by addItemFromJson.
				String deleteid = hm.get("id").toString();
				
				// show delete confirm dialog
				showDeleteDialog(kwd, deleteid);
			}
		});

		GetNotificationKeywordsTask asyncTask = new GetNotificationKeywordsTask();
		// The empty-string argument is not read by doInBackground.
		asyncTask.execute("");
		
	}

	private void showDeleteDialog(String kwd, String delete_id) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);

		// set title
		String dialog_title = getResources().getString(R.string.new_arrival_notification);
		alertDialogBuilder.setTitle(dialog_title);

		// set dialog message
		String eMessage = kwd + "\n" + msg_notification_delete_confirm;
		alertDialogBuilder.setMessage(eMessage);

		// buttons
		String str_yes = getResources().getString(R.string.button_yes);
		String str_no = getResources().getString(R.string.button_no);

		// delete funcion
		alertDialogBuilder.setPositiveButton(str_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The spinner shows and the list hides until the refetch's addItemFromJson
						// reverses both.
						ProgressBar progress_wait = (ProgressBar) findViewById(R.id.progress_wait);
						progress_wait.setVisibility(View.VISIBLE);
						ListView lv = (ListView) findViewById(R.id.listViewNewArrivalKeywords);
						lv.setVisibility(View.GONE);
						
						DeleteNotificationKeywordTask deleteTask = new DeleteNotificationKeywordTask();
						// Arguments go in the order id, then keyword, which the task reads as
						// params[0] and params[1].
						deleteTask.execute(delete_id, kwd);
						
						// Initialize
						list_data = new ArrayList<Map<String, Object>>();

						// Started right after the delete task; AsyncTask's default serial executor
						// runs them in that order, so the delete request goes out before this
						// fetch.
						GetNotificationKeywordsTask asyncTask = new GetNotificationKeywordsTask();
						asyncTask.execute("");
					}
				});

		alertDialogBuilder.setNegativeButton(str_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// the dialog closes itself; nothing else to do
					}
				});

		// Back or an outside tap dismisses the dialog, with the same effect as No.
		alertDialogBuilder.setCancelable(true);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The action-bar home button closes the screen; other items go to the base class.
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		else
	    	ret = super.onOptionsItemSelected(item);
	    return ret;
	}
	
	public class GetNotificationKeywordsTask extends	AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// Runs off the UI thread; the client shares the activity's cookie store and prefs and
			// is shut down once the reply is read.
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			
			tpDefaultHttpClient.setPostRequest("/api/notification/get/");
	
			// Params Parameters
			String regid = mTPPrefs.getGCMRegistrationID();
			// The server finds this device's keywords by its push registration id.
			tpDefaultHttpClient.addRequestParameter("registration_id",
					 regid);
	
			// JSON
			JSONObject rootObject = tpDefaultHttpClient.execute();
	
			tpDefaultHttpClient.shutdown();
			
			return rootObject;
		}
	
		@Override
		protected void onPostExecute(final JSONObject rootObject) {
			// Runs on the UI thread, which addItemFromJson needs because it updates views.
			addItemFromJson(rootObject);
		}
	}
	
	protected void addItemFromJson(JSONObject rootObject) {
		
	    // Starts empty so the rendering after the try still works on an error reply, a null reply
	    // or a parse failure, showing no rows.
	    JSONArray notificationArray = new JSONArray();
	    try {
	    	// Get Root Node
	    	L.d("try " + rootObject.toString());
	
	    	// Error Handling
	    	if (rootObject.getString("error").equals("0")) {
	    		L.d("error=0");
	
	    		notificationArray = rootObject.getJSONArray("notifications");
	    		// Get Information
	    		wrd_vibration = rootObject.getString("wrd_vibration");
	    		wrd_popup_notification = rootObject
	    				.getString("wrd_popup_notification");

	    		msg_notification_no_data = rootObject
	    				.getString("msg_notification_no_data");
	    		msg_notification_delete_confirm = rootObject
	    				.getString("msg_notification_delete_confirm");
	    		msg_notification_how_to_delete = rootObject
	    				.getString("msg_notification_how_to_delete");
	    		
	    		L.d("msg_notification_how_to_delete: " + msg_notification_how_to_delete);

	    		L.d("len=" + notificationArray.length());
	    	} else {
	    		L.d("error not 0 found");
	    		// On an error reply, the server's error message takes the place of the no-data
	    		// text, and since the array stays empty, that text is shown below.
	    		if (rootObject.has("error_message"))
	    			msg_notification_no_data = rootObject.getString("error_message");
	    	}
	    	
    		// The lang column shows this resource label, then ": ", then the item's lang value.
    		String notification_language = getResources().getString(R.string.notification_language);
    		
    		List<String> kwds = new ArrayList<String>();

	    	// To Display
	    	for (int i = 0; i < notificationArray.length(); i++) {
				
	    		JSONObject jsonObject = notificationArray.getJSONObject(i);
	            HashMap<String,Object> map = new HashMap<String, Object>();
	            // "id" is what the delete request sends; "kanri_no" is kept in the map but not
	            // shown.
	            map.put("id", jsonObject.getString("id"));
	            map.put("kanri_no", jsonObject.getString("kanri_no"));
	            map.put("lang", notification_language + ": " + jsonObject.getString("lang"));
	            map.put("keyword", jsonObject.getString("keyword"));
	
	            
				// If a later item fails to parse, rows added so far stay in list_data, and the
				// prefs update below is skipped.
				list_data.add(map);
				kwds.add(jsonObject.getString("keyword"));
			}
	    	
	    	// Runs even when the array is empty, passing an empty list, but not on an error reply.
	    	if (rootObject.getString("error").equals("0"))
	    		mTPPrefs.updateNoticeKwds(kwds);
	    		
			} catch (Exception e) {
				// Any failure is only logged, and the message, spinner and list are still updated
				// below.
				Log.i("test", " error is" + e.getMessage());
		}
	    
	    String tv_message;
	    TextView txtviewKwd = (TextView)findViewById(R.id.textView_kwd_explain);
	    // An empty result shows the no-data or error text; otherwise the instructions for deleting
	    // are shown.
	    if(notificationArray.length() == 0){
	    	tv_message = msg_notification_no_data;
	    }
	    else{
	    	tv_message = msg_notification_how_to_delete;
	    }
	    txtviewKwd.setText(tv_message);
	    
	    
		ProgressBar progress_wait = (ProgressBar) findViewById(R.id.progress_wait);
		progress_wait.setVisibility(View.GONE);
		
		// Only keyword and lang are bound to text views; the other map entries are read by the
		// click listener.
		String[] from = new String[] {"keyword", "lang" };
		int[] to = new int[] { R.id.textView_keyword_title,
				R.id.textView_nan_lang };
		
		//fill in the grid_item layout
		
		simpleAdapter = new SimpleAdapter(this, list_data,
				R.layout.listview_new_arrive_notification, from,to);

	    
	    ListView keywordsListView = (ListView)findViewById(R.id.listViewNewArrivalKeywords);
		keywordsListView.setAdapter(simpleAdapter);
	    
	    // Undoes the hiding done in onCreate and in the delete dialog.
	    keywordsListView.setVisibility(View.VISIBLE);
	}
	
	
	public class DeleteNotificationKeywordTask extends
			AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
				TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
				
				tpDefaultHttpClient.setPostRequest("/api/notification/delete/");

				// Params Parameters
				
				String regid = mTPPrefs.getGCMRegistrationID();
				// params[0] is the server id sent with the request, and params[1] is the keyword
				// returned on success.
				String deleteid = params[0];
				String delete_kwd = params[1];
				tpDefaultHttpClient.addRequestParameter("registration_id",
						 regid);
				tpDefaultHttpClient.addRequestParameter("id",
						 deleteid);

				// JSON
				JSONObject rootObject = tpDefaultHttpClient.execute();

				tpDefaultHttpClient.shutdown();

				// An empty string means failure, whether from a non-zero error or an exception
				// caught below.
				String successKwd = "";
				try {
					if (rootObject.getString("error").equals("0")) {
						successKwd = delete_kwd;
					}
				} catch (Exception e) {
				}

				return successKwd;
			}

			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(final String deletedKwd) {
				// Prefs change only after the server confirms, so a failed delete leaves the
				// stored keywords as they were.
				if (!deletedKwd.isEmpty()) {
					mTPPrefs.deleteNoticeKwd(deletedKwd);
				}
			}

		}
	
}
