/*
 * Shows one stored item picture at full size. The intent's "imageNum" picks the picture, and the
 * presence of "kanri_no" selects which ItemSharedPreferences store to read. A worker thread
 * resolves the picture's Uri and decodes it. For http addresses it then checks the memory cache,
 * then the disk cache, and finally downloads the image and fills both caches. The bitmap is set on
 * the ImageView on the UI thread.
 */
package com.cyvevio.androidapp.sell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.cyvevio.androidapp.DiscCache;
import com.cyvevio.androidapp.ImageCache;
import com.cyvevio.androidapp.R;
import com.cyvevio.http.ItemSharedPreferences;
import com.cyvevio.util.ImageUtil;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;

import java.io.InputStream;
import java.net.URL;

public class ShowOnePicture extends TPBaseActivity {
	private String mKanriNo = null;
	private ItemSharedPreferences itemPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout._sell_activity_show_one_picture);
		mActionBar.setTitle(mTPPrefs.getDictionarySellWord("ttl_sell_by_myself"));

		Intent intent = getIntent();
		// Defaults to -1 when the extra is missing, and is passed unchecked to getBitmapUri.
		final int imageNum = intent.getIntExtra("imageNum", -1);
		mKanriNo = intent.getStringExtra("kanri_no");

		// Only whether kanri_no is null matters here; its value is not read further.
		if (mKanriNo == null) {
			itemPrefs = new ItemSharedPreferences(getBaseContext(), false);
		} else {
			itemPrefs = new ItemSharedPreferences(getBaseContext(), true);
		}

		// Decoding and downloading run off the UI thread.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				Uri uriBuf = itemPrefs.getBitmapUri(imageNum);
				// No picture is stored for this index.
				if (uriBuf == null) return;
				// For http addresses this result is replaced by the cache lookup or download
				// below.
				Bitmap retBitmap = ImageUtil.createFullBitmapFromUri(getApplicationContext(), uriBuf);

				if (uriBuf.toString().startsWith("http")) {
					ImageCache mImageCache = new ImageCache();
					try {
						DiscCache mDiscCache = new DiscCache(getApplicationContext());
						// On an exception the bitmap keeps its last value, which is null after
						// cache misses.
						retBitmap = mImageCache.getImage(uriBuf.toString());
						if (retBitmap == null) {
							retBitmap = mDiscCache.getCachedBitmap(uriBuf.toString());
							if(retBitmap == null){
								InputStream imageIs = new URL(uriBuf.toString()).openStream();
								retBitmap = BitmapFactory.decodeStream(imageIs);
								imageIs.close();
								mImageCache.setImage(uriBuf.toString(), retBitmap);
								mDiscCache.saveCache(uriBuf.toString(), retBitmap);
							}else{
								L.d("DiscCache find");
							}
						}else{
							L.d("MemCache find");
						}
					} catch (Exception e) {
						L.e("画像読み込みタスクで例外発生：" + e.toString(), e);
					}
				}

				final Bitmap bitmap = retBitmap;

				// Views may only be touched on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						ImageView imageView = (ImageView) findViewById(R.id.imageView_showOnePicture);
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
		thread.start();
	}
}
