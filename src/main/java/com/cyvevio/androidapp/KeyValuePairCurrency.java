/*
 * An immutable pair of currency keys with a label, set only by the constructor; adapters show the
 * label through toString, while lookups compare the keys.
 */
package com.cyvevio.androidapp;

/**
 * A main and sub currency pair of xml/currencies2 with its label.
 */
public class KeyValuePairCurrency {
	private final String key;
	private final String subKey;
	private final String value;

	public KeyValuePairCurrency(String key, String subKey, String value) {
		this.key = key;
		this.subKey = subKey;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getSubKey() {
		return subKey;
	}

	@Override
	public String toString() {
		return value;
	}
}
