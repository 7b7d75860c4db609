/*
 * An ArrayAdapter of KeyValuePair, built either empty or over a given list. Each row's text comes
 * from KeyValuePair.toString, and getPosition maps a key back to its row.
 */
package com.cyvevio.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows each KeyValuePair's value, backed by the list it is given, and finds a row by key.
 */
public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {

	public KeyValuePairArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public KeyValuePairArrayAdapter(Context context, int textViewResourceId, List<KeyValuePair> list) {
		super(context, textViewResourceId, list);
	}

	/** The row whose key equals key, or -1. */
	public int getPosition(String key) {
		// Scans the rows in order: the first matching key wins, and a key that is not present
		// gives -1.
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getKey().equals(key)) {
				return i;
			}
		}
		return -1;
	}
}
