/*
 * Wraps the product-detail image ViewPager and its row of circle indicators. init must run first:
 * it stores the display metrics, wires a page listener that fills the circle at the selected index
 * and passes scroll state to an optional listener, and then sizes the pager. A rebuild runs
 * beginUpdate, then adds images through getGalleryAdapter and circles through addGalleryOptCircle,
 * then runs endUpdate. beginUpdate saves the page index and swaps in a fresh adapter, and
 * endUpdate attaches that adapter and returns to the saved index.
 */
package com.cyvevio.androidapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 製品詳細でのギャラリー用のオブジェクト
 *
 */
public class WatchShowGallery {
    private ViewPager mPager;
    private WatchShowGalleryPageAdapter mGalleryAdapter;
    private LinearLayout mGalleryOptCircle;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Saved page index, restored by endUpdate and resetCurrentPosition.
     */
    private int mPosition = 0;
    /**
     * Last height applied. Starting at 0 means the first updateGallerySize call always sets the
     * layout params.
     */
    int mGalleryHeight = 0;
    private OnPageScrollStateChanged mOnPageScrollStateChanged;

    RelativeLayout mMyLayout;
    WatchShowGallery(RelativeLayout base) {
        mMyLayout = base;
    }
    public void init(Activity activity, DisplayMetrics displayMetrics) {
        // Must come before updateGallerySize, which reads mDisplayMetrics.
        setmDisplayMetrics(displayMetrics);

        mGalleryAdapter = new WatchShowGalleryPageAdapter(activity);

        mGalleryOptCircle = (LinearLayout)activity.findViewById(R.id.mygallery_option_circle);
        mPager = (ViewPager)activity.findViewById(R.id.mygallery);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // 画面切り替え
                for (int i = 0; i < mGalleryOptCircle.getChildCount(); i++) {
                    ImageView v = (ImageView)mGalleryOptCircle.getChildAt(i);
                    if (position == i) {
                        v.setImageResource(R.drawable.fill_circle);
                    } else {
                        v.setImageResource(R.drawable.holo_circle);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mOnPageScrollStateChanged != null) { // スクロールにあわせた制御
                    mOnPageScrollStateChanged.onPageScrollStateChanged(state);
                }
            }
        });

        updateGallerySize(activity);
    }

    /**
     * 保存した表示位置を復旧する
     *
     */
    public void resetCurrentPosition(int delayMillis) {
        mPager.setKeepScreenOn(true);
        // The saved index is applied now and again after delayMillis. new Handler() binds to the
        // calling thread's Looper, so the second call runs on that thread.
        mPager.setCurrentItem(mPosition, true);
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(mPosition, true);
            }
        }, delayMillis);
    }

    public void saveCurrentPosition() {
        mPosition = mPager.getCurrentItem();
    }

    public void beginUpdate(Context context) {
        saveCurrentPosition();

        // Detaches the old adapter before the circles are cleared and a new adapter is built.
        mPager.setAdapter(null);
        mGalleryOptCircle.removeAllViews();
        mGalleryAdapter = new WatchShowGalleryPageAdapter(context);

        // The first circle always starts filled, whatever index is saved. onPageSelected corrects
        // the indicators when a page is selected.
        addGalleryOptCircle(context, true);
    }

    public void endUpdate(Context context) {
        mPager.setAdapter(mGalleryAdapter);
        mPager.setCurrentItem(mPosition, true);
    }

    public void updateGallerySize(Context context) {
        // Height becomes the smaller screen side. For example, 1080x1920 and 1920x1080 both give
        // 1080.
        int height = mDisplayMetrics.heightPixels;
        int width = mDisplayMetrics.widthPixels;
        if (height > width) {
            height = width;
        } else {
            width = height;
        }
        if (mGalleryHeight != height) { // サイズが変わった場合のみ設定
            mGalleryHeight = height;
            // New RelativeLayout params carry no layout rules, so the pager loses any rules set in
            // XML and keeps only full width and the computed height.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    height); // 配置の変更
            mPager.setLayoutParams(lp);
        }
    }

    public WatchShowGalleryPageAdapter getGalleryAdapter() {
        return mGalleryAdapter;
    }

    public void addGalleryOptCircle(Context context, boolean isFill) {
        ImageView v = new ImageView(context);
        if (isFill) {
            v.setImageResource(R.drawable.fill_circle);
        } else {
            v.setImageResource(R.drawable.holo_circle);
        }
        // Padding is in pixels.
        v.setPadding(3, 3, 3, 3);
        mGalleryOptCircle.addView(v);
    }

    public void setOnPageScrollStateChanged(OnPageScrollStateChanged listener) { // スクロールにあわせた制御のリスナーセット
        mOnPageScrollStateChanged = listener;
    }

    public void setmDisplayMetrics(DisplayMetrics displayMetrics) {
        this.mDisplayMetrics = displayMetrics;
    }
}
