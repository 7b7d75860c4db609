/*
 * Loads one Bitmap for a loader. It first checks DiscCache, and otherwise downloads the image from
 * the URL, decodes it and saves it to disc. Any exception is logged, and the result is then null.
 */
package com.cyvevio.androidapp;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvevio.util.L;

import java.io.InputStream;
import java.net.URL;

class AsyncWorker extends AsyncTaskLoader<Bitmap> {
	private String url = "";
	
    public AsyncWorker(Context context,String url) {
        super(context);
        this.url = url;
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh load on every start, because no earlier result is kept to deliver
        // instead.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // A reset also cancels any load still running.
        onStopLoading();
    }

    @Override
    public Bitmap loadInBackground() {
    	try {
        	Bitmap image = null;
        	DiscCache discCache = new DiscCache(this.getContext());
        	image = discCache.getCachedBitmap(url);
        	
        	if (image == null) {
	    		URL imageUrl = new URL(url);
	    		InputStream imageIs = imageUrl.openStream();
	    		image = BitmapFactory.decodeStream(imageIs);
	    		imageIs.close();
	    		L.d("Loaded Image from Internet.");
	    		
	    		// Saved under the same URL key, so the next load of this URL is served from disc.
	    		discCache.saveCache(url,image);
        	}else{
        		L.d("DiscCache find");
        	}
        	
	        return image;
        }catch(Exception e){
        	L.e(e.toString(),e);
        	L.e("Image Load failed. url=" + url);
		}
    	
        return null;
    }
}
