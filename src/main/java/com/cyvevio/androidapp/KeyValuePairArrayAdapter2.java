/*
 * An ArrayAdapter over KeyValuePairCurrency rows, where each row's text comes from the pair's
 * toString label and getPosition finds a row by both of its currency keys.
 */
package com.cyvevio.androidapp;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows the currency pairs and finds a row by its main and sub currency.
 */
public class KeyValuePairArrayAdapter2 extends ArrayAdapter<KeyValuePairCurrency> {

	public KeyValuePairArrayAdapter2(Context context, int textViewResourceId, List<KeyValuePairCurrency> list) {
		super(context, textViewResourceId, list);
	}

	/** The row of that pair, or -1. */
	public int getPosition(String mainKey, String subKey) {
		// Scans the rows in order and returns the first row that matches both keys, so with
		// duplicate pairs the earlier position is returned.
		for (int i = 0; i < getCount(); i++) {
			KeyValuePairCurrency item = getItem(i);
			if (item.getKey().equals(mainKey) && item.getSubKey().equals(subKey)) {
				return i;
			}
		}
		return -1;
	}
}
