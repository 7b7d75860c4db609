/*
 * A PagerAdapter whose pages are ImageViews built eagerly, one per add call. add starts each
 * square image download at once, through a shared ImageCache, and makes the view open
 * WatchShowImages with the larger image URL when clicked. mList keeps page order and mCaches maps
 * each square URL to its view. instantiateItem and destroyItem attach and detach those stored
 * views rather than creating new ones.
 */
package com.cyvevio.androidapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 製品詳細でのギャラリー用のページアダプタ
 *
 */
class WatchShowGalleryPageAdapter extends PagerAdapter {
    private ImageCache imageCache = new ImageCache();
    private Context mContext;
    private ArrayList<String> mList;
    /**
     * Keyed by square URL. Adding the same URL twice puts two entries in mList, and both resolve
     * to the latest view.
     */
    private Map<String, ImageView> mCaches;

    public WatchShowGalleryPageAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<String>();
        mCaches = new HashMap<String, ImageView>();
    }

    /**
     * Empties the views but not mList, so getCount stays the same.
     */
    public void clearCaches() {
        mCaches.clear();
    }

    public void add(final String imageUrlSquare, final String imageUrlBase) {
        updateImageCache(imageUrlSquare, imageUrlBase); // ImageViewの生成
    }
    private void updateImageCache(final String imageUrlSquare, final String imageUrlBase) { // image_cacheの更新
        // Built with the application context, which is why the click intent needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        ImageView imageView_sub = new ImageView(CyvevioApplication.getCyvevioApplication());
        DownloadImageTask taskSub = new DownloadImageTask(imageView_sub, CyvevioApplication.getCyvevioApplication(), imageCache);
        // The view is stored before the download starts, so the page exists even while its image
        // is loading.
        mCaches.put(imageUrlSquare, imageView_sub);
        taskSub.execute(imageUrlSquare); // スクエア画像用のImageViewにリクエスト
        imageView_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 全画面画面へ
                Intent i = new Intent(CyvevioApplication.getCyvevioApplication(), WatchShowImages.class);
                i.putExtra("img_url", imageUrlBase);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CyvevioApplication.getCyvevioApplication().startActivity(i);
            }
        });
        // Adding a URL does not notify the pager. The gallery's endUpdate attaches the adapter
        // after all adds.
        mList.add(imageUrlSquare);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String imageUrl = mList.get(position);
        container.addView(mCaches.get(imageUrl));
        return mCaches.get(imageUrl);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
    @Override
    public int getCount() {
        return mList.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's view itself, so identity comparison is enough.
        return view == object;
    }
}
