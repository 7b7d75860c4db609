/*
 * Adds nothing to the loopj store; it only gives the app's classes a type of their own in
 * com.cyvevio.http.
 */
package com.cyvevio.http;

import android.content.Context;

/**
 * The app's cookie store: Apache cookies kept in the app's shared preferences across launches.
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

	public PersistentCookieStore(Context context) {
		super(context);
	}
}
