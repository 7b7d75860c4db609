/*
 * Loader that turns an image URL into a Drawable. It looks first in the disc cache, and otherwise
 * downloads and decodes the image and stores it in that cache. The Resources given to the
 * constructor are used to build the BitmapDrawable. A missing, undecodable or failing image yields
 * null.
 */
package com.cyvevio.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cyvevio.androidapp.DiscCache;

import java.io.InputStream;
import java.net.URL;

class AsyncWorkerEdit extends AsyncTaskLoader<Drawable> {

    private String url;
	
    private Resources resources;

    public AsyncWorkerEdit(Context context, String url, Resources resources) {
        super(context);
        this.url = url;
        this.resources = resources;
    }

    @Override
    protected void onStartLoading() {
        // Each start reloads through the cache rather than reusing the last Drawable.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
    }

    @Override
    public Drawable loadInBackground() {
    	Bitmap image = null;
    	DiscCache cache = new DiscCache(getContext());
        try {
            // URLからドローアブルに変換
        	image = cache.getCachedBitmap(url);
			if (image == null) {
				// もう一回
				image = cache.getCachedBitmap(url);
				if (image == null) {
					
					URL in = new URL(url);
					InputStream is = in.openStream();
					// decodeStream returns null for data that isn't an image; that null falls
					// through to the final return null.
					image = BitmapFactory.decodeStream(is);
					is.close();

					cache.saveCache(url, image);
					cache.saveCache(url, image);
				} else {
					L.d("DiscCache find");
				}
			}

            if (image != null) {
                return new BitmapDrawable(resources, image);
            }
        } catch (Exception e) {
            L.e(e.toString(), e);
            // The URL is logged on its own line so the failing address shows in the log.
            L.e("url=" + url);
        }

        return null;
    }
    
}
