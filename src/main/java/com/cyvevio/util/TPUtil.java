/*
 * Static helpers used across the app: resolving image URLs, reading streams into text, mapping
 * currency codes to symbols, length checks for form fields, a one-button alert, brand lists for
 * spinners and choosing the screen after sign-in. All brand data comes from the brands XML
 * resource through getBrandsList, which each brand helper calls and which re-parses the resource
 * every time. The spinner builders combine that list with fixed recommended-brand arrays and the
 * user's language. getNextActionIntent reads the stored after-sign-in action and parameters from
 * TPSharedPreferences.
 */
package com.cyvevio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.cyvevio.androidapp.ListWatchesActivity;
import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.WatchComment;
import com.cyvevio.androidapp.WatchSetPriceConf;
import com.cyvevio.androidapp.sell.MethodChoiceActivity;
import com.cyvevio.http.TPSharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility Class
 */
public class TPUtil {
	private static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Used as both the buffer size and the chunk size in readStream, so each loadText call
	 * allocates buffers of this size whatever the input length.
	 */
	private static final int DEFAULT_READ_LENGTH = 819200; /* 800KB */
	
	public static final String getImageUrl(String imgurl) {
		String return_url = "";
		// Inputs must be at least four characters long, because substring(0,4) throws on shorter
		// ones. Paths not starting with "http" get the site host prepended, so "/img/a.jpg"
		// becomes host plus "/img/a.jpg".
		if(imgurl.substring(0,4).equals("http"))
		{
			return_url = imgurl;
		}
		else
		{
			return_url = "https://watchshop.example" + imgurl;
		}
		return return_url;
	}
	
	
	/**
	 * readLength must be positive, since the BufferedInputStream constructor rejects zero or
	 * negative sizes. The method reads chunks until read returns 0 or -1, appending each chunk to
	 * a growing byte stream. Closing the buffered stream also closes inputStream, and any error
	 * from closing is swallowed.
	 */
	public static final byte[] readStream(InputStream inputStream, int readLength) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(readLength);
		byte[] bytes = new byte[readLength];
		BufferedInputStream bis = new BufferedInputStream(inputStream, readLength);
		try {
			for (;;) {
				int len = bis.read(bytes, 0, readLength);
				if (len <= 0) {
					break;
				} else {
					byteStream.write(bytes, 0, len);
				}
			}
			// toByteArray returns a copy, so resetting byteStream in the finally block leaves the
			// returned array intact.
			return byteStream.toByteArray();
		} finally {
			try {
				byteStream.reset();
				bis.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Decodes the whole stream at once with the given charset, and an unknown charset name throws
	 * UnsupportedEncodingException.
	 */
	public static final String loadText(InputStream inputStream, String charsetName) throws IOException, UnsupportedEncodingException {
		return new String(readStream(inputStream, DEFAULT_READ_LENGTH), charsetName);
	}
	
	/**
	 * Opens the file by path and always decodes it as UTF-8, and readStream closes the stream.
	 */
	public static final String loadTextLocal(String fileName) throws IOException, FileNotFoundException {
		return loadText(new FileInputStream(fileName), DEFAULT_ENCODING);
	}
	
	/**
	 * Expects a lower-case code, so "USD" or any unknown code yields an empty string, and null
	 * throws. Note that jpy and cny map to the same symbol.
	 */
	public static String getCurrencyMark(String currency)
	{
		String mark = "";
		
		if(currency.equals("usd")) {
			mark = "$";
		}
		else if(currency.equals("eur")) {
			mark = "€";
		}
		else if(currency.equals("jpy")) {
			mark = "¥";
		}
		else if(currency.equals("gbp")) {
			mark = "£";
		}
		else if(currency.equals("aud")) {
			mark = "A$";
		}
		else if(currency.equals("cad")) {
			mark = "C$";
		}
		else if(currency.equals("chf")) {
			mark = "SFr"; 
		}
		else if(currency.equals("hkd")) {
			mark = "HK$";
		}
		else if(currency.equals("cny")) {
			mark = "¥";
		}
		else if(currency.equals("krw")) {
			mark = "￦";
		}
		else if(currency.equals("myr")) {
			mark = "RM";
		}
		else if(currency.equals("nzd")) {
			mark = "NZ$";
		}
		else if(currency.equals("sgd")) {
			mark = "S$";
		}
		else if(currency.equals("twd")) {
			mark = "NT$";
		}
		else if(currency.equals("thb")) {
			mark = "฿";
		}
		else if(currency.equals("rub")) {
			mark = "₽";
		}
		else if(currency.equals("php")) {
			mark = "₱";
		}
		else if(currency.equals("sar")) {
			mark = "﷼";
		}
		return mark;
	}

	/**
	 * The same mapping as getCurrencyMark case for case, so a change to one table needs the same
	 * change here.
	 */
	public static String getCurrencyMarkShort(String currency)
	{
		String mark = "";
		if (currency.equals("usd")) {
			mark = "$";
		} else if (currency.equals("eur")) {
			mark = "€";
		} else if (currency.equals("jpy")) {
			mark = "¥";
		} else if (currency.equals("gbp")) {
			mark = "£";
		} else if (currency.equals("aud")) {
			mark = "A$";
		} else if (currency.equals("cad")) {
			mark = "C$";
		} else if (currency.equals("chf")) {
			mark = "SFr";
		} else if (currency.equals("hkd")) {
			mark = "HK$";
		} else if (currency.equals("cny")) {
			mark = "¥";
		} else if (currency.equals("krw")) {
			mark = "￦";
		} else if (currency.equals("myr")) {
			mark = "RM";
		} else if (currency.equals("nzd")) {
			mark = "NZ$";
		} else if (currency.equals("sgd")) {
			mark = "S$";
		} else if (currency.equals("twd")) {
			mark = "NT$";
		} else if (currency.equals("thb")) {
			mark = "฿";
		} else if (currency.equals("rub")) {
			mark = "₽";
		} else if (currency.equals("php")) {
			mark = "₱";
		} else if (currency.equals("sar")) {
			mark = "﷼";
		}
		return mark;
	}
	public static boolean isEmailValid(String email){
        boolean ret = false;
        
        //Firstly, it MUST contains "@" and ".".
        if(email.contains("@") && email.contains("."))
        {
        	if(email.length()>=7)
        	{
                ret = true;
        	}
        }
        return ret;
    }
    
    /**
     * The limit is inclusive, so "abc" with 3 is true. An empty string is always false, even with
     * check_num 0.
     */
    public static boolean isLongerThan(String check_str, int check_num)
    {
        boolean ret = false;
        
        if(!check_str.isEmpty()){
        	if(check_str.length() >= check_num)
        	{
        		ret = true;
        	}
        }
        
        return ret;
    }

	/**
	 * Equivalent to isLongerThan(password, 5): five characters pass and four fail.
	 */
	public static boolean isPasswordValid(String password){
        boolean ret = false;
        
        if(!password.isEmpty()){
        	if(password.length()>=5)
        	{
                ret = true;
        	}
        }
        
        return ret;
    }
    
    /**
     * A bound of zero or less disables that side, so (name, 0, 20) only caps the length at 20. An
     * empty name is rejected whatever the bounds.
     */
    public static boolean isNameValid(String name_str, int min_len, int max_len){
        boolean ret = false;
        if(!name_str.isEmpty()){
        	if((min_len<=0 || name_str.length() >= min_len) && (max_len<=0 || name_str.length() <= max_len)){
                ret = true;
        	}
        }
        return ret;
    }

    /**
     * Builds a cancelable dialog with a single OK button. Either listener may be null, and the
     * wrappers then do nothing. eTitle must be non-null because isEmpty is called on it, and an
     * empty title leaves the dialog untitled.
     */
    public static void showAlertDialog(String eTitle, String eMessage, Context context, final OnClickListener clickListener, final OnCancelListener cancelListener){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    	if(!eTitle.isEmpty())
    	{
    		alertDialogBuilder.setTitle(eTitle);
    	}
    	alertDialogBuilder.setMessage(eMessage);
    	alertDialogBuilder.setPositiveButton("OK",new OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog,int which) {
				if(clickListener != null)
				{
					clickListener.onClick(dialog, which);
				}
    		}
    	});
    	// The dialog is cancelable, so dismissing it with back calls cancelListener, not clickListener.
    	alertDialogBuilder.setOnCancelListener(new OnCancelListener(){
    		@Override
    		public void onCancel(DialogInterface dialogInterface) {
				if(cancelListener != null)
				{
					cancelListener.onCancel(dialogInterface);
				}
    		}
    	});
 
    	// Creating Alert Dialog with one Button
    	alertDialogBuilder.setCancelable(true);
    	AlertDialog alertDialog = alertDialogBuilder.create();
 
    	// Showing Alert Message
		try {
			// show can throw, for example when the context's window is gone. The exception is only
			// logged, so callers never see it.
			alertDialog.show();
		}catch(Exception e){
			L.d(e.toString());
		}
    }

    /**
     * Form with no listeners, so OK or back just closes the dialog.
     */
    public static void showAlertDialog(String eTitle, String eMessage, Context context){    	
    	TPUtil.showAlertDialog(eTitle, eMessage, context, null, null);
    }
    
    /**
     * Raw Comparator over String[] rows that compares the column chosen by setIndex (default 0)
     * with case-sensitive String.compareTo.
     */
    static class TheComparator implements Comparator {
        private int index=0;

        public void setIndex(int index) {
            this.index=index;
        }

        @Override
		public int compare(final Object a, final Object b) {
        	String[] strA = (String[])a;
        	String[] strB = (String[])b;
        	
        	return strA[this.index].compareTo(strB[this.index]);
        }
    }

    /**
     * Builds spinner entries keyed by brand word. First comes a starred block of recommended
     * brands in the fixed order of rec_brand_word, then every brand in full, so recommended brands
     * appear twice. For "ja" the labels show Japanese then English, for "zh-cn" and "zh-tw"
     * English then Chinese, and for anything else English only.
     */
    public static List<KeyValuePair> getBrandsDataForSpinner(String user_lang, Context context) {
    	List<Brands> brandsArray = TPUtil.getBrandsList(context);
        List<KeyValuePair> list = new ArrayList<KeyValuePair>();
        boolean use_ja = false;
        boolean use_cn = false;

        if(user_lang.equals("ja")){
            use_ja = true;
        }
        else if(user_lang.equals("zh-cn")){
            use_cn = true;
        }
        else if(user_lang.equals("zh-tw")){
            use_cn = true;
        }

        String[][] br = new String[brandsArray.size()][4];

        for(int i=0;i<brandsArray.size(); i++)
        {
            Brands oneBrand = brandsArray.get(i);

            br[i][0] = oneBrand.word;
            br[i][1] = oneBrand.name_en;
            br[i][2] = oneBrand.name_ja;
            br[i][3] = oneBrand.name_cn;
        }

        TheComparator comparator = new TheComparator();
        if(use_ja){
            comparator.setIndex(2);
        }else{
            comparator.setIndex(1);
        }
        Arrays.sort(br, comparator);

        // List of recommendable brands
        String[] rec_brand_word = {"rolex", "omega", "panerai",
                "grandseiko", "iwc", "breitling", "cartier", "tudor", "tagheuer", "zenith",
                "franckmuller", "patek", "ap", "breguet"};
        // A recommended word absent from the XML is skipped, and the break keeps only the first
        // brand with that word.
        for(int i=0; i<rec_brand_word.length; i++){
            Brands tmpBrand;
            for(int j=0; j<brandsArray.size(); j++){
                tmpBrand = brandsArray.get(j);
                if(tmpBrand.word.equals(rec_brand_word[i])){
                    if(use_ja){
                        list.add(new KeyValuePair(tmpBrand.word, "★"+tmpBrand.name_ja+" "+tmpBrand.name_en));
                    }else if(use_cn){
                        list.add(new KeyValuePair(tmpBrand.word, "★"+tmpBrand.name_en+" "+tmpBrand.name_cn));
                    }else{
                        list.add(new KeyValuePair(tmpBrand.word, "★"+tmpBrand.name_en));
                    }
                    break;
                }
            }
        }

        //alphabetical order
        if(!use_ja)
        {
            // For Japanese the full list keeps the XML order, while every other language gets it
            // sorted by English name.
            Collections.sort(brandsArray, new BrandComparator());	//alphabetical order
        }
        Brands tmpBrand;
        for(int i=0; i<brandsArray.size(); i++)
        {
            tmpBrand = brandsArray.get(i);
            if(use_ja){
                list.add(new KeyValuePair(tmpBrand.word, tmpBrand.name_ja+" "+tmpBrand.name_en));
            }else if(use_cn){
                list.add(new KeyValuePair(tmpBrand.word, tmpBrand.name_en+" "+tmpBrand.name_cn));
            }else{
                list.add(new KeyValuePair(tmpBrand.word, ""+tmpBrand.name_en));//english
            }
        }

        return list;
    }

    /**
     * Same layout and language rules as getBrandsDataForSpinner, but keyed by the short brand cd
     * with its own recommended-code list. For Japanese it adds a trailing "et" catch-all entry.
     */
    public static List<KeyValuePair> getBrandsDataForSetBasicSpinner(String user_lang, Context context) {
        List<Brands> brandsArray = TPUtil.getBrandsList(context);
        List<KeyValuePair> list = new ArrayList<KeyValuePair>();
        boolean use_ja = false;
        boolean use_cn = false;

        if(user_lang.equals("ja")){
            use_ja = true;
        }
        else if(user_lang.equals("zh-cn")){
            use_cn = true;
        }
        else if(user_lang.equals("zh-tw")){
            use_cn = true;
        }

        String[][] br = new String[brandsArray.size()][4];

        for(int i=0;i<brandsArray.size(); i++)
        {
            Brands oneBrand = brandsArray.get(i);

            br[i][0] = oneBrand.cd;
            br[i][1] = oneBrand.name_en;
            br[i][2] = oneBrand.name_ja;
            br[i][3] = oneBrand.name_cn;
        }

        TheComparator comparator = new TheComparator();
        if(use_ja){
            comparator.setIndex(2);
        }else{
            comparator.setIndex(1);
        }
        Arrays.sort(br, comparator);
        

        
        
        
        // List of recommendable brands
        String[] rec_brand_cd = {"rx", "om", "pn",
                "gs", "iwc", "bl", "ca", "tu", "ta", "ze",
                "fm", "pa", "ap", "bg"};
        for(int i=0; i<rec_brand_cd.length; i++){
            Brands tmpBrand;
            for(int j=0; j<brandsArray.size(); j++){
                tmpBrand = brandsArray.get(j);
                if(tmpBrand.cd.equals(rec_brand_cd[i])){
                    if(use_ja){
                        list.add(new KeyValuePair(tmpBrand.cd, "★"+tmpBrand.name_ja+" "+tmpBrand.name_en));
                    }else if(use_cn){
                        list.add(new KeyValuePair(tmpBrand.cd, "★"+tmpBrand.name_en+" "+tmpBrand.name_cn));
                    }else{
                        list.add(new KeyValuePair(tmpBrand.cd, "★"+tmpBrand.name_en));
                    }
                    break;
                }
            }
        }

        //alphabetical order
        if(!use_ja)
        {
            Collections.sort(brandsArray, new BrandComparator());	//alphabetical order
        }
        Brands tmpBrand;
        for(int i=0; i<brandsArray.size(); i++)
        {
            tmpBrand = brandsArray.get(i);
            if(use_ja){
                list.add(new KeyValuePair(tmpBrand.cd, tmpBrand.name_ja+" "+tmpBrand.name_en));
            }else if(use_cn){
                list.add(new KeyValuePair(tmpBrand.cd, tmpBrand.name_en+" "+tmpBrand.name_cn));
            }else{
                list.add(new KeyValuePair(tmpBrand.cd, ""+tmpBrand.name_en));//english
            }
        }

        // Appended after the full list, so it is always last and only offered when user_lang is
        // "ja".
        if(use_ja){
            list.add(new KeyValuePair("et", "その他"));//etc
        }
        
        
        
        
        
        

        return list;
    }

    /**
     * @param brandNameEn String
     * @param context Context
     * @return String
     */
    public static String getBrandCdFromBrandNameEn(String brandNameEn,Context context)
    {
    	// A linear, case-sensitive search on the exact English name. When nothing matches, the
    	// result falls back to "rx" instead of null, so an unknown name maps to that brand code.
    	List<Brands> brandsArray = TPUtil.getBrandsList(context);
        new ArrayList<String>();
        String brandCd = "rx";
        
        for(int i=0;i<brandsArray.size(); i++)
        {
            Brands oneBrand = brandsArray.get(i);
            if(brandNameEn.equals(oneBrand.name_en))
            {
            	brandCd = oneBrand.cd;
            	break;
            }
        }
        return brandCd;
    }
    
    /**
     * Returns the first brand whose word equals brandword, or null when none does, so callers must
     * handle null.
     */
    public static Brands getBrandsFromBrandWord(Context context, String brandword)
    {
    	List<Brands> brandsArray = TPUtil.getBrandsList(context);
    	Brands brands = null;

    	for(Brands b : brandsArray)
    	{
    		// Appending "" turns a null word into the text "null", so equals is never called on
    		// null.
    		String word = b.word + "";
    		if(word.equals(brandword))
    		{
    			brands = b;
    			break;
    		}
    	}
        return brands;
    }
    
    /**
     * Parses R.xml.brands with a pull parser. Each <item> start creates a fresh Brands, the child
     * tags cd, word, name-en, name-ja and name-cn fill its fields through nextText, and the
     * matching </item> end adds it to the list. Any exception is logged and the items parsed so
     * far are returned, so a malformed file yields a partial list instead of an error.
     */
    public static List<Brands> getBrandsList(Context context)
    {
    	XmlResourceParser xpp = context.getResources().getXml(R.xml.brands);
        List<Brands> brandsArray = new ArrayList<Brands>();
        try {
            // This placeholder lets child tags that come before the first <item> be written
            // without a null check. It only enters the list on an item end tag.
            Brands item = new Brands();
            int eventType = xpp.getEventType();
            String name;
                while (eventType != XmlPullParser.END_DOCUMENT){
                    name = xpp.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // nextText leaves the parser on that child's end tag, and the later
                            // next() steps past it. Tags with other names fall through unused.
                            if("item".equals(name))
                                item = new Brands();
                            else if("cd".equals(name))
                                item.cd = xpp.nextText();
                            else if("word".equals(name))
                                item.word = xpp.nextText();
                            else if("name-en".equals(name))
                                item.name_en = xpp.nextText();
                            else if("name-ja".equals(name))
                                item.name_ja = xpp.nextText();
                            else if("name-cn".equals(name))
                                item.name_cn = xpp.nextText();
                            break;
                        case XmlPullParser.END_TAG:
                            if("item".equals(name))
                                brandsArray.add(item);
                            break;
                    }

                    eventType = xpp.next();
                }

        } catch (XmlPullParserException e) {
            Log.e("tag", e.toString());
        } catch (IOException e) {
            Log.e("tag", e.toString());
        } catch (Exception e) {
            Log.e("tag", e.toString());

        }

        // Reached whether or not parsing failed, so the resource parser is released in both cases.
        xpp.close();
        return brandsArray;
    }
    
    /**
     * Orders by English name with case-sensitive String.compareTo, so "IWC" sorts before "Omega"
     * and both sort before "cartier". Results are clamped to -1, 0 or 1.
     */
    static class BrandComparator implements Comparator<Brands> {
        @Override
        public int compare(Brands b1 , Brands b2 ){
    		
            int ret = 0;
            
            ret = b1.name_en.compareTo(b2.name_en);
            
            if(ret>0){
                ret = 1;
            }
            else if(ret<0){
                ret = -1;
            }
            
            return ret;
        }
    }
    
    /**
     * Holder for one <item> of the brands XML. Fields start as empty strings, so a missing child
     * tag leaves "" and not null.
     */
    public static class Brands{
        public Brands(){}

        public String cd = "";
        public String word = "";
        public String name_en = "";
        public String name_ja = "";
        public String name_cn = "";
    }

	/**
	 * Picks the activity to open after sign-in from the stored action name. "UploadItemData",
	 * "WatchSetPriceConf" and "WatchComment" open their screens with the stored parameters as
	 * extras. Any other name opens ListWatchesActivity with no extras.
	 */
	public static Intent getNextActionIntent(TPSharedPreferences mTPPrefs, Context context)
	{
		Intent intent;
		boolean useParams = true;
		String actionName = mTPPrefs.getAfterSigninAction();
		if(actionName.equals("UploadItemData"))
		{
			intent = new Intent(context, MethodChoiceActivity.class);
		}
		else if(actionName.equals("WatchSetPriceConf"))
		{
			intent = new Intent(context, WatchSetPriceConf.class);
		}
		else if(actionName.equals("WatchComment"))
		{
			intent = new Intent(context, WatchComment.class);
		}
		else
		{
			intent = new Intent(context, ListWatchesActivity.class);
			useParams = false;
		}
		
		if(useParams)
		{
			// Each entry becomes a string extra, so {"id" -> "42"} arrives as getStringExtra("id")
			// returning "42". Keys and values need to be non-null because toString is called on
			// both.
			Map<String,String> params = mTPPrefs.getAfterSigninParams();
			for(Map.Entry<String, String> p : params.entrySet())
			{
				String key = p.getKey().toString();
				String val = p.getValue().toString();
				intent.putExtra(key, val);
			}
		}

		return intent;
	}


}
