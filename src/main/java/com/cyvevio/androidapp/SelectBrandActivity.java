/*
 * Shows a tappable list of watch brands and offers static helpers that turn the brand XML resource
 * into display lists. onCreate fills the list from TPUtil and, on a tap, opens ListWatchesActivity
 * with the tapped entry's key. getBrandsList parses the brand XML into BrandsORG records.
 * getBrandsData and getBrandsDataForSpinnerORG reshape those records into KeyValuePair lists whose
 * key is the brand word and whose value is a label built from the user's language.
 * getBrandNameByWord reads getBrandsData back to map a word to its label.
 */
package com.cyvevio.androidapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvevio.http.TPSharedPreferences;
import com.cyvevio.util.KeyValuePair;
import com.cyvevio.util.KeyValuePairArrayAdapter;
import com.cyvevio.util.TPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SelectBrandActivity extends Activity {

	/**
	 * Read only once, in onCreate, to get the user's language for the brand list.
	 */
	private TPSharedPreferences tPPrefs;

	private ListView brandsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_brand);

		tPPrefs = new TPSharedPreferences(getBaseContext());

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.select_brand_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setIcon(R.drawable.ic_action);

		brandsListView = (ListView) findViewById(R.id.list);
		// Each entry's key is the value later passed to ListWatchesActivity, and its value is the
		// label shown in the row.
		List<KeyValuePair> list = TPUtil.getBrandsDataForSpinner(
				tPPrefs.getTPUserLang(), getApplicationContext());

		brandsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							// The item is read from the adapter by position, so it is the
							// KeyValuePair built above and its key is the brand word.
							KeyValuePair item = (KeyValuePair) brandsListView
									.getAdapter().getItem(position);
							String selected_brand = item.getKey();
							Intent intent = new Intent(
									getApplicationContext(),
									ListWatchesActivity.class);
							intent.putExtra("brand_word", selected_brand);
							startActivity(intent);
						} catch (Exception e) {
							// Any failure is logged at info level and swallowed, so a bad tap
							// leaves the user on this screen.
							Log.i("onItemClick", e.toString());
						}
					}
				});
		KeyValuePairArrayAdapter adapter = new KeyValuePairArrayAdapter(this,
				android.R.layout.simple_spinner_dropdown_item, list);
		brandsListView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		// The action bar's up arrow closes this activity and returns true to mark the event as
		// handled.
		case android.R.id.home:
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	/**
	 * Rebuilds the full brand list and does a linear scan for the first key equal to brandWord. It
	 * returns that entry's label, or "" when nothing matches; for example, "rolex" with language
	 * "ja" gives the Japanese name, a space, then the English name.
	 */
	public static String getBrandNameByWord(String userLang, Context context,
			String brandWord) {
		String brandName = "";
		List<KeyValuePair> brandList = getBrandsData(userLang, context);
		for (int i = 0; i < brandList.size(); i++) {
			if (brandList.get(i).getKey().equals(brandWord)) {
				brandName = brandList.get(i).getValue();
				break;
			}
		}
		return brandName;

	}

	/**
	 * Parses the brand XML. Each item element becomes one BrandsORG whose word and name fields are
	 * filled from its child tags. On a parse or IO error the items read so far are still returned.
	 */
	private static List<BrandsORG> getBrandsList(Context context) {
		XmlResourceParser xpp = context.getResources().getXml(R.xml.brands);

		List<BrandsORG> brandsORGArray = new ArrayList<BrandsORG>();
		try {
			BrandsORG item = new BrandsORG();

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// A fresh object for each item keeps one brand's fields from leaking into the
					// next.
					if ("item".equals(name)) {
						item = new BrandsORG();
					} else if ("word".equals(name)) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// and the following next() moves past it.
						item.word = xpp.nextText();
					} else if ("name-en".equals(name)) {
						item.name_en = xpp.nextText();
					} else if ("name-ja".equals(name)) {
						item.name_ja = xpp.nextText();
					} else if ("name-cn".equals(name)) {
						item.name_cn = xpp.nextText();
					}
					break;

				case XmlPullParser.END_TAG:
					if ("item".equals(name)) {
						// A record is kept only when its closing item tag is reached.
						brandsORGArray.add(item);
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("tag", e.toString());
		} catch (IOException e) {
			Log.e("tag", e.toString());
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}

		// The parser is closed on every path, including after a caught error.
		xpp.close();
		return brandsORGArray;
	}

	// sub. This function use for list view
	public static List<KeyValuePair> getBrandsData(String user_lang,
			Context context) {

		// Builds the plain list. user_lang must be non-null because equals is called on it.
		// "zh-cn" and "zh-tw" both pick the English plus Chinese label.
		List<BrandsORG> brandsORGArray = getBrandsList(context);// Get brand
																// list from xml
																// file

		List<KeyValuePair> list = new ArrayList<KeyValuePair>();

		boolean use_ja = false;
		boolean use_cn = false;
		if (user_lang.equals("ja")) {
			use_ja = true;
		} else if (user_lang.equals("zh-cn")) {
			use_cn = true;
		} else if (user_lang.equals("zh-tw")) {
			use_cn = true;
		}

		// When the language is "ja" no sort runs, so the list keeps the order in which the XML
		// lists the items.
		if (!use_ja) {
			Collections.sort(brandsORGArray, new BrandComparator()); // Sort in
																		// ascending
																		// order,
																		// but
																		// not
																		// for
																		// japan
		}

		for (int j = 0; j < brandsORGArray.size(); j++) {
			BrandsORG tmpBrand = brandsORGArray.get(j);

			if (use_ja) {
				// Label formats are "name_ja name_en" for ja, "name_en name_cn" for both Chinese
				// codes, and name_en alone for every other language.
				list.add(new KeyValuePair(tmpBrand.word, tmpBrand.name_ja + " "
						+ tmpBrand.name_en));
			} else if (use_cn) {
				list.add(new KeyValuePair(tmpBrand.word, tmpBrand.name_en + " "
						+ tmpBrand.name_cn));
			} else {
				list.add(new KeyValuePair(tmpBrand.word, "" + tmpBrand.name_en));
			}

		}

		return list;
	}

	// sub. This function use for spinner
	public static List<KeyValuePair> getBrandsDataForSpinnerORG(
			String user_lang, Context context) {

		// Builds the spinner list in two sections. First come the recommended brands, starred and
		// in the order given in rec_brand_word. Then every brand follows in the same order and
		// format that getBrandsData uses.
		List<BrandsORG> brandsORGArray = getBrandsList(context);// Get brand
																// list from xml
																// file

		List<KeyValuePair> list = new ArrayList<KeyValuePair>();

		boolean use_ja = false;
		boolean use_cn = false;
		if (user_lang.equals("ja")) {
			use_ja = true;
		} else if (user_lang.equals("zh-cn")) {
			use_cn = true;
		} else if (user_lang.equals("zh-tw")) {
			use_cn = true;
		}

		// Copies word, English, Japanese and Chinese names into rows of four, then sorts the rows
		// with TheComparator on column 2 for ja and column 1 otherwise.
		final String[][] br = new String[brandsORGArray.size()][4];

		for (int i = 0; i < brandsORGArray.size(); i++) {
			BrandsORG oneBrand = brandsORGArray.get(i);
			br[i][0] = oneBrand.word;
			br[i][1] = oneBrand.name_en;
			br[i][2] = oneBrand.name_ja;
			br[i][3] = oneBrand.name_cn;
		}

		// Sort in ascending order
		TheComparator comparator = new TheComparator();
		if (use_ja) {
			comparator.setIndex(2);
		} else {
			comparator.setIndex(1);
		}
		Arrays.sort(br, comparator);

		// recommend brands first
		String[] rec_brand_word = { "rolex", "omega", "panerai", "grandseiko",
				"iwc", "breitling", "cartier", "tudor", "tagheuer", "zenith",
				"franck", "patek", "ap", "breguet" };

		// get brand name from XML
		for (int i = 0; i < rec_brand_word.length; i++) {
			// For each recommended word, scan for the first brand with that word; words absent
			// from the XML add nothing.
			for (int j = 0; j < brandsORGArray.size(); j++) {
				BrandsORG tmpBrand = brandsORGArray.get(j);

				if (tmpBrand.word.equals(rec_brand_word[i])) {
					if (use_ja) {
						// A U+2605 star is put before the same label format used below, which sets
						// recommended rows apart.
						list.add(new KeyValuePair(tmpBrand.word, "" + "\u2605"
								+ tmpBrand.name_ja + " " + tmpBrand.name_en));
					} else if (use_cn) {
						list.add(new KeyValuePair(tmpBrand.word, "" + "\u2605"
								+ tmpBrand.name_en + " " + tmpBrand.name_cn));
					} else {
						list.add(new KeyValuePair(tmpBrand.word, "" + "\u2605"
								+ tmpBrand.name_en));
					}

					break;
				}
			}
		}

		if (!use_ja) {
			Collections.sort(brandsORGArray, new BrandComparator()); // Sort in
																		// ascending
																		// order,
																		// but
																		// not
																		// for
																		// japan
		}

		// Recommended brands are added again here unstarred, so each one found appears twice in
		// the returned list.
		for (int j = 0; j < brandsORGArray.size(); j++) {
			BrandsORG tmpBrand = brandsORGArray.get(j);

			if (use_ja) {
				list.add(new KeyValuePair(tmpBrand.word, tmpBrand.name_ja + " "
						+ tmpBrand.name_en));
			} else if (use_cn) {
				list.add(new KeyValuePair(tmpBrand.word, tmpBrand.name_en + " "
						+ tmpBrand.name_cn));
			} else {
				list.add(new KeyValuePair(tmpBrand.word, "" + tmpBrand.name_en));
			}

		}

		return list;
	}

}
