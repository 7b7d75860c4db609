/*
 * ImageView that loads its picture through a loader. AsyncWorkerEdit fetches the image at the URL
 * given to setImageUrl, and the result is shown beneath the Drawable given to setDrawable, stacked
 * in a LayerDrawable. The URL, the Resources and the overlay must be set before the LoaderManager
 * calls onCreateLoader.
 */
package com.cyvevio.util;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画像の読み込み用に非同期処理を行うカスタムイメージビュー
 */

public class ImageViewAsyncLoaderEdit extends ImageView implements LoaderManager.LoaderCallbacks<Drawable> {

    private String url;
    private Drawable mDrawable;
    private Resources mResources;

    protected Context context;

    public ImageViewAsyncLoaderEdit(Context context) {
        super(context);
        // Only this constructor sets the context field; the loader is built from getContext()
        // instead.
        this.context = context;
    }

    public ImageViewAsyncLoaderEdit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewAsyncLoaderEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawable(Drawable item) {
        mDrawable = item;
    }

    public void setResources(Resources res) {
        mResources = res;
    }

    public void setImageUrl(String url) {
        this.url = url;
    }

    @Override
    public Loader<Drawable> onCreateLoader(int arg0, Bundle arg1) {
        return new AsyncWorkerEdit(getContext(), url, mResources);
    }

    @Override
    public void onLoadFinished(Loader<Drawable> arg0, Drawable dr) {
        // Without a loaded image, only the overlay is shown.
        if (dr == null) {
            Drawable[] layers = new Drawable[1];
            layers[0] = mDrawable;

            LayerDrawable ld = new LayerDrawable(layers);
            this.setImageDrawable(ld);

        } else {
            // LayerDrawable draws from index 0 upward, so the loaded image sits at the bottom and
            // mDrawable is painted over it.
            Drawable[] layers = new Drawable[2];
            layers[0] = dr;
            layers[1] = mDrawable;
            LayerDrawable ld = new LayerDrawable(layers);
            this.setImageDrawable(ld);
        }

    }

    @Override
    public void onLoaderReset(Loader<Drawable> arg0) {
    }

}
