/*
 * A TextView with black text that fills itself through a Loader: onCreateLoader returns an
 * AsyncTextWorker built from the view's key, and the string delivered to onLoadFinished becomes
 * the text.
 */
package com.cyvevio.util;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class TextViewAsync  extends TextView implements LoaderManager.LoaderCallbacks<String> {

	protected Context context;
	private String key;

	public TextViewAsync(Context context, String key) {
		super(context);
		this.context = context;
		this.key = key;
		this.setTextColor(Color.BLACK);
	}
	
	@Override
	public void onLoadFinished(Loader<String> loader, String msg) {
		this.setText(msg);
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
		
	}

	/**
	 * Every loader id gets a worker for the same key; the id and args are ignored.
	 */
	public Loader<String> onCreateLoader(int id, Bundle args) {
        // init task
        AsyncTextWorker asyncTextWorker = new AsyncTextWorker(context, key);
    	return asyncTextWorker;
    }
}
