/*
 * An ImageView that acts as its own LoaderManager callback: onCreateLoader passes the current url
 * to a new AsyncWorker, so setImageUrl must be called before the loader is started, and
 * onLoadFinished shows the resulting bitmap.
 */
package com.cyvevio.androidapp;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Image view that shows the picture of its URL, loaded by AsyncWorker once it is registered
 * with a LoaderManager.
 */
public class ImageViewAsyncLoader extends ImageView implements LoaderManager.LoaderCallbacks<Bitmap> {
	private String url = "";

	public ImageViewAsyncLoader(Context context) {
		super(context);
	}

	public void setImageUrl(String url) {
		this.url = url;
	}

	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
		return new AsyncWorker(getContext(), url);
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
		// A null result leaves the view showing whatever image it already had.
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
	}
}
