/*
 * Full-screen viewer for the single image URL in the img_url extra. onCreate labels the action bar
 * and the back button with the localized "back" word, records the screen size and starts
 * DownloadImageTask2. The task loads the bitmap from the disk cache or the network, saving network
 * results to the cache. On the UI thread it adds a pinch ImageView sized from the screen and the
 * image shape to mybiggallery. The back button and the action bar home item both close the screen.
 */
package com.cyvevio.androidapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPSharedPreferences;
import com.cyvevio.util.ImageViewPinch;
import com.cyvevio.util.L;

import java.io.InputStream;
import java.net.URL;

public class WatchShowImages extends Activity implements View.OnClickListener {
    PersistentCookieStore mCookieStore;

    ActionBar mActionBar;
    String mCurrentLanguage;
    String mCurrencyMain;
    String mCurrencySub;
    private TPSharedPreferences mTPPrefs = null;
    /**
     * Screen size in pixels, set in onCreate and read by the task's onPostExecute.
     */
    public double mLayoutHeight = 0;
    public double mLayoutWidth = 0;

    LinearLayout myBigGallery;
    String kanri_no;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_show_images);
        mCookieStore = new PersistentCookieStore(getApplicationContext());

        myBigGallery = (LinearLayout) findViewById(R.id.mybiggallery);
        findViewById(R.id.button_watchshowimages_back).setOnClickListener(this);

        // 言語設定をプリファレンスから取得して設定する
        initTPPrefs();
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true); // 自actionbarを有効にする
        mActionBar.setIcon(R.drawable.ic_action);
        mActionBar.setTitle(mTPPrefs.getDictionaryWord("back"));
        Button btnBack = (Button)findViewById(R.id.button_watchshowimages_back);
        btnBack.setText(mTPPrefs.getDictionaryWord("back"));

        Display display = getWindowManager().getDefaultDisplay();
        mLayoutHeight = display.getHeight();
        mLayoutWidth = display.getWidth();

        // 画像取得
        String img_url = getIntent().getStringExtra("img_url");
        // Not attached yet: the view is added to the layout only if the download returns a bitmap.
        ImageViewPinch imageView_main = new ImageViewPinch(getApplicationContext());
        DownloadImageTask2 task = new DownloadImageTask2(imageView_main, getApplicationContext());
        task.execute(img_url);
    }
    private void initTPPrefs() {
        // Created lazily once. Each call still refreshes the language and currency fields.
        if (mTPPrefs == null) {
            mTPPrefs = new TPSharedPreferences(getBaseContext());
        }
        mCurrentLanguage = mTPPrefs.getTPUserLang();
        mCurrencyMain = mTPPrefs.getCurrencyMain();
        mCurrencySub = mTPPrefs.getCurrencySub();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) { // 戻るで閉じるように
        // Only the back button is registered with this listener, so every click here acts as a
        // back press.
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /* DownloadImageTasker */
    // for Big Image
    public class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap>{
        private ImageView imageView;
        private Context context;
        public DownloadImageTask2(ImageView imageView, Context context) {
            this.imageView = imageView;
            this.context = context;
        }

        // 画像をダウンロードするタスク(別スレッド処理)
        @Override
        protected Bitmap doInBackground(String... params) {
            // Tasks given the same context object run this block one at a time.
            synchronized (context) {
                Bitmap cachedBitmap;
                try {
                    String url = params[0];
                    DiscCache discCache = new DiscCache(context);
                    cachedBitmap = discCache.getCachedBitmap(url);

                    // On a cache miss the image is fetched, decoded, and saved under the same URL
                    // key.
                    if (cachedBitmap == null) {
                        // ネットワークから画像を取得する
                        URL imageUrl = new URL(url);
                        InputStream imageIs = imageUrl.openStream();
                        cachedBitmap = BitmapFactory.decodeStream(imageIs);
                        imageIs.close();
                        // 取得した画像をキャッシュに保存する
                        discCache.saveCache(url, cachedBitmap);
                    }
                } catch (Exception e) {
                    L.e("画像読み込みタスクで例外発生：" + e.toString(), e);
                    // Any failure yields null, and onPostExecute then adds nothing.
                    cachedBitmap = null;
                }
                return cachedBitmap;
            }
        }

        // 画像をUIスレッドに設定する
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                L.d("onPostExecute mLayoutHeight=" + mLayoutHeight + ", mLayoutWidth" + mLayoutWidth);
                // Starts from a square of the shorter screen side. On a 1080x1920 screen, a tall
                // image gets 1080 wide by 1920 high, and a wide or square one gets 1080x1080. On a
                // 1920x1080 screen, a tall image gets 1920 wide by 1080 high, and a wide one gets
                // 1920x1920.
                double layoutHeight = (mLayoutHeight > mLayoutWidth) ? mLayoutWidth : mLayoutHeight;
                double layoutWidth = layoutHeight;

                double widthbuf = result.getWidth();
                double heightbuf = result.getHeight();
                if (heightbuf > widthbuf) {
                    layoutHeight = (mLayoutHeight > layoutHeight) ? mLayoutHeight : layoutHeight;
                    layoutWidth = (mLayoutWidth > layoutWidth) ? mLayoutWidth : layoutWidth;
                } else {
                    layoutHeight = (mLayoutWidth > layoutWidth) ? mLayoutWidth : layoutWidth;
                    layoutWidth = layoutHeight;
                }

                // MATRIX draws the bitmap through the view's image matrix instead of fitting it to
                // the view bounds.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageBitmap(result);

                L.d("layoutHeight, layoutWidth=" + layoutHeight + ", " + layoutWidth);
                // The casts truncate the doubles, and these values came from ints, so the sizes
                // stay exact.
                myBigGallery.addView(imageView, new LinearLayout.LayoutParams((int) layoutWidth, (int) layoutHeight));
            }
        }
    }
}
