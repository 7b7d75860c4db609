/*
 * Holds loaded bitmaps in one static map keyed by URL, and both methods lock the class, so calls
 * from different threads never overlap.
 */
package com.cyvevio.androidapp;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by URL for the life of the process, shared by every instance.
 */
public class ImageCache {
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String url) {
		return cache.get(url);
	}

	public static synchronized void setImage(String url, Bitmap bitmap) {
		// Null is never stored, so a null from getImage always means no bitmap has been stored for
		// that URL.
		if (bitmap != null) {
			cache.put(url, bitmap);
		}
	}
}
