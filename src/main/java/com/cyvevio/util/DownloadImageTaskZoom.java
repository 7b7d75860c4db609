/*
 * Task that loads one image by URL and adds the given ImageView, now showing that image, to a
 * gallery layout. doInBackground looks in the memory cache, then the disc cache, then the network.
 * A downloaded bitmap is stored in both caches, but a disc hit is not copied into memory.
 * onPostExecute runs on the UI thread and touches the views only when a bitmap came back.
 */
package com.cyvevio.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvevio.androidapp.DiscCache;
import com.cyvevio.androidapp.ImageCache;

import java.io.InputStream;
import java.net.URL;

/**
 * 画像の読み込み
 */
public class DownloadImageTaskZoom extends AsyncTask<String, Void, Bitmap> {

    private LinearLayout baseGallery;

    private ImageView imageView;

    private Context context;

    private ImageCache imageCache;

    /**
     * 画像のセット
     *
     * @param baseGallery
     * @param imageView
     * @param context
     * @param imageCache
     */
    @SuppressWarnings("deprecation")
    public DownloadImageTaskZoom(LinearLayout baseGallery,
                                 ImageView imageView, Context context, ImageCache imageCache) {
        this.baseGallery = baseGallery;
        this.imageView = imageView;
        this.context = context;
        this.imageCache = imageCache;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap image = null;
        // Locking on the context makes tasks that share the same Context object run their lookups
        // and downloads one at a time.
        synchronized (context) {
            try {
                // URLからドローアブルに変換
                String url = params[0];

                DiscCache cache = new DiscCache(context);
                image = imageCache.getImage(url);
                if (image == null) {
                    // memory cache にない
                    image = cache.getCachedBitmap(url);
                    if (image == null) {
                        // memory disc cache ともにない

                        URL in = new URL(url);
                        InputStream is = in.openStream();
                        image = BitmapFactory.decodeStream(is);
                        is.close();

                        L.d("Loaded Image from Internet. url" + url);
                        imageCache.setImage(url, image);
                        cache.saveCache(url, image);
                    } else {
                        L.d("DiscCache find");
                    }
                } else {
                    L.d("MemCache find");
                }
            } catch (Exception e) {
                L.e("画像読み込みタスクで例外発生：" + e.toString(), e);
                // Any failure, such as a malformed URL or a network error, leaves the result null,
                // so nothing is added to the gallery.
                image = null;
            }
            return image;
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(Bitmap result) {
        L.d("onPostExecute start");
        if (result != null) {
            L.d("onPostExecute 2");

            imageView.setImageBitmap(result);

            // The view is added with a fixed width and height of 2000 pixels each, rather than
            // wrap or match values.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2000, 2000);

            // addView throws if imageView already has a parent, so an ImageView that is already in
            // a layout can't be passed to this task.
            baseGallery.addView(imageView, params);

            L.d("onPostExecute 3");
        }

        L.d("onPostExecute end");
    }

    public ImageCache getImageCache() {
        return imageCache;
    }
}
