/*
 * A TextView that serves as its own LoaderManager callback. The loader it creates fetches the word
 * for the key given to setKey, and the finished string becomes the view's text. The preferences
 * and cookie store passed to the constructor go into each AsyncWorker it builds.
 */
package com.cyvevio.util;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPSharedPreferences;

/**
 * 文言の読み込み用に非同期処理を行うTextView
 */

public class AsyncLoaderTextView extends TextView implements LoaderManager.LoaderCallbacks<String> {

    protected Context context;
    private String key;
    protected TPSharedPreferences mTPPrefs;
    protected PersistentCookieStore mPersistentCookieStore;

    public AsyncLoaderTextView(Context context, TPSharedPreferences tPPrefs,
                               PersistentCookieStore persistentCookieStore) {
        super(context);
        this.context = context;
        this.mTPPrefs = tPPrefs;
        this.mPersistentCookieStore = persistentCookieStore;
        this.setTextColor(Color.BLACK);
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public Loader<String> onCreateLoader(int arg0, Bundle arg1) {
        L.d("onCreateLoader");
        // The key is read here, when the LoaderManager asks for a loader, so setKey has to be
        // called before the loader is initialised with this view.
        return new AsyncWorker(getContext(), key, mTPPrefs, mPersistentCookieStore);
    }

    @Override
    public void onLoadFinished(Loader<String> arg0, String str) {
        L.d("set str = " + str);
        // A failed load delivers an empty string, which clears the text.
        this.setText(str);
    }

    @Override
    public void onLoaderReset(Loader<String> arg0) {

    }

}
