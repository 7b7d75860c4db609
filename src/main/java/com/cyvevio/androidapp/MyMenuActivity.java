/*
 * Builds the account menu: a list whose entries depend on whether the user is logged in, each
 * entry a map carrying a dispatch key, a title and a subtitle. A click reads the entry's key and
 * starts the matching activity. After the adapter is set, the list's height is fixed to the total
 * of its measured rows so every entry is shown at once, and finally an analytics event is logged.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvevio.util.TPBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyMenuActivity extends TPBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_menu);
		
		// ActionBar
		mActionBar.setTitle(mTPPrefs.getDictionaryWord("my_menu"));

		// list view
		ListView settingListView = (ListView) findViewById(R.id.listViewSettings);

		// Data
		ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();

		// Entries are added in display order; logged in, there are seven rows, or eight when the
		// coupon row is enabled.
		if(mTPPrefs.isLogIn() == true){
			list_data.add(createMenuHashMap("items_bid", mTPPrefs.getDictionaryWord("items_bid"), ""));
			
			list_data.add(createMenuHashMap("items_win", mTPPrefs.getDictionaryWord("items_win"), ""));
			
			list_data.add(createMenuHashMap("items_sell", mTPPrefs.getDictionaryWord("items_sell"), ""));
			
			// The coupon row appears only when the dictionary word for "use_coupon" is exactly
			// "1"; any other value hides it.
			if(mTPPrefs.getDictionaryWord("use_coupon").equals("1"))
			list_data.add(createMenuHashMap("coupons", mTPPrefs.getDictionaryWord("wrd_coupons"), ""));
			
			// The title joins three dictionary words as edit + " - " + name + " & " + address, and
			// the subtitle shows the logged-in name.
			String menuTitle = mTPPrefs.getDictionaryWord("edit") + " - " + mTPPrefs.getDictionaryWord("name") + " & " + mTPPrefs.getDictionaryWord("address");
			list_data.add(createMenuHashMap("name_address", menuTitle, mTPPrefs.getLogInName()));
			
			menuTitle = mTPPrefs.getDictionaryWord("edit") + " - " + mTPPrefs.getDictionaryWord("email");
			list_data.add(createMenuHashMap("email", menuTitle, mTPPrefs.getLogInEmail()));
			
			menuTitle = mTPPrefs.getDictionaryWord("edit") + " - " + mTPPrefs.getDictionaryWord("password");
			list_data.add(createMenuHashMap("password", menuTitle, ""));
			
			list_data.add(createMenuHashMap("logout",  mTPPrefs.getDictionaryWord("logout"), ""));
		}
		else{
			// Logged out, only the login and register rows are shown.
			list_data.add(createMenuHashMap("login",  mTPPrefs.getDictionaryWord("login"), ""));
			list_data.add(createMenuHashMap("register",  mTPPrefs.getDictionaryWord("register"), ""));
		}

		// adapter
		
		String from_template[] = {};
		int to_template[] = {};
		SubTitleAdapter st_Adapter = new SubTitleAdapter(this, list_data,
				R.layout.listview_item_subtitle,  from_template, to_template);

		// set adapter
		settingListView.setAdapter(st_Adapter);

		// set listener
		settingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ListView listView = (ListView) parent;
				// The item is a map built by createMenuHashMap, and dispatch below compares its
				// "key" entry.
				HashMap hash_map = (HashMap) listView.getItemAtPosition(pos);

				Intent intent = null;
				// The three item rows all open ListWatchesActivity and differ only by the "act"
				// extra, which repeats the row key.
				if (hash_map.get("key").equals("items_bid")) {
					intent = new Intent(getApplicationContext(),
							ListWatchesActivity.class);
					intent.putExtra("act","items_bid");
				} else if (hash_map.get("key").equals("items_win")) {
					intent = new Intent(getApplicationContext(),
							ListWatchesActivity.class);
					intent.putExtra("act","items_win");
				} else if (hash_map.get("key").equals("items_sell")) {
					intent = new Intent(getApplicationContext(),
							ListWatchesActivity.class);
					intent.putExtra("act","items_sell");
				} else if (hash_map.get("key").equals("coupons")) {
					intent = new Intent(getApplicationContext(),
							CouponActivity.class);
				}else if (hash_map.get("key").equals("name_address")) {
					intent = new Intent(getApplicationContext(),
							EditAddressActivity.class);
				} else if (hash_map.get("key").equals("email")) {
					intent = new Intent(getApplicationContext(),
							EditEmailActivity.class);
				} else if (hash_map.get("key").equals("password")) {
					intent = new Intent(getApplicationContext(),
							ResetPasswordActivity.class);
				} else if (hash_map.get("key").equals("login")) {
					intent = new Intent(getApplicationContext(),
							SignInActivity.class);
				} else if (hash_map.get("key").equals("register")) {
					intent = new Intent(getApplicationContext(),
							RegisterActivity.class);
				} else if (hash_map.get("key").equals("logout")) {
					intent = new Intent(getApplicationContext(),
							SignoutActivity.class);
				}

				// A key matching no branch leaves intent null, so nothing is started.
				if (intent != null) {
					startActivity(intent);
				}
			}
		});

		// size the list to show all items
		int h = 0;
		for(int i=0; i<st_Adapter.getCount(); i++){
			// Each row is inflated with no recycled view and measured with 0, 0, an unspecified
			// spec, so it reports its natural height.
			View item = st_Adapter.getView(i, null, settingListView);
			item.measure(0, 0);
			h += item.getMeasuredHeight();
		}
		
		ViewGroup.LayoutParams p = settingListView.getLayoutParams();
		// Dividers sit only between rows, hence count minus one; for example, three rows of 50 px
		// with a 2 px divider give 150 + 2 * 2 = 154 px.
		p.height = h + (settingListView.getDividerHeight()*(st_Adapter.getCount() - 1));
		settingListView.setLayoutParams(p);
		
		// google analytics
		mBundle.putString("content_type", "my_menu");
		// Reuses the inherited bundle, which has its content type set just above.
		mFirebaseAnalytics.logEvent("select_content", mBundle);
	}
	

	/**
	 * The "key" entry must match a branch in the click listener, or that row does nothing when
	 * tapped.
	 */
	private HashMap<String, Object> createMenuHashMap(String key, String title,
			String textSub) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("key", key);
		map.put("title", title);
		map.put("text_sub", textSub);
		return map;
	}

}
