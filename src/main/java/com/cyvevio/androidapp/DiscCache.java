/*
 * Stores and reads bitmaps as files in the app's cache directory, one file per URL, named by the
 * absolute hash code of the URL. saveCache compresses the bitmap at quality 100 as PNG or JPEG,
 * and getCachedBitmap decodes the file back or returns null. clearCache empties the directory
 * tree. AsyncWorker and DownloadImageTask call getCachedBitmap first and saveCache after a network
 * load.
 */
package com.cyvevio.androidapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvevio.util.L;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DiscCache {
    private File cacheDir;
    /**
     * Buffer size in bytes for the file writes.
     */
    private static final int IO_BUFFER_SIZE = 1024;
    /**
     * Overwritten on every saveCache call, so it holds only the format of the last save.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 100;
    
    public DiscCache(Context context){
        cacheDir = context.getApplicationContext().getCacheDir();
    }

    /**
     * キャッシュするための、ファイル名を生成する（ハッシュ値、拡張子なし）
     * @param value キャッシュするための、ユニークキー
     * @return ファイル名
     */
    private String getKeyHashString(String value) {
        // Example: "abc" hashes to 96354, giving the file name "96354", with no extension.
        return String.valueOf(Math.abs(value.hashCode()));
    }
  
    /**
     * キャッシュに画像データを保存する
     * @param url キャッシュするための、ユニークキー
     * @param bitmap 保存する画像データ
     */
    public void saveCache(String url, Bitmap bitmap) {
    	// Matches ".png" anywhere in the URL, so "x.png?size=2" is saved as PNG; a URL without it
    	// is saved as JPEG.
    	if (url.contains(".png"))
    		mCompressFormat = Bitmap.CompressFormat.PNG;
    	else
    		mCompressFormat = Bitmap.CompressFormat.JPEG;
    	
        String fileName = createFilePath(cacheDir, getKeyHashString(url));
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName), IO_BUFFER_SIZE);
            try {
                // The finally closes the stream even if compress throws. An IOException from
                // opening or closing is only logged.
                bitmap.compress(mCompressFormat, mCompressQuality, out);
            } finally {
                out.close();
            }
            L.d("disc cash saved. fileName = " + fileName);
        } catch (IOException e) {
        	L.d("disc cash failed to save. fileName = " + fileName);
        }
    }

    /**
     * キャッシュされた画像データを取得する
     * @param url キャッシュするための、ユニークキー
     * @return 画像データ
     */
    public Bitmap getCachedBitmap(String url) {
         String fileName = createFilePath(cacheDir, getKeyHashString(url));
        
        File file = new File(fileName);
        Bitmap bitmap = null;
        // Gives null when there is no file; decodeFile also returns null for data it cannot
        // decode.
        if (file.exists()) {
        	bitmap = BitmapFactory.decodeFile(fileName);
        }
        return bitmap;
    }
    
    /**
     * キャッシュの削除を行う
     */
    public void clearCache() {
        File[] files = cacheDir.listFiles();
        
        clearFiles(files);
    }
    
    private void clearFiles(File[] files){
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Only files are deleted; directories are recursed into but kept.
            if (f.isFile()){
            	f.delete();
            }
            else if (f.isDirectory()) {
            	clearFiles(f.listFiles());
            }
        }
    }
    
    
    /**
     * ファイルパスを作成する
     */
    public static String createFilePath(File cacheDir, String key) {
        return cacheDir.getAbsolutePath() + File.separator + key;
    }
}
