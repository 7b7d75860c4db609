/*
 * Binds each row map of list_data to a one-line item view showing a thumbnail, title, condition,
 * description, item type, price, status, time left, a bookmark star and a gavel icon. getView
 * reuses recycled views through the ViewHolder kept in their tag, and takes thumbnails from the
 * memory cache, then the disc cache, and only then from a background DownloadImageTask. The
 * currency codes must be set before rows are drawn, and startLoading and finishLoading can bracket
 * a load. Tapping the star flips it at once and sends add or delete through a BookmarkTask.
 */
package com.cyvevio.androidapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPSharedPreferences;
import com.cyvevio.util.BookmarkTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageListAdapter extends SimpleAdapter {

	private LayoutInflater mInflater;
	/**
	 * The same list handed to the superclass, so getView reads the rows that the base adapter
	 * counts.
	 */
	private ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();
	private ImageCache imageCache;
	private DiscCache discCache;
	private Context context;
	/**
	 * Only 1 and 0 are used; 1 means a load is in progress.
	 */
	private int nowLoading = 0;
	
	private String currencyMain;
	private String currencySub;

	/**
	 * Keyed by image view id, which every row inflated from the layout shares, so it keeps only
	 * the latest URL sent for download.
	 */
	private Map<Integer, String> mMap = new HashMap<Integer, String>();
	private PersistentCookieStore mCookieStore;
	private TPSharedPreferences mTPPrefs;
		
    /**
     * Caches the child views of one row so a recycled view skips findViewById.
     */
    static class ViewHolder {
        ImageView ivStar;
        ImageView gavel;
        TextView tvTitle;
        TextView tvCond;
        TextView tvDesc;
        TextView tvItemType; 
        TextView tv_price;
        TextView tv_price_sub;
        TextView tv_price_discounted;
        TextView tv_status;
        TextView tv_timeleft;
        ImageView imageView;
    }

	/**
	 * Builds its own caches, cookie store and preferences from the given context, so nothing is
	 * shared with the caller.
	 */
	public ImageListAdapter(Context context,
			ArrayList<Map<String, Object>> list_data, int resource,
			String[] from, int[] to) {
		super(context, list_data, resource, from, to);
		this.context = context;
		this.list_data = list_data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageCache = new ImageCache();
		this.discCache = new DiscCache(context);
		mCookieStore = new PersistentCookieStore(context);
		mTPPrefs = new TPSharedPreferences(context);
	}
	
	/**
	 * While nowLoading is 1, getView hands back a given view untouched; a new row is still built.
	 */
	public void startLoading() {
		nowLoading = 1;
	}
	public void finishLoading() {
		nowLoading = 0;
	}
	
	public void setCurrencyMain(String currencyValue) {
		currencyMain = currencyValue;
	}
	public void setCurrencySub(String currencyValue) {
		currencySub = currencyValue;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (nowLoading == 1 && v != null) {
			//progress bar			
		} else {
	        ViewHolder holder;
			// Views are inflated and searched only once; a recycled view gets its holder back from
			// the tag set below.
			if (v == null) { 
			   v = mInflater.inflate(R.layout.listview_one_line, null);
			   
		        ImageView ivStar = (ImageView) v.findViewById(R.id.ImageViewBookmark);
		        ImageView gavel = (ImageView) v.findViewById(R.id.ImageViewGavelOn);
		        TextView tvTitle = (TextView) v.findViewById(R.id.textView_list_watch_title);
		        TextView tvCond = (TextView) v.findViewById(R.id.textView_list_watch_cond);
		        TextView tvDesc = (TextView) v.findViewById(R.id.textView_list_watch_desc);
		        TextView tvItemType = (TextView) v.findViewById(R.id.textView_list_watch_itemtype);
		        TextView tv_price = (TextView) v.findViewById(R.id.textView_list_price);
		        TextView tv_price_discounted = (TextView) v.findViewById(R.id.textView_list_price_discounted);
		        TextView tv_status = (TextView) v.findViewById(R.id.textView_list_status);
		        TextView tv_timeleft = (TextView) v.findViewById(R.id.textView_list_timeleft);
		        ImageView imageView = (ImageView) v.findViewById(R.id.ImageView1);
		        
                holder = new ViewHolder();
                holder.ivStar = ivStar;
                holder.gavel = gavel;
                holder.tvTitle = tvTitle;
                holder.tvCond = tvCond;
                holder.tvDesc = tvDesc;
                holder.tvItemType = tvItemType;
                holder.tv_price = tv_price;
                holder.tv_price_discounted = tv_price_discounted;
                holder.tv_status = tv_status;
                holder.tv_timeleft = tv_timeleft;
                holder.imageView = imageView;
                
                v.setTag(holder);      
			} else {
				holder = (ViewHolder) v.getTag();  
			}
						
			// Every key read below must be present in the row map, because each value is turned
			// into a string directly.
			final Map<String, Object> itemMap = list_data.get(position);

			// set image view
			String img_url = itemMap.get("img_url").toString();			
			// Looks in the memory cache first, then on disk, and downloads only when both miss. The
			// view is tagged and shown for this row first, so a download that an earlier row started
			// on this recycled view no longer matches its tag when it ends.
			holder.imageView.setTag(img_url);
			holder.imageView.setVisibility(View.VISIBLE);
			Bitmap image  = imageCache.getImage(img_url);	
			if (image == null) {
				image = discCache.getCachedBitmap(img_url);
				if (image == null) {
					// async download
					mMap.put(holder.imageView.getId(), img_url);
					
					try {
						// The image view, already tagged with the URL it is waiting for, is hidden
						// while the download runs.
						holder.imageView.setVisibility(View.INVISIBLE);
						DownloadImageTask task = new DownloadImageTask(holder.imageView, context, this.imageCache, true);
						task.execute(img_url);
						// The adapter keeps whatever cache the task returns for the lookups of
						// later rows.
						this.imageCache = task.getImageCache();
					} catch (Exception e) {
		
					}		                
				} else {
					holder.imageView.setImageBitmap(image);
				}
			} else {
				holder.imageView.setImageBitmap(image);
			}			
			
			// is item promoted
			String is_promotion = itemMap.get("is_promotion").toString();
			// Both branches set a colour because a recycled view still carries the background of
			// the row it showed before.
			if (is_promotion.equals("1")) {
				//Blue
				v.setBackgroundColor(context.getResources().getColor(R.color.promotion_blue_background));
			} else {
				v.setBackgroundColor(context.getResources().getColor(R.color.white));
			}
			
			// is item bookmarked
			final String is_bookmark = itemMap.get("is_bookmark").toString();
			// The icon is reset on every bind, and the listener is replaced on every bind so that
			// it captures this row's itemMap.
			if (is_bookmark.equals("1") ) {
				holder.ivStar.setImageResource(R.drawable.ic_bookmark_on);
				
			} else {
				holder.ivStar.setImageResource(R.drawable.ic_bookmark_off);
			}	
			
			holder.ivStar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView iv = (ImageView) v;
					BookmarkTask bookmarkTask = new BookmarkTask(context, mCookieStore, mTPPrefs);
					
					// The stored bookmark state is read at tap time instead of is_bookmark, so the
					// toggle follows the preferences even when the row map is older.
					Boolean issetBookmark = mTPPrefs.issetBookmark(itemMap.get("kanri_no").toString());					
					if (issetBookmark) {						
						iv.setImageResource(R.drawable.ic_bookmark_off);				
				    	bookmarkTask.execute("delete", itemMap.get("kanri_no").toString());
					} else {						
						iv.setImageResource(R.drawable.ic_bookmark_on);
				    	bookmarkTask.execute("add", itemMap.get("kanri_no").toString());
					}				       	
				}
			});
			
			// is item gavel on?
			if (itemMap.get("my_price").toString().isEmpty()) {
				holder.gavel.setVisibility(View.GONE);	
			} else {
				holder.gavel.setVisibility(View.VISIBLE);	
			}			

	               
			String data_title = itemMap.get("title").toString();
			holder.tvTitle.setText(data_title);
			String data_cond = itemMap.get("cond").toString();
			holder.tvCond.setText(data_cond.toUpperCase());
			String data_desc = itemMap.get("desc").toString();
			holder.tvDesc.setText(data_desc);
			
			String data_item_type_str = itemMap.get("item_type_str").toString();
			holder.tvItemType.setText(data_item_type_str);
			
			String data_item_type = itemMap.get("item_type").toString();
			// "0" and "1" each have their own colour, "2" and "3" share one, and "4", "5" and any
			// other value share another.
			if (data_item_type.equals("0")) {
				//return item
				holder.tvItemType.setBackgroundColor(context.getResources().getColor(R.color.bg_returnable_item));
			} else if (data_item_type.equals("1")) {
				holder.tvItemType.setBackgroundColor(context.getResources().getColor(R.color.bg_normal_item));
			} else if (data_item_type.equals("2")) {
				holder.tvItemType.setBackgroundColor(context.getResources().getColor(R.color.bg_user_item));
			} else if (data_item_type.equals("3")) {
				holder.tvItemType.setBackgroundColor(context.getResources().getColor(R.color.bg_user_item));
			} else if (data_item_type.equals("4")) {
				holder.tvItemType.setBackgroundColor(context.getResources().getColor(R.color.bg_rakuten_item));
			} else if (data_item_type.equals("5")) {
				holder.tvItemType.setBackgroundColor(context.getResources().getColor(R.color.bg_rakuten_item));
			} else {
				holder.tvItemType.setBackgroundColor(context.getResources().getColor(R.color.bg_rakuten_item));
			}

			String price_usd = itemMap.get("usd").toString();
			String price_eur = itemMap.get("eur").toString();
			String price_jpy = itemMap.get("jpy").toString();
			String price = "";
			// Picks the price field named by the main currency: with main "eur" and sub "eur" the
			// eur value is shown. If the two codes differ, exchangeCurrency replaces it. A main
			// code outside the three leaves the price empty unless that replacement applies.
			if (currencyMain.equals("usd")) {
				price = price_usd;
			} else if (currencyMain.equals("eur")) {
				price = price_eur;
			} else if (currencyMain.equals("jpy")) {
				price = price_jpy;
			}
			// When sub currency is different
			if (!currencyMain.equals(currencySub)) {
				price = itemMap.get("exchangeCurrency").toString();
			}
			
			// Only one of the two price views is visible; the discounted one shows the price after
			// a leading space.
			if (itemMap.get("discounted").toString().equals("1")) {
				holder.tv_price.setVisibility(View.GONE); // hide price view
				holder.tv_price_discounted.setText(" " + price);
				holder.tv_price_discounted.setVisibility(View.VISIBLE);
			} else {
				holder.tv_price_discounted.setVisibility(View.GONE); // hide discounted price view
				holder.tv_price.setText(price);
				holder.tv_price.setVisibility(View.VISIBLE);
			}
			
			holder.tv_status.setText(itemMap.get("status").toString());
			holder.tv_timeleft.setText(itemMap.get("lasttime").toString());
		}
		// When nowLoading is 1, a recycled view comes back here without being rebound.
		return (v);
	}
 
}
