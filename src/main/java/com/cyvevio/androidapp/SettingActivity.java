/*
 * Settings screen that stores the chosen language and currency in TPSharedPreferences and shows an
 * account and notification menu. Each spinner listener writes its choice to the preferences as
 * soon as it is selected, and the language listener also changes the app locale at once. Save
 * reapplies the locale through the preferences and goes back to ListWatchesActivity. Language and
 * currency options come from XML resources parsed with the same pull-parser loop. The menu rows
 * are maps whose "key" entry drives the click dispatch, and the ListView is sized by hand to the
 * sum of its row heights.
 */
package com.cyvevio.androidapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.cyvevio.http.TPSharedPreferences;
import com.cyvevio.util.KeyValuePair;
import com.cyvevio.util.KeyValuePairArrayAdapter;
import com.cyvevio.util.TPBaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingActivity extends TPBaseActivity {

	/**
	 * Kept as fields because the listeners below read the current selection from them.
	 */
	Spinner lang_spinner;
	Spinner currency_spinner;

	/**
	 * Saves the selected language key and applies it to the app's resources immediately, before
	 * Save is pressed.
	 */
	private AdapterView.OnItemSelectedListener Spinner_Language_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(
				AdapterView<?> parent, View view,
				int position, long id) {
			KeyValuePair item = (KeyValuePair) lang_spinner.getSelectedItem();
			mTPPrefs.setTPUserLang(item.getKey());
			setCurrentLocale(getApplicationContext(),mTPPrefs);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener Spinner_Currency_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(
				AdapterView<?> parent, View view,
				int position, long id) {
			KeyValuePairCurrency item = (KeyValuePairCurrency) currency_spinner.getSelectedItem();
			// A currency choice is a main key and a sub key, and both are stored together.
			mTPPrefs.setTPCurrency(item.getKey(),item.getSubKey());
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_activity);

		// mActionBar, mTPPrefs, mBundle and mFirebaseAnalytics are inherited from TPBaseActivity.
		mActionBar.setTitle(R.string.setting_title);

		String current_language = mTPPrefs.getTPUserLang();
		String currency_main = mTPPrefs.getCurrencyMain();
		String currency_sub = mTPPrefs.getCurrencySub();

		lang_spinner = (Spinner) findViewById(R.id.spinner_languages);
		lang_spinner
				.setOnItemSelectedListener(Spinner_Language_OnItemSelectedListener);
		List<KeyValuePair> list = getLangSpinnerData();
		KeyValuePairArrayAdapter adapter = new KeyValuePairArrayAdapter(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lang_spinner.setAdapter(adapter);

		// A missing language preference falls back to "en" before the stored key is looked up in
		// the adapter.
		if (current_language == null)
			current_language = "en";
		lang_spinner.setSelection(adapter.getPosition(current_language));

		/// currency selector
		currency_spinner = (Spinner) findViewById(R.id.spinner_currency);
		currency_spinner
				.setOnItemSelectedListener(Spinner_Currency_OnItemSelectedListener);
		List<KeyValuePair> currency_list = getCurrencySpinnerData();
		// Only this KeyValuePairCurrency list, loaded from the currencies2 resource, is attached
		// to the spinner below.
		List<KeyValuePairCurrency> currency_list2 = getCurrencySpinnerData2();
		
		KeyValuePairArrayAdapter currency_adapter = new KeyValuePairArrayAdapter(this,
				android.R.layout.simple_spinner_item, currency_list);
		KeyValuePairArrayAdapter2 currency_adapter2 = new KeyValuePairArrayAdapter2(this,
				android.R.layout.simple_spinner_item, currency_list2);
		
		currency_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currency_adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currency_spinner.setAdapter(currency_adapter2);

		// The stored selection is found by matching both the main and the sub currency key.
		currency_spinner.setSelection(currency_adapter2.getPosition(currency_main,currency_sub));
		
		//// for save settings
		Button saveButton = (Button) findViewById(R.id.button_save_settings);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTPPrefs.setCurrentLocale(getApplicationContext());

				Intent intent = new Intent(getApplicationContext(),
						ListWatchesActivity.class);
				// With CLEAR_TOP, any activities above an existing ListWatchesActivity in the task
				// are removed, so the user returns to that screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		/* ListView with sub titles: account and notification menu */
		ListView settingListView = (ListView)findViewById(R.id.listViewSettings);
		ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();
	
		// The rows depend on login state: logout alone when logged in, otherwise login and
		// register. Their titles come from the preferences dictionary.
		if(mTPPrefs.isLogIn()){
			list_data.add(createMenuHashMap("logout", mTPPrefs.getDictionaryWord("logout"),""));
		}else{
			list_data.add(createMenuHashMap("login", mTPPrefs.getDictionaryWord("login"),""));
			list_data.add(createMenuHashMap("register", mTPPrefs.getDictionaryWord("register"),""));
		}
		
		// The notification row is always present, so the list has either 2 or 3 rows.
		list_data.add(createMenuHashMap("new_arrive_notice", getResources().getString(R.string.new_arrival_notification),""));
		
		
		// Empty from and to arrays: SubTitleAdapter receives no column mapping here.
		String[] from_template = {};
		int[] to_template = {};
		SubTitleAdapter st_Adapter = new SubTitleAdapter(this, list_data, R.layout.listview_item_subtitle, from_template, to_template);
		settingListView.setAdapter(st_Adapter);
		
		settingListView.setOnItemClickListener(new ListView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
    			ListView listView = (ListView) parent;
    			// The maps hold Object values, but every value put in by createMenuHashMap is a
    			// String, so reading "key" as a String works.
    			@SuppressWarnings("unchecked")
    			HashMap<String, String> map = (HashMap<String, String>) listView.getItemAtPosition(pos);
    			
    			// Each menu key opens its own activity; a key that matches none of these does
    			// nothing.
    			if(map.get("key").equals("new_arrive_notice")){
    				Intent intent = new Intent(getApplicationContext(), NewArrivalNotificationActivity.class);
    				startActivity(intent);
    			}else if(map.get("key").equals("login")){
    				Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
    				startActivity(intent);
    			}else if(map.get("key").equals("register")){
    				Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
    				startActivity(intent);
    			}else if(map.get("key").equals("logout")){
    				Intent intent = new Intent(getApplicationContext(), SignoutActivity.class);
    				startActivity(intent);
    			}
    		}
    	});
		
		/* fix the list height so that all rows are shown */
        int h2 = 0; 
        // Each row is inflated and measured with measure(0, 0), which is an unspecified measure
        // spec, to find its natural height.
        for (int i = 0; i < st_Adapter.getCount(); i++) {
        	View item = st_Adapter.getView(i, null, settingListView);
        	item.measure( 0, 0 );
        	
        	h2 += item.getMeasuredHeight(); 
		}
        ViewGroup.LayoutParams p = settingListView.getLayoutParams();
        // Divider height is added once per gap between rows. For example, 3 rows of 48 px with 2
        // px dividers give 144 + 2 * 2 = 148. The count is at least 2, so count - 1 is never
        // negative.
        p.height = h2 + (settingListView.getDividerHeight() * (st_Adapter.getCount() - 1));
        settingListView.setLayoutParams(p);
        
        
        /// Firebase
		mBundle.putString("content_type", "setting");
		// Logs a "select_content" analytics event whose content_type is "setting".
		mFirebaseAnalytics.logEvent("select_content", mBundle);
		
	}

	@Override
	protected void onStart() {
		// Adds nothing beyond the base class's onStart.
		super.onStart();
	}
	
    // function to create hashmap
    private HashMap<String, Object> createMenuHashMap(String key, String title,String textSub){
    	// Row model for SubTitleAdapter. "key" is the dispatch id used by the click listener,
    	// "title" is the shown text, and "text_sub" is a subtitle, always empty here.
    	HashMap<String, Object> map = new HashMap<String, Object>();
    	map.put("key", key);
    	map.put("title", title);
    	map.put("text_sub", textSub);
    	return map;
    }

	/**
	 * Reads key and value pairs from the languages XML. Each closing item tag adds one pair. Any
	 * exception is swallowed silently and the pairs read so far are returned.
	 */
	public List<KeyValuePair> getLangSpinnerData() {
		XmlResourceParser xpp = getApplicationContext().getResources().getXml(
				R.xml.languages);

		List<KeyValuePair> list = new ArrayList<KeyValuePair>();
		try {
			String key_buf = "";
			String value_buf = "";

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("item".equals(name)) {
					} else if ("key".equals(name)) {
						key_buf = xpp.nextText();
					} else if ("value".equals(name)) {
						value_buf = xpp.nextText();
					}

					break;

				case XmlPullParser.END_TAG:
					if ("item".equals(name)) {
						list.add(new KeyValuePair(key_buf, value_buf));
						// Clearing the buffers means an item with no key or value tag gets ""
						// rather than the previous item's text.
						key_buf = "";
						value_buf = "";
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}

		xpp.close();
		return list;
	}

	/**
	 * Same parsing loop as getLangSpinnerData, applied to the currencies resource.
	 */
	public List<KeyValuePair> getCurrencySpinnerData() {
		XmlResourceParser xpp = getApplicationContext().getResources().getXml(
				R.xml.currencies);

		List<KeyValuePair> list = new ArrayList<KeyValuePair>();
		try {
			String key_buf = "";
			String value_buf = "";

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("item".equals(name)) {
					} else if ("key".equals(name)) {
						key_buf = xpp.nextText();
					} else if ("value".equals(name)) {
						value_buf = xpp.nextText();
					}

					break;

				case XmlPullParser.END_TAG:
					if ("item".equals(name)) {
						list.add(new KeyValuePair(key_buf, value_buf));
						key_buf = "";
						value_buf = "";
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}

		xpp.close();
		return list;
	}

	/**
	 * Like getCurrencySpinnerData, but reads a third sub_key field from the currencies2 resource
	 * into each KeyValuePairCurrency.
	 */
	public List<KeyValuePairCurrency> getCurrencySpinnerData2() {
		XmlResourceParser xpp = getApplicationContext().getResources().getXml(
				R.xml.currencies2);

		List<KeyValuePairCurrency> list = new ArrayList<KeyValuePairCurrency>();
		try {
			String key_buf = "";
			String subkey_buf = "";
			String value_buf = "";

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("item".equals(name)) {
					} else if ("key".equals(name)) {
						key_buf = xpp.nextText();
					} else if ("sub_key".equals(name)) {
						subkey_buf = xpp.nextText();
					} else if ("value".equals(name)) {
						value_buf = xpp.nextText();
					}

					break;

				case XmlPullParser.END_TAG:
					if ("item".equals(name)) {
						list.add(new KeyValuePairCurrency(key_buf, subkey_buf, value_buf));
						key_buf = "";
						value_buf = "";
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}

		xpp.close();
		return list;
	}

	/**
	 * Maps the stored language code to a Locale, writes it into the Configuration held by the
	 * context's resources, and pushes that Configuration back. The stored code must be non-null.
	 */
	public static void setCurrentLocale(Context context, TPSharedPreferences tPPrefs) {
		String setting_lang = tPPrefs.getTPUserLang();

		Configuration config = context.getResources().getConfiguration();

		if (setting_lang.equals("en")) {
			config.locale = Locale.ENGLISH;
		} else if (setting_lang.equals("de")) {
			config.locale = Locale.GERMAN;
		} else if (setting_lang.equals("fr")) {
			config.locale = Locale.FRENCH;
		} else if (setting_lang.equals("zh-cn")) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (setting_lang.equals("zh-tw")) {
			config.locale = Locale.TRADITIONAL_CHINESE;
		} else if (setting_lang.equals("it")) {
			config.locale = Locale.ITALIAN;
		} else if (setting_lang.equals("ja")) {
			config.locale = Locale.JAPANESE;
		} else if (setting_lang.equals("es")) {
			config.locale = new Locale("es","ES");
		} else if (setting_lang.equals("id")) {
			// Java's Locale has long used the language code "in" for Indonesian, so "id" is mapped
			// to it here.
			config.locale = new Locale("in","ID");
		} else if (setting_lang.equals("th")) {
			config.locale = new Locale("th","TH");
		} else if (setting_lang.equals("ko")) {
			config.locale = Locale.KOREA;
		} else if (setting_lang.equals("pt")) {
			config.locale = new Locale("pt","PT");
		} else if (setting_lang.equals("ru")) {
			config.locale = new Locale("ru","RU");
		} else if (setting_lang.equals("ms")) {
			config.locale = new Locale("ms","MY");
		} else if (setting_lang.equals("pl")) {
			config.locale = new Locale("pl","PL");
		} else if (setting_lang.equals("nl")) {
			config.locale = new Locale("nl","NL");
		} else {
			// Any code not listed above, such as one added only to the languages XML, falls back
			// to English.
			config.locale = Locale.ENGLISH;
		}
		// updateConfiguration applies the changed locale together with the current display
		// metrics, so later resource lookups through this context use the new language.
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}
}
