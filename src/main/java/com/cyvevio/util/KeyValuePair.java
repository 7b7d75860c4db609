/*
 * An immutable pair of strings set only by the constructor; code stores or posts the key, and
 * finds rows by it through KeyValuePairArrayAdapter.getPosition.
 */
package com.cyvevio.util;

/**
 * A choice for a list or spinner: the key that is stored or posted, and the value that is shown.
 */
public class KeyValuePair {
	private final String key;
	private final String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** Adapters show the value. */
	@Override
	public String toString() {
		return value;
	}
}
