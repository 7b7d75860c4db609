/*
 * Wraps the private SharedPreferences file "activitiesStatus" with an in-memory String cache. Each
 * key is read from disk at most once per instance, and writes are committed synchronously and
 * mirrored into the cache.
 */
package com.cyvevio.androidapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class CyvevioApplicationSharedPreferences {
	public static final String KeySearchOptFilterMinPrice = "search_opt_filter_min_price";
	public static final String KeySearchOptFilterMaxPrice = "search_opt_filter_max_price";
	public static final String KeySearchOptSort = "search_opt_sort";
    public static final String KeySearchOptFilterCurrency = "search_opt_filter_currency";
	public static final String KeySearchKeyword = "search_keyword";


    public final static String ValueSearchOptSort_recommended ="rcm";
	public final static String ValueSearchOptSort_ending_soonest ="end";
	public final static String ValueSearchOptSort_price_a ="price,a";
	public final static String ValueSearchOptSort_price_d ="price,d";

	private static final String BITMAP_PATH = "bitmap_path";

    public static final String PreferencesNameActivitiesStatus = "activitiesStatus";
	public SharedPreferences mSharedPref;
	/**
	 * Holds keys seen by getString or putString; writes made directly through the public
	 * mSharedPref are not reflected here.
	 */
	Map<String, String> mCache;

	public CyvevioApplicationSharedPreferences(Context context) {
		mSharedPref = context.getSharedPreferences(
				PreferencesNameActivitiesStatus, Context.MODE_PRIVATE);
		mCache = new HashMap<String, String>();
	}


	public void putString(String key, String value) {
		if (!mCache.containsKey(key) || mCache.get(key) == null
				|| !mCache.equals(value)) {
			SharedPreferences.Editor e = mSharedPref.edit();
			e.putString(key, value);
			// commit blocks until the value is written, and only then does the cache take the same
			// value.
			e.commit();
			mCache.put(key, value);
		}
	}

	public String getString(String key, String _default_string) {
		// A cached key wins over the default: after getString("k", "a") on an absent key caches
		// "a", a later getString("k", "b") also returns "a".
		if (mCache.containsKey(key)) {
			return mCache.get(key);
		} else {
			String value = mSharedPref.getString(key, _default_string);
			mCache.put(key, value);
			return value;
		}
	}
	
}
