/*
 * Shows the user's message list. onCreate sets the texts, starts DownloadMessagesTask, and wires
 * the send button to open MessageShowActivity with id "0". The task posts the registration id to
 * get_message_list, and addItemFromJson turns each message into a map with a shortened title and
 * appends it to list_data. It then either shows a no-messages text or installs MessageAdapter and
 * sizes the ListView to fit every row. Tapping a row opens MessageShowActivity with that message's
 * id.
 */
package com.cyvevio.androidapp.message;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.androidapp.R;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends TPBaseActivity {
  
	ListView mlistView;
	/**
	 * Shared with the adapter and filled only by addItemFromJson, which appends, so each call adds
	 * rows.
	 */
	ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();


	ListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);

		mActionBar.setTitle( mTPPrefs.getDictionaryWord("wrd_message") );

		mlistView = (ListView) findViewById(R.id.listView_Messages);

		DownloadMessagesTask mDownloadMessages = new DownloadMessagesTask();
		mDownloadMessages.execute("");

		Button sendMessageButton = (Button) findViewById(R.id.button_SendMessage);
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
		    @Override			    
		    public void onClick(View v) {
		    	// オンクリック
                Intent i = new Intent(getApplicationContext(), MessageShowActivity.class);
                // Passes "0" instead of an existing message id.
                i.putExtra("id", "0");
                startActivity(i);
		    }
		});

		sendMessageButton.setText( mTPPrefs.getDictionaryWord("wrd_send_message_to_tp") );
			
	}

	
	protected void setAdapters(){
		// Empty from/to arrays leave SimpleAdapter's binding with nothing to do;
		// MessageAdapter.getView fills each row itself.
		String[] from_template = {};
		int[] to_template = {};

		mAdapter = new MessageAdapter(this, list_data, R.layout.listview_one_line_for_messages, from_template, to_template);
		
		mlistView.setAdapter( mAdapter );
		
		// one of the item on the list is clicked !!
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        		// The cast holds because addItemFromJson stores only HashMap elements in
        		// list_data.
        		HashMap<String, Object> param = (HashMap<String, Object>)mlistView.getItemAtPosition(pos);
        		String msg_id = param.get("id").toString();

        		Intent i = new Intent(getApplicationContext(), MessageShowActivity.class);
        		i.putExtra("id", msg_id);
        		startActivity(i);
			}
        });
	}
	
    /**** Method for Setting the Height of the ListView dynamically. ****/
    private void setListViewHeightBasedOnChildren(ListView listView) 
    {
        // Sums the measured height of every row plus padding and dividers, so the list's height
        // equals its full content.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
     
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) 
        {
            // A null convertView makes the adapter inflate a fresh row for each position.
            view = listAdapter.getView(i, null, listView);
            if (view instanceof ViewGroup)
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
     
            // A MeasureSpec of 0 is UNSPECIFIED, so each row reports the height it wants without
            // limits.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n-1 dividers. For example, 3 rows of 50px with a 2px divider and no padding
        // give 150 + 4 = 154. This is only called when the list is non-empty.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
	
	protected void addItemFromJson(JSONObject rootObject) {

    	try{
            
            String error = rootObject.getString("error");
            
            if (error.equals("0")){
            
                JSONArray messages_array  = rootObject.getJSONArray("messages");
                String body = "";
                // Sets the title length limit: 26 characters for ja, zh-cn and zh-tw, and 36
                // otherwise.
                int message_line = 36;
                
                L.d("for start. len="+messages_array.length());

                for (int i = 0; i < messages_array.length(); i++){
                    
                	JSONObject messageObject = messages_array.getJSONObject(i);
                	HashMap<String, Object> element = new HashMap<String, Object>(10);
                	element.put("id", messageObject.getString("id"));
                	element.put("from_mng", messageObject.getString("from_mng"));
                	element.put("from_user_id", messageObject.getString("from_user_id"));
                	element.put("from_nickname", messageObject.getString("from_nickname"));
                	element.put("reply_to_id", messageObject.getString("reply_to_id"));
                	element.put("status_reader", messageObject.getString("status_reader"));
                	element.put("body", messageObject.getString("body"));
                	element.put("is_mysent", messageObject.getString("is_mysent"));
                	body = messageObject.getString("body");
                	String title = body;
                	if ( mTPPrefs.getTPUserLang().equals("ja") || mTPPrefs.getTPUserLang().equals("zh-cn") || mTPPrefs.getTPUserLang().equals("zh-tw") ){
                		message_line = 26;
                	} else {
                		message_line = 36;
                	}
                	if ( messageObject.getString("from_mng").equals("0") ){
                    	String from = "From " + messageObject.getString("from_nickname");
                	}

                	// Only bodies longer than the limit are cut. For example, a 40-character
                	// English body with a newline at index 10 gets its first 10 characters, and
                	// without a newline it gets its first 36. Shorter bodies stay whole even when
                	// they contain newlines.
                	if ( body.length() > message_line ){
                    	int pos = body.indexOf("\n");
                    	if ( pos != -1 ){
                        	//改行が見つかった場合
                    		title = body.substring(0, pos);
                    	}else if ( body.length() > message_line ) {
                			title = body.substring(0, message_line);
                    	}
                	}
                	
                	element.put("title", title);
                	list_data.add(element);
                }

    			// With no messages, the no-messages text replaces the list container and no
    			// adapter is ever set.
    			if ( messages_array.length() == 0 ){
    				//一通もメッセージがない場合
    				TextView tv = (TextView) findViewById(R.id.textView_NoMessage);
    				tv.setText(mTPPrefs.getDictionaryWord("msg_there_are_no_messages"));
    				tv.setVisibility(View.VISIBLE);
    				
    				LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_ListViewBase);
    				ll.setVisibility(View.GONE);
    			}else{
                    setAdapters();
                    setListViewHeightBasedOnChildren(mlistView);
    			}
            }
            
        } catch (JSONException e) {
            
        	// A missing key stops the loop; rows already appended stay in list_data, but
        	// setAdapters is not reached.
        	L.d("error=" +e.toString());
        }
		        
    }
	    
		
	/**
	 * The task does not read its argument.
	 */
	public class DownloadMessagesTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {	
				
				TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext() , mCookieStore, mTPPrefs);
		        tpDefaultHttpClient.setPostRequest("/api/get_message_list/");
		        tpDefaultHttpClient.addRequestParameter("registration_id", mTPPrefs.getGCMRegistrationID() );
			
				JSONObject rootObject = tpDefaultHttpClient.execute();
				tpDefaultHttpClient.shutdown();

				
			return rootObject;
		}

		@Override
		protected void onPostExecute(JSONObject rootObject) {
			
			// Runs on the UI thread with the reply as returned by the client.
			addItemFromJson(rootObject);
			
		}
	}		
}
