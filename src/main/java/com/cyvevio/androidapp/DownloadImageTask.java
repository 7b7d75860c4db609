/*
 * Loads one bitmap for an ImageView off the UI thread. It tries the memory cache, then DiscCache,
 * then the network, and saves network results to disc. onPostExecute sets the bitmap on the view;
 * in check-URL mode it does so only when the view's tag matches the requested URL. Any failure
 * gives null and leaves the view untouched.
 */
package com.cyvevio.androidapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.cyvevio.util.L;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;
    private Context context;
    private ImageCache imageCache;
    /**
     * Remembered from the request so that onPostExecute can compare it with the view's tag.
     */
    String mUrl;
    /**
     * False with the three-argument constructor, so the result is always shown there.
     */
    boolean mCheckUrl = false;

  public DownloadImageTask(ImageView imageView, Context context, ImageCache imageCache){
      this.imageView = imageView;
      this.context = context;
      this.imageCache = imageCache;
  }
  
  public DownloadImageTask(ImageView imageView, Context context, ImageCache imageCache, boolean checkUrl){
      this.imageView = imageView;
      this.context = context;
      this.imageCache = imageCache;
      this.mCheckUrl = checkUrl;
  }
  
  
  @Override
  protected Bitmap doInBackground(String... params) {
	  // Tasks sharing the same Context object run their lookup and download one at a time.
	  synchronized(context){
          Bitmap image;
          try {
        	  String url = params[0];
        	  mUrl = url;
        	  image = null;
              
        	  DiscCache discCache = new DiscCache(context);
              // メモリ内でキャッシュを検索
              if (this.imageCache != null){
            	  // The memory lookup runs only when an ImageCache was passed in, though the call
            	  // itself is static.
            	  image = ImageCache.getImage(url);
              }
              // バッファにない
              if (image == null) {
            	  // ディスク内でキャッシュを検索する
            	  image = discCache.getCachedBitmap(url);
                  if (image == null) {
                	  //キャッシュにない場合はサーバーから取得する。
    		    		URL imageUrl = new URL(url);
    		    		InputStream imageIs = imageUrl.openStream();
    		    		image = BitmapFactory.decodeStream(imageIs);
    		    		imageIs.close();
    		    		L.d("Loaded Image from Internet. url"+url);
	            		// Saved to disc only; nothing here adds the image to the memory cache.
	            		discCache.saveCache(url,image);
                  }
              }
	        }catch(Exception e){
	        	L.e("画像読み込みタスクで例外発生："+e.toString(),e);
	        	image = null;
			}
          return image;
      }
  }

  @Override
  protected void onPostExecute(Bitmap result) {
      if(result!=null){
    	  try {
    	    	  // Only this mode makes the view visible; the plain mode just sets the bitmap.
    	    	  if(mCheckUrl){
    	    		  // タグのURLが読み込んだURLと一致する場合のみ表示する
    	    		if(imageView.getTag() == mUrl){
    	    			imageView.setImageBitmap(result);
    	    			imageView.setVisibility(View.VISIBLE);
				    }
    	       }else{
    		    	imageView.setImageBitmap(result);
    	       }
    		  
    	      }catch(Exception e){
    		  		e.printStackTrace();
    		  	}
   	    }
  }

  public ImageCache getImageCache() {
      return this.imageCache;
  }
}
