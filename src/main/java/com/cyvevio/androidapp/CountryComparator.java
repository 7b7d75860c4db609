/*
 * Orders KeyValuePair items by getValue() in its natural order, ignoring their keys.
 */
package com.cyvevio.androidapp;

import com.cyvevio.util.KeyValuePair;

import java.util.Comparator;

class CountryComparator  implements Comparator<KeyValuePair>{
		@Override
		public int compare(KeyValuePair b1, KeyValuePair b2) {
			return b1.getValue().compareTo(b2.getValue());
		}
}
