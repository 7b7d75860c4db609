/*
 * Stores the app's settings and the JSON data handed to it in one private preferences file, and
 * turns them back into usable values. The constructor records the device locale and runs first-run
 * setup, which picks a default language and a main and sub currency from that locale. JSON text
 * for per-language dictionaries, a field option table, brands, models and exchange rates is saved
 * whole and parsed again on each read, or once into a cached field. Lookups fall back to
 * placeholders, English values or built-in numbers when data is missing. Counters and string lists
 * such as keywords and bookmarks are read, changed in memory and written back whole.
 */
package com.cyvevio.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

import com.google.gson.Gson;
import com.cyvevio.util.KeyValuePair;
import com.cyvevio.util.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the "cyvevio" SharedPreferences file. Every write uses commit(), which blocks until the
 * data is on disk. Counters are stored as strings and read with Integer.parseInt, so a non-numeric
 * stored value throws NumberFormatException. Parsed JSON for the dictionary, the sell dictionary
 * and the exchange rates is cached in fields that reload only while null.
 */
public class TPSharedPreferences {

	/**
	 * Public handle to the preferences file; every method here reads and writes through it, and
	 * callers can reach it directly as well.
	 */
	public SharedPreferences prefs;
	/**
	 * Device locale lower-cased with any hyphens turned into underscores, so "en_GB" becomes
	 * "en_gb"; only first-run setup reads it.
	 */
	private String mLocaleString;
	
	/**
	 * The preferences handle and the locale string must both be set before initTPSettings runs,
	 * because that setup reads both of them.
	 */
	public TPSharedPreferences(Context c){
		prefs = c.getSharedPreferences("cyvevio",Context.MODE_PRIVATE);
		
		mLocaleString = c.getResources().getConfiguration().locale.toString().toLowerCase();
		mLocaleString = mLocaleString.replaceAll("-", "_");
		
		this.initTPSettings();
	}
	
	public void setInvitationCode(String c){
		SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(INVITATION_CODE,c);
        prefsWriter.commit();
	}
	public String getInvitationCode(){
		// Returns an empty string when no code has been stored.
		String ret = prefs.getString(INVITATION_CODE,"");
		return ret;
	}
	
	public boolean isOfferReviewAccept(){
		// Any non-empty stored value counts as accepted; setOfferReviewAccepted writes "1", and no
		// method here clears it again.
		String s = prefs.getString(OFFER_REVIEW_ACCEPT,"");
		return !s.isEmpty();
	}
	public void setOfferReviewAccepted(){
		SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(OFFER_REVIEW_ACCEPT,"1");
        prefsWriter.commit();
	}
	
	public void setOfferedReviewActivatedCount(int current_cnt){
		SharedPreferences.Editor prefsWriter = prefs.edit();
        // Stored as decimal text, so getOfferedLastActivatedCount can read it back with
        // Integer.parseInt.
        prefsWriter.putString(OFFERED_REVIEW_ACTIVATED_COUNT,""+current_cnt);
        prefsWriter.commit();
	}
	
	/**
	 * A stored value of Integer.MAX_VALUE is read back as 0, the same wrap point that
	 * countUpActivate uses for its activation counter.
	 */
	public int getOfferedLastActivatedCount(){
		int s = Integer.parseInt(prefs.getString(OFFERED_REVIEW_ACTIVATED_COUNT,"0"));
		if(s == Integer.MAX_VALUE){
			s = 0;
		}
		return s;
	}
	
	public void countUpReviewNothanksCount(){
		// Starts from 0 when the key is unset, so the first call stores "1"; each call reads, adds
		// one and commits.
		int s = Integer.parseInt(prefs.getString(OFFER_NOTHANKS_COUNT,"0"));
		s++;
		SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(OFFER_NOTHANKS_COUNT,""+s);
        prefsWriter.commit();
	}
	
	public int getReviewNothanksCount(){
		int s = Integer.parseInt(prefs.getString(OFFER_NOTHANKS_COUNT,"0"));
		return s;
	}
	
	/**
	 * Maps the stored language code to a Locale and applies it to the app's resources; unknown
	 * codes fall back to English. Indonesian uses the "in" language code, the form Java's Locale
	 * keeps for that language.
	 */
	public void setCurrentLocale(Context c){
		String setting_lang = this.getTPUserLang();
		Configuration config = c.getResources().getConfiguration();
		if(setting_lang.equals("en")){
	        config.locale = Locale.ENGLISH;
	    } else if(setting_lang.equals("ja")){
	    	config.locale = Locale.JAPANESE;
	    } else if(setting_lang.equals("zh-cn")) {
	        config.locale = Locale.SIMPLIFIED_CHINESE;
	    } else if(setting_lang.equals("zh-tw")) {
	        config.locale = Locale.TRADITIONAL_CHINESE;
	    } else if(setting_lang.equals("de")) {
	        config.locale = Locale.GERMAN;
	    } else if(setting_lang.equals("fr")) {
	        config.locale = Locale.FRENCH;
	    } else if(setting_lang.equals("es")) {
	        config.locale = new Locale("es","ES");
	    } else if(setting_lang.equals("it")) {
	        config.locale = Locale.ITALIAN;
	    } else if(setting_lang.equals("id")) {
	        config.locale = new Locale("in", "ID");
	    } else if(setting_lang.equals("th")) {
	        config.locale = new Locale("th", "TH");
	    } else if(setting_lang.equals("ko")) {
	        config.locale = Locale.KOREA;
	    } else if(setting_lang.equals("pt")) {
	    	config.locale = new Locale("pt","PT");
	    } else if(setting_lang.equals("ru")) {
	    	config.locale = new Locale("ru","RU");
	    } else if(setting_lang.equals("ms")) {
	    	config.locale = new Locale("ms","MS");
	    } else if(setting_lang.equals("pl")) {
	    	config.locale = new Locale("pl","PL");
	    } else if(setting_lang.equals("nl")) {
	    	config.locale = new Locale("nl","NL");
	    } else {
	    	config.locale = Locale.ENGLISH;
	    }
	    // Clears the cached main dictionary so the next getDictionaryWord call reloads it under
	    // the language just applied.
	    dictionary_current_lang = null;
	    c.getResources().updateConfiguration(config,c.getResources().getDisplayMetrics());		
	}
	
	public void logInDo(String name, String email){
		SharedPreferences.Editor prefsWriter = prefs.edit();
        // Name and email are written in one commit, so a reader never sees one updated without the
        // other.
        prefsWriter.putString(LOGIN_NAME, name);
        prefsWriter.putString(LOGIN_EMAIL, email);
        prefsWriter.commit();
	}
	
	public void logOutDo(){
		SharedPreferences.Editor prefsWriter = prefs.edit();
        // Logging out stores empty strings rather than removing the keys; isLogIn treats empty
        // values as logged out.
        prefsWriter.putString(LOGIN_NAME, "");
        prefsWriter.putString(LOGIN_EMAIL, "");
        prefsWriter.commit();
	}
	public boolean isLogIn(){
		String s_email = prefs.getString(LOGIN_EMAIL,"");
		String s_name  = prefs.getString(LOGIN_NAME,"");
		// Either a stored name or a stored email is enough to count as logged in.
		return !s_email.isEmpty() || !s_name.isEmpty();
	}
	
	public String getLogInName(){
		return prefs.getString(LOGIN_NAME, "");
	}
	public String getLogInEmail(){
		return prefs.getString(LOGIN_EMAIL, "");
	}
	
	public void setAfterSigninAction(String action_with_controller){
		SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(AFTER_SIGNIN_ACTION,action_with_controller);
        prefsWriter.commit();
	}
	
	public String getAfterSigninAction(){
		// Returns an empty string when no action has been stored.
		String ret = prefs.getString(AFTER_SIGNIN_ACTION,"");
		return ret;
	}
	
	public void deleteAfterSigninParams(){
		SharedPreferences.Editor prefsWriter = prefs.edit();
        // The empty string written here fails to parse as JSON, so getAfterSigninParams then
        // returns an empty map.
        prefsWriter.putString(AFTER_SIGNIN_PARAMS,"");
        prefsWriter.commit();
	}
	
	public void addAfterSigninParam(String key, String val){
		// Read-modify-write: the current map is loaded, an existing entry with the same key is
		// replaced, and the whole map is saved again as JSON through Gson.
		Map<String, String> hash = this.getAfterSigninParams();
		hash.put(key, val);

		Gson gson = new Gson(); 
	    String jsonstr = gson.toJson(hash).toString();

        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(AFTER_SIGNIN_PARAMS,jsonstr);
        prefsWriter.commit();
	}
	
	public Map<String, String> getAfterSigninParams() {
		// Empty or invalid stored text makes the JSONObject constructor throw; the exception is
		// logged and an empty map is returned.
		String jsonStr = prefs.getString(AFTER_SIGNIN_PARAMS,"");
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			Iterator<String> i = jsonObj.keys();
			while (i.hasNext()) {
			    String key = i.next();
			    // Each value goes through toString, so numbers come back as text and nested
			    // objects or arrays come back as their JSON text.
			    String val = jsonObj.get(key).toString();
			    map.put(key, val);
			}
		}catch(JSONException e){
			L.e("exception="+e.toString());
		}
		return map;
	}	
	
	
	
	/**
	 * Looks up one display value in the stored option table. The entry under main is used first,
	 * then main plus "_" plus lang replaces it when present. An entry may be an array indexed by
	 * value, an object keyed by value, or a plain value where value is ignored.
	 */
	public String getKtmsateiinfo(String main, String value, String lang){
		// Stored key suffixes drop the hyphen, so for main "m" and lang "zh-tw" the localized key
		// becomes "m_zhtw".
		if(lang.equals("zh-tw")){
			lang = "zhtw";
		}
		if(lang.equals("zh-cn")){
			lang = "zhcn";
		}
		String word="";
		// Progress marker that only feeds the log line in the catch block, showing how far the
		// lookup got before an exception.
		String test="1";
		
		String jsonStr = prefs.getString(KTMSATEIINFO,"");
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            
            JSONArray childArray;
            
            // English
            if (jsonObj.has(main)) {
            	childArray = jsonObj.optJSONArray(main);
            	if( childArray == null ){
                    JSONObject childObj = jsonObj.optJSONObject(main);
                    if(childObj == null){
                    	String buf1 = jsonObj.optString(main);
                        if ( (buf1 == null) || (buf1 == "null" ) ) {
                        	word = jsonObj.opt(main).toString();
                        } else {
                        	word = buf1;
                        }
                    } else {
                    	test="2";
                    	word = childObj.getString(value);
                    	test="3";
                    }
            	} else {
                	test="4";
                	// For array entries, value must be a decimal index; a non-numeric value throws
                	// NumberFormatException, which the JSONException handler below does not catch.
                	Integer tryNum = Integer.parseInt(value);
                	test="5";
                	// An index past the end leaves word unchanged: with a three-item array and
                	// value "3", word stays "".
                	if( childArray.length() > tryNum.intValue() ){
                		word = childArray.get( Integer.parseInt(value) ).toString();
                	}
                }
            }
            
            // Localized
            if (jsonObj.has(main+"_"+lang)) {
            	// The localized entry follows the same three shapes as the English one, and
            	// whatever it finds replaces the English word.
            	childArray = jsonObj.optJSONArray(main+"_"+lang);
            	if( childArray == null ){
                    JSONObject childObj = jsonObj.optJSONObject(main+"_"+lang);
                    if(childObj == null){
                    	String buf1 = jsonObj.optString(main+"_"+lang);
                        if ( (buf1 == null) || (buf1 == "null" ) ) {
                        	jsonObj.opt(main+"_"+lang).toString();
                        } else {
                        	word = buf1;
                        }
                    } else {
                    	test="6";
                    	// Object entries are checked with has(), so a missing localized key keeps
                    	// the English word instead of throwing.
                    	if(childObj.has(value)){
                        	test="7";
                    		word = childObj.getString(value);
                    	}
                    }
                } else {
                	Integer tryNum = Integer.parseInt(value);
                	if( childArray.length() > tryNum.intValue() ){
                		word = childArray.get(tryNum).toString();
                	}
                }
            }
            
        }catch(JSONException e){
        	L.e("1 exception is ="+ e.toString()); 
        	L.e("field="+main + ", value=" + value + ", lang="+lang + ", test="+test);
        }
        
        // For any language other than "en", fixed English phrases are swapped for dictionary
        // entries. This check runs after zh codes were normalized, so "zhtw" also takes this path.
        if( !lang.equals("en") ){
        	if( word.equals("Not specified") ){
        		word = this.getDictionaryWord("not_specified");
        	} else if( word.equals("No problem")) {
        		word = this.getDictionaryWord("no_problem"); 
        	} else if( word.equals("None")) {
        		word = this.getDictionaryWord("none");
        	} else if( word.equals("No function")) {
        		word = this.getDictionaryWord("no_function");
        	} else if( word.equals("Not applicable")) {
        		word = this.getDictionaryWord("no_function");
        	}
        }
        return word;
    }

    /**
     * Returns the index of key in the English option list for main, or the list size when key is
     * absent: with four items and no match, the result is 4.
     */
    public int getKtmsateiinfoListPos(String main, String key){
        int cnt = 0;
        List<KeyValuePair> items = this.getKtmsateiinfoList(main, "en");
        for (KeyValuePair item : items) {
        	if( key.equals(item.getKey())){
        		break;
        	} else {
        		cnt++;
        	}
        }
        return cnt;
    }
    
    /**
     * Builds the full option list for main in the given language. English entries go in first,
     * then localized entries overwrite any with the same key, and the result is sorted by key.
     */
    public ArrayList<KeyValuePair> getKtmsateiinfoList(String main, String lang){
        if(lang.equals("zh-tw")){
            lang = "zhtw";
        }
        if(lang.equals("zh-cn")){
            lang = "zhcn";
        }
        // The object and array slots stay null when an entry is missing or has some other shape,
        // and the merge steps below skip null slots.
        JSONArray jsonArrayEnglish = null;
        JSONArray jsonArrayLocalized = null;

        JSONObject jsonObjEnglish = null;
        JSONObject jsonObjLocalized = null;
        
        String jsonStr = prefs.getString(KTMSATEIINFO,"");
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            JSONArray childArray;

            // English
            if (jsonObj.has(main)) {
                childArray = jsonObj.optJSONArray(main);
                if( childArray == null ){
                    JSONObject childObj = jsonObj.optJSONObject(main);
                    if(childObj != null){
                        jsonObjEnglish = childObj;
                    }
                } else {
                    jsonArrayEnglish = childArray;
                }
            }

            // Localized
            if (jsonObj.has(main+"_"+lang)) {
                childArray = jsonObj.optJSONArray(main+"_"+lang);
                if( childArray == null ){
                    JSONObject childObj = jsonObj.optJSONObject(main+"_"+lang);
                    if(childObj != null){
                        jsonObjLocalized = childObj;
                    }
                } else {
                    jsonArrayLocalized = childArray;
                }
            }

        }catch(JSONException e){
            // Empty or invalid stored text ends up here, and the method then returns an empty
            // list.
            L.d("exception"+e.toString());
        }

        ArrayList<KeyValuePair> listPaper = new ArrayList<KeyValuePair>();
        // TreeMap sorts keys as strings, so array indexes come out in the order "0", "1", "10",
        // "2".
        TreeMap<String,String> map = new TreeMap<String, String>();
        
        if( jsonObjEnglish != null ){
            try {
                Iterator<String> it = jsonObjEnglish.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    String val = (String) jsonObjEnglish.get(key);
                    map.put(key, val);
                }
            }catch(JSONException e){
                // Nothing to do.
            }
        }

        if(jsonArrayEnglish != null){
            try {
                for (int i = 0; i<jsonArrayEnglish.length(); i++) {
                    String val = (String) jsonArrayEnglish.get(i);
                    // An array position becomes the key, so array entries and object entries share
                    // one key space in the map.
                    map.put(""+i,val);
                }
            }catch(JSONException e){
                L.d("JSON ArrayEnglish error = "+e.toString());
            }
        }
        
        // Localized entries are added after the English ones, so for a shared key the localized
        // text wins.
        if( jsonObjLocalized != null ){
            try {
                Iterator<String> it = jsonObjLocalized.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String val = (String) jsonObjLocalized.get(key);
                    map.put(key, val);
                }
            }catch(JSONException e){
                // Nothing to do.
            }
        }
            
       if( jsonArrayLocalized != null ){
			try {
                for (int i = 0; i<jsonArrayLocalized.length(); i++) {
                	String val = (String) jsonArrayLocalized.get(i);
                    map.put(""+i,val);
                }
            }catch(JSONException e){
                L.d("JSON ArrayLocalized error = "+e.toString());
            }
        }
        
        for(String key : map.keySet()){
            String value = map.get(key);
            // Same phrase swap as in getKtmsateiinfo, applied to each value before it is added to
            // the result.
            if( !lang.equals("en") ){
                if( value.equals("Not specified") ){
                    value = getDictionaryWord("not_specified");
                } else if( value.equals("No problem")) {
                    value = getDictionaryWord("no_problem");
                } else if( value.equals("None")) {
                    value = getDictionaryWord("none");
                } else if( value.equals("No function")) {
                    value = getDictionaryWord("no_function");
                } else if( value.equals("Not applicable")) {
                    value = getDictionaryWord("no_function");
                }
            }
            listPaper.add(new KeyValuePair(key,value));
        }        
        return listPaper;
    }    
	
	/**
	 * Saves the table as text and also records the save time in milliseconds since the epoch.
	 */
	public void saveOptionsKtmSateiinfo(JSONObject json){
		Date nowDate = new Date();
		
		SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(KTMSATEIINFO,json.toString() );
        prefsWriter.putLong(KTMSATEIINFO_UPDATETIME,nowDate.getTime() );
        prefsWriter.commit();		
	}
	
	public long getDictionaryUpdatetime(){
        // The timestamp key carries the current user language as a suffix; the result is 0 when
        // that language's dictionary has never been saved.
        long updatetime = prefs.getLong(DICTIONARY_UPDATETIME+"_" + this.getTPUserLang(),0);
        return updatetime;
	}
	
	public void setSuggestionsAsSaved(){
		Date nowDate = new Date();
		
		SharedPreferences.Editor prefsWriter = prefs.edit();
        // Stored as an int flag 1; hasSuggestions tests for exactly that value, and no method here
        // resets it.
        prefsWriter.putInt(SUGGESTION_SAVED, 1);
        prefsWriter.commit();
	}
	public boolean hasSuggestions(){
		int has = prefs.getInt(SUGGESTION_SAVED,0);
		
		if( has == 1 ){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Each language gets its own key, such as "dictionary_ja", with its save time under
	 * "dictionary_updatetime_ja". The cached dictionary is left as is, so a dictionary already
	 * loaded keeps being served until setCurrentLocale clears it.
	 */
	public void saveDictionary(JSONObject json, String lang){
		Date nowDate = new Date();
		
		SharedPreferences.Editor prefsWriter = prefs.edit();
		prefsWriter.putString(DICTIONARY+"_"+lang,json.toString() );
        
        L.d(json.toString());

		prefsWriter.putLong(DICTIONARY_UPDATETIME+"_"+lang,nowDate.getTime() );
        prefsWriter.commit();		
	}
	/*
	 * 辞書がダウンロート済か?の判定 
	 */
	public boolean hasDictionary(String lang){
		// A dictionary counts as present when its stored text is non-empty; the text is not parsed
		// here.
		String ret = prefs.getString(DICTIONARY+"_"+lang,"");
		if("".equals(ret))
			return false;
		else
			return true;
	}
	
	/**
	 * Parsed dictionary for the current user language; null means it has not been loaded yet or
	 * the stored text failed to parse.
	 */
	private JSONObject dictionary_current_lang=null;
	/**
	 * The lang argument is used only while the cache is empty. Empty or invalid stored text leaves
	 * the field null, so the next lookup tries to load it again.
	 */
	public void initDictionary(String lang){
        if(dictionary_current_lang==null){
        	String jsonStr = prefs.getString(DICTIONARY+"_"+lang,"");
	        try {
	        	dictionary_current_lang = new JSONObject(jsonStr);
	        }catch(JSONException e){
	        	
	        }
        }
	}
	
	/**
	 * Returns the dictionary text for key, or a visible placeholder when the key is missing, the
	 * dictionary can't be loaded, or the stored value is empty. For key "none" the placeholder is
	 * "[none.]".
	 */
	public String getDictionaryWord(String key){
		String word="";
		if(dictionary_current_lang==null){
			initDictionary(this.getTPUserLang());
		}
		if(dictionary_current_lang!=null){
	        try {
	        	word = dictionary_current_lang.getString(key);
	        }catch(JSONException e){
	        	
	        }
		}
		if(word.equals("")){
			word = "["+key+".]"; 
		}
        
        return word;
	}
	
	/**
	 * Fills both placeholders in their HTML-escaped and plain forms. For example, "Hi
	 * &lt;!--var1--&gt;" with var1 "Ann" becomes "Hi Ann".
	 */
	public String getDictionaryWordVar(String key, String var1, String var2){
		String ret=getDictionaryWord(key);
		L.d("ret="+ret +" var1="+var1);
		return ret.replace("&lt;!--var1--&gt;", var1).replace("&lt;!--var2--&gt;", var2).replace("<!--var1-->", var1).replace("<!--var2-->", var2);
	}
	
	public long getDictionarySellUpdatetime(){
        // Per-language timestamp like getDictionaryUpdatetime's, but for the sell dictionary; the
        // result is 0 when it has never been saved.
        long updatetime = prefs.getLong(DICTIONARY_SELL_UPDATETIME+"_" + this.getTPUserLang(),0);
        return updatetime;
	}
	
	public void saveDictionarySell(JSONObject json, String lang){
		Date nowDate = new Date();
		
		SharedPreferences.Editor prefsWriter = prefs.edit();
		// Uses its own key prefix, so saving it never overwrites the main dictionary for the same
		// language.
		prefsWriter.putString(DICTIONARY_SELL+"_"+lang,json.toString() );
		prefsWriter.putLong(DICTIONARY_SELL_UPDATETIME+"_"+lang,nowDate.getTime() );
        prefsWriter.commit();		
	}
	
	/**
	 * Cache for the sell dictionary, loaded separately from the main dictionary and following the
	 * same null-means-not-loaded rule.
	 */
	private JSONObject dictionary_sell_current_lang=null;
	public void initDictionarySell(String lang){
        if(dictionary_sell_current_lang==null){
        	String jsonStr = prefs.getString(DICTIONARY_SELL+"_"+lang,"");
	        try {
	        	dictionary_sell_current_lang = new JSONObject(jsonStr);
	        }catch(JSONException e){
	        	
	        }
        }
	}	
	
	/**
	 * Same lookup as getDictionaryWord, but its placeholder has no dot: key "none" gives "[none]".
	 */
	public String getDictionarySellWord(String key){
		String word="";
		if(dictionary_sell_current_lang==null){
			initDictionarySell(this.getTPUserLang());
		}
		if(dictionary_sell_current_lang!=null){
	        try {
	        	word = dictionary_sell_current_lang.getString(key);
	        }catch(JSONException e){
	        	
	        }
		}
		if(word.equals("")){
			word = "["+key+"]"; 
		}
        return word;
	}
	
	public void saveBrands(JSONArray json, boolean jpSort){
		SharedPreferences.Editor prefsWriter = prefs.edit();
		// jpSort picks one of two storage keys; getBrands reads the jpSort copy only when lang is
		// "ja".
		prefsWriter.putString(jpSort ? BRANDS_JP : BRANDS, json.toString());
        prefsWriter.commit();				
	}
	/**
	 * Returns brand code and display name pairs in stored order. The name_ field for lang is used
	 * when present and non-empty, otherwise name_en is used.
	 */
	public List<KeyValuePair> getBrands(String lang){
		
		JSONArray jsonArray = null;
		String jsonStr = prefs.getString( lang.equals("ja") ? BRANDS_JP : BRANDS,"");
        try {
        	jsonArray = new JSONArray(jsonStr);
        	L.d(jsonArray.toString());
        }catch(JSONException e){
        	L.d("exception"+e.toString());
        }
        
        List<KeyValuePair> listPaper = new ArrayList<KeyValuePair>();
        // The null test covers stored text that failed to parse, which gives an empty list.
        for(int i= 0; jsonArray != null && i< jsonArray.length(); i++){
		  try {
			 JSONObject jsonObject = (JSONObject)jsonArray.get(i);

             String value = jsonObject.getString( "name_en" );
             String localValue = "";
             if( jsonObject.has(("name_"+lang) ) ){
                 localValue = jsonObject.getString("name_"+lang);
             }
             if( localValue.length() > 0 ){
                 value = localValue;
             }
			 listPaper.add(new KeyValuePair(jsonObject.getString("brand"),value));
          }catch(Exception e){
        	  // Entries that cannot be read are skipped.
          }
        }     
        return listPaper;
	}
	
	
	public void saveModels(JSONArray json, boolean jpSort){
		SharedPreferences.Editor prefsWriter = prefs.edit();
		prefsWriter.putString(jpSort ? MODELS_JP :MODELS ,json.toString());
        prefsWriter.commit();				
	}
	/**
	 * Returns only the models whose "brand" equals the given brand, as id and display name pairs,
	 * using the same local-name fallback to model_en as getBrands.
	 */
	public List<KeyValuePair> getModels(String brand, String lang){
		
		JSONArray jsonArray = null;
		// lang "ja" selects the list saved with jpSort true, mirroring getBrands.
		String jsonStr = prefs.getString( lang.equals("ja") ? MODELS_JP :MODELS ,"");
        try {
        	jsonArray = new JSONArray(jsonStr);
        }catch(JSONException e){
        	L.d("exception"+e.toString());
        }
        List<KeyValuePair> listPaper = new ArrayList<KeyValuePair>();
        for(int i= 0; jsonArray != null && i< jsonArray.length(); i++){
		  try {
			 JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			 if( brand.equals(jsonObject.getString("brand"))){
                 String value = jsonObject.getString("model_en");
                 String localValue = "";
                 if( jsonObject.has("model_"+lang) ){
                     localValue = jsonObject.getString("model_"+lang);
                 }
                 if( localValue.length() > 0 ){
                     value = localValue;
                 }
				 listPaper.add(new KeyValuePair(jsonObject.getString("id"),value));
			 }
          }catch(Exception e){
        	  // Entries that cannot be read are skipped.
          }
        }     
        return listPaper;
	}
	
	/**
	 * Stores the rate table and its save time; getExchangeRate reads only the table.
	 */
	public void saveExchangeRate(JSONObject json){
		Date nowDate = new Date();
		
		SharedPreferences.Editor prefsWriter = prefs.edit();
		prefsWriter.putString(EXCHANGE_RATE,json.toString());
        prefsWriter.putLong(EXCHANGE_RATE_UPDATETIME,nowDate.getTime());
        prefsWriter.commit();		
	}
	
	/**
	 * Parsed rate table, loaded on first use; it stays null when the stored text fails to parse,
	 * so each call tries again.
	 */
	private JSONObject exchange_rate_json=null;
	
	/**
	 * Returns the stored rate for a currency code parsed as a double. When the rate is missing,
	 * unparseable or zero, a built-in table is used instead, and a currency not in that table
	 * returns 0.
	 */
	public double getExchangeRate(String currency){
		double ex_rate = 0;
		if (exchange_rate_json == null) {
            String jsonStr = prefs.getString(EXCHANGE_RATE, "");
            try {
                exchange_rate_json = new JSONObject(jsonStr);
            } catch (JSONException e) {

            }
        }
        if (exchange_rate_json != null) {
            try {
                // Rates are read as strings and parsed; a value that isn't numeric, or a missing
                // key, leaves ex_rate at 0 so the built-in table applies.
                String value = exchange_rate_json.getString(currency);
                ex_rate = Double.parseDouble(value);
            } catch (JSONException e) {

            } catch (NumberFormatException e) {

            }
        }
		// Built-in values for when no usable stored rate exists; "jpy" is 1.0 and each other
		// currency has a fixed number.
		if( ex_rate  == 0){
			if( currency.equals("jpy")){
				ex_rate = 1.0;
			} else if ( currency.equals("usd")){
				ex_rate = 118.65;
			} else if ( currency.equals("eur")){
				ex_rate = 137;
			} else if ( currency.equals("aud")){
				ex_rate = 100;
			} else if ( currency.equals("gbp")){
				ex_rate = 185;
			} else if ( currency.equals("cad")){
				ex_rate = 104;
			} else if ( currency.equals("chf")){
				ex_rate = 122;
			} else if ( currency.equals("hkd")){
				ex_rate = 15.3;
			} else if ( currency.equals("cny")){
				ex_rate = 19.3;
			} else if ( currency.equals("krw")){
				ex_rate = 0.106;
			} else if ( currency.equals("myr")){
				ex_rate = 35;
			} else if ( currency.equals("nzd")){
				ex_rate = 93;
			} else if ( currency.equals("sgd")){
				ex_rate = 91;
			} else if ( currency.equals("twd")){
				ex_rate = 3.82;
			} else if ( currency.equals("thb")){
				ex_rate = 3.6;
			} else if ( currency.equals("rub")){
				ex_rate = 2.37;
			} else if ( currency.equals("php")){
				ex_rate = 2.64;
			} else if ( currency.equals("sar")){
				ex_rate = 31.6;
			}
		}
		return ex_rate;
	}

    /**
     * Counts down the wait set by setUpdateDialogWait. After that call stores 10, the next ten
     * calls each subtract one and return false, and the eleventh returns true. With no wait
     * stored, it returns true at once.
     */
    public Boolean isReadyForUpdateDialog(){
        Boolean ret = true;

        int waitForUpdateDialogCnt = Integer.parseInt(prefs.getString(WAIT_CNT_FOR_UPDATEDIALOG,"0"));

        if( waitForUpdateDialogCnt > 0 ){
            waitForUpdateDialogCnt--;
            SharedPreferences.Editor prefsWriter = prefs.edit();
            prefsWriter.putString(WAIT_CNT_FOR_UPDATEDIALOG,""+waitForUpdateDialogCnt);
            prefsWriter.commit();
            ret = false;
        }

        return ret;
    }
    /**
     * Removes every entry equal to delKwd and writes the list back only when at least one was
     * found, so deleting an absent keyword writes nothing.
     */
    public void deleteNoticeKwd(String delKwd){
        boolean findAlready=false;
        List<String> kwds = this.getAllNoticeKwd();
        List<String> update_kwds = new ArrayList<String>();

        for (int i=0;i<kwds.size();i++){
            if( kwds.get(i).equals(delKwd) ){
                findAlready = true;
            } else {
                update_kwds.add(kwds.get(i));
            }
        }
        if( findAlready == true ) {
            Gson gson = new Gson();
            String jsonstr = gson.toJson(update_kwds).toString();
            SharedPreferences.Editor prefsWriter = prefs.edit();
            prefsWriter.putString(NOTICE_KWYWORDS, jsonstr);
            prefsWriter.commit();
        }
    }

    /**
     * Appends newKwd only when no equal entry exists, which keeps the stored list free of
     * duplicates added through this method.
     */
    public void addNoticeKwd(String newKwd){
        boolean findAlready=false;
        List<String> kwds = this.getAllNoticeKwd();
        for (int i=0;i<kwds.size();i++){
            if( kwds.get(i).equals(newKwd) ){
                findAlready = true;
                break;
            }
        }
        if( findAlready == false ) {
            kwds.add(newKwd);
            Gson gson = new Gson();
            String jsonstr = gson.toJson(kwds).toString();
            SharedPreferences.Editor prefsWriter = prefs.edit();
            prefsWriter.putString(NOTICE_KWYWORDS, jsonstr);
            prefsWriter.commit();
        }
	}

    /**
     * Replaces the whole stored list with kwds as given, without removing duplicates.
     */
    public void updateNoticeKwds(List<String> kwds) {
        Gson gson = new Gson();
        String jsonstr = gson.toJson(kwds).toString();
        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(NOTICE_KWYWORDS, jsonstr);
        prefsWriter.commit();
    }

    public boolean issetNoticeKwd(String chkKwd){
        boolean ret = false;
        List<String> kwds = this.getAllNoticeKwd();
        for (int i=0;i<kwds.size();i++){
            if( kwds.get(i).equals(chkKwd) ){
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns a new mutable list on each call, empty when the key is unset or the text is not a
     * JSON array of strings.
     */
    protected List<String> getAllNoticeKwd() {
        String jsonStr = prefs.getString(NOTICE_KWYWORDS,"");
        try {
            JSONArray jarray = new JSONArray( jsonStr );
            List<String> list = new ArrayList<String>();
            for( int i = 0; i < jarray.length(); i++ ){
                list.add( jarray.getString(i) );
            }
            return list;
        }catch(JSONException e){
            List<String> list = new ArrayList<String>();
            return list;
        }
    }
    /**
     * Same remove-all-matches-then-write pattern as deleteNoticeKwd, applied to the bookmark list.
     */
    public void deleteBookmark(String kanriNo){
        boolean findAlready=false;
        List<String> kwds = this.getAllBookmark();
        List<String> update_kwds = new ArrayList<String>();

        for (int i=0;i<kwds.size();i++){
            if( kwds.get(i).equals(kanriNo) ){
                findAlready = true;
            } else {
                update_kwds.add(kwds.get(i));
            }
        }
        if( findAlready == true ) {
            Gson gson = new Gson();
            String jsonstr = gson.toJson(update_kwds).toString();
            SharedPreferences.Editor prefsWriter = prefs.edit();
            prefsWriter.putString(BOOKMARKS, jsonstr);
            prefsWriter.commit();
        }
    }

    /**
     * Same duplicate check as addNoticeKwd; an already bookmarked number leaves storage untouched.
     */
    public void addBookmark(String kanriNo){
        boolean findAlready=false;
        List<String> kwds = this.getAllBookmark();
        for (int i=0;i<kwds.size();i++){
            if( kwds.get(i).equals(kanriNo) ){
                findAlready = true;
                break;
            }
        }
        if( findAlready == false ) {
            kwds.add(kanriNo);
            Gson gson = new Gson();
            String jsonstr = gson.toJson(kwds).toString();
            SharedPreferences.Editor prefsWriter = prefs.edit();
            prefsWriter.putString(BOOKMARKS, jsonstr);
            prefsWriter.commit();
        }
    }

    public boolean issetBookmark(String kanriNo){
        boolean ret = false;
        List<String> kwds = this.getAllBookmark();
        for (int i=0;i<kwds.size();i++){
            if( kwds.get(i).equals(kanriNo) ){
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Unset or invalid stored text gives an empty list; each call parses the stored text again.
     */
    public List<String> getAllBookmark() {
        String jsonStr = prefs.getString(BOOKMARKS,"");
        try {
            JSONArray jarray = new JSONArray( jsonStr );
            List<String> list = new ArrayList<String>();
            for( int i = 0; i < jarray.length(); i++ ){
                list.add( jarray.getString(i) );
            }
            return list;
        }catch(JSONException e){
            List<String> list = new ArrayList<String>();
            return list;
        }
    }

    public void setUpdateDialogWait(){
        // Starts the countdown that isReadyForUpdateDialog consumes, overwriting any wait already
        // in progress.
        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString(WAIT_CNT_FOR_UPDATEDIALOG,""+MAX_WAIT_CNT_FOR_UPDATEDIALOG);
        prefsWriter.commit();
    }
    public void countUpActivate(){
        // A value at Integer.MAX_VALUE is reset to 0 before the increment, so it wraps to 1 rather
        // than overflowing to a negative number.
        int activateCnt = Integer.parseInt(prefs.getString("activateCnt","0"));
        if( activateCnt == Integer.MAX_VALUE ){
            activateCnt = 0;
        }
        activateCnt++;
        SharedPreferences.Editor prefsWriter = prefs.edit();
        prefsWriter.putString("activateCnt",""+activateCnt);
        prefsWriter.commit();
    }

    public int getTPActivateCnt(){
        return Integer.parseInt(prefs.getString("activateCnt","0"));
    }
	
	/**
	 * Fills in the language and currencies from the device locale on first run, and the sub
	 * currency whenever it is still empty.
	 */
	private void initTPSettings(){
        // First install setup
		if(prefs.getString("user_lang", "hoge").equals("hoge")){
			// Branch order matters: country-specific tests such as "fr_ca" and "de_ch" come before
			// the broad "fr" and "de" contains tests, which would otherwise match first.
			if(mLocaleString.equals("ja_jp") | mLocaleString.equals("ja")) {
				this.setTPUserLang("ja"); this.setTPCurrency("jpy","jpy");
			} else if(mLocaleString.contains("zh_hk")){
				this.setTPUserLang("zh-tw"); this.setTPCurrency("usd","hkd");
			} else if(mLocaleString.contains("zh_sg")){
				this.setTPUserLang("zh-cn"); this.setTPCurrency("usd","sgd");
			} else if(mLocaleString.contains("zh_cn")){
				this.setTPUserLang("zh-cn"); this.setTPCurrency("usd","cny");
			} else if(mLocaleString.contains("zh_tw")){
				this.setTPUserLang("zh-tw"); this.setTPCurrency("usd","twd");
			} else if(mLocaleString.equals("zh")) {
				this.setTPUserLang("zh-cn"); this.setTPCurrency("usd","cny");
			} else if(mLocaleString.contains("it_ch")){
				this.setTPUserLang("it"); this.setTPCurrency("eur","chf");
			} else if(mLocaleString.equals("it") | mLocaleString.equals("it_it")) {
				this.setTPUserLang("it"); this.setTPCurrency("eur","eur");
			} else if(mLocaleString.equals("ko") | mLocaleString.equals("ko_kr")) {
				this.setTPUserLang("ko"); this.setTPCurrency("usd","krw");
			} else if(mLocaleString.contains("en_gb")){
				this.setTPUserLang("en"); this.setTPCurrency("usd","gbp");
			} else if(mLocaleString.contains("en_ca")){
				this.setTPUserLang("en"); this.setTPCurrency("usd","cad");
			} else if(mLocaleString.contains("en_au")){
				this.setTPUserLang("en"); this.setTPCurrency("usd","aud");
			} else if(mLocaleString.contains("en_ie")){
				this.setTPUserLang("en"); this.setTPCurrency("eur","eur");
			} else if(mLocaleString.contains("en_nz")){
				this.setTPUserLang("en"); this.setTPCurrency("usd","nzd");
			} else if(mLocaleString.contains("fr_ca")){
				this.setTPUserLang("fr"); this.setTPCurrency("usd","cad");
			} else if(mLocaleString.contains("fr_ch")){
				this.setTPUserLang("fr"); this.setTPCurrency("eur","chf");
			} else if(mLocaleString.contains("fr")){
				this.setTPUserLang("fr"); this.setTPCurrency("eur","eur");
			} else if(mLocaleString.contains("de_ch")){
				this.setTPUserLang("de"); this.setTPCurrency("eur","chf");
			} else if(mLocaleString.contains("de")){
				this.setTPUserLang("de"); this.setTPCurrency("eur","eur");
			} else if(mLocaleString.contains("es_ar")){
				this.setTPUserLang("es"); this.setTPCurrency("usd","usd");
			} else if(mLocaleString.contains("es")){
				this.setTPUserLang("es"); this.setTPCurrency("eur","eur");
			} else if(mLocaleString.contains("ar_")){
				this.setTPUserLang("en"); this.setTPCurrency("usd","sar");
			} else if(mLocaleString.startsWith("in")){
				this.setTPUserLang("id"); this.setTPCurrency("usd","sgd");
			} else if(mLocaleString.contains("en_ms")){
				this.setTPUserLang("en"); this.setTPCurrency("usd","myr");
			} else if(mLocaleString.contains("ms")){
				this.setTPUserLang("ms"); this.setTPCurrency("usd","myr");
			} else if(mLocaleString.contains("ru")){
				this.setTPUserLang("ru"); this.setTPCurrency("usd","rub");
			} else if(mLocaleString.contains("th")){
				this.setTPUserLang("th"); this.setTPCurrency("usd","thb");
			} else if(mLocaleString.contains("pt")){
				this.setTPUserLang("pt"); this.setTPCurrency("eur","eur");
			} else if(mLocaleString.contains("pl")){
				this.setTPUserLang("pl"); this.setTPCurrency("eur","eur");
			} else if(mLocaleString.contains("nl")){
				this.setTPUserLang("nl"); this.setTPCurrency("eur","eur");
			} else {
				this.setTPUserLang("en"); this.setTPCurrency("usd","usd");
			}
		}
        // Runs on every construction, so stored settings that have a main currency but no sub
        // currency get one based on the locale.
        if(prefs.getString("currency_sub", "").equals("")){
            if(mLocaleString.equals("ja_jp") | mLocaleString.equals("ja")) {
                this.setTPCurrencySub("jpy");
            } else if(mLocaleString.contains("zh_hk")){
                this.setTPCurrencySub("hkd");
            } else if(mLocaleString.contains("zh_sg")){
                this.setTPCurrencySub("sgd");
            } else if(mLocaleString.contains("zh_cn")){
                this.setTPCurrencySub("cny");
            } else if(mLocaleString.contains("zh_tw")){
                this.setTPCurrencySub("twd");
            } else if(mLocaleString.equals("zh")) {
                this.setTPCurrencySub("cny");
            } else if(mLocaleString.contains("it_ch")){
                this.setTPCurrencySub("chf");
            } else if(mLocaleString.equals("it") | mLocaleString.equals("it_it")) {
                this.setTPCurrencySub("eur");
            } else if(mLocaleString.equals("ko") | mLocaleString.equals("ko_kr")) {
                this.setTPCurrencySub("krw");
            } else if(mLocaleString.contains("en_gb")){
                this.setTPCurrencySub("gbp");
            } else if(mLocaleString.contains("en_ca")){
                this.setTPCurrencySub("cad");
            } else if(mLocaleString.contains("en_au")){
                this.setTPCurrencySub("aud");
            } else if(mLocaleString.contains("en_ie")){
                this.setTPCurrencySub("eur");
            } else if(mLocaleString.contains("en_nz")){
                this.setTPCurrencySub("nzd");
            } else if(mLocaleString.contains("fr_ca")){
                this.setTPCurrencySub("cad");
            } else if(mLocaleString.contains("fr_ch")){
                this.setTPCurrencySub("chf");
            } else if(mLocaleString.contains("fr")){
                this.setTPCurrencySub("eur");
            } else if(mLocaleString.contains("de_ch")){
                this.setTPCurrencySub("chf");
            } else if(mLocaleString.contains("de")){
                this.setTPCurrencySub("eur");
            } else if(mLocaleString.contains("es_ar")){
                this.setTPCurrencySub("usd");
            } else if(mLocaleString.contains("es")){
                this.setTPCurrencySub("eur");
            } else if(mLocaleString.contains("ar_")){
                this.setTPCurrencySub("sar");
            } else if(mLocaleString.startsWith("in")){
                this.setTPCurrencySub("sgd");
            } else if(mLocaleString.contains("ms")){
                this.setTPCurrencySub("myr");
            } else if(mLocaleString.contains("ru")){
                this.setTPCurrencySub("rub");
            } else if(mLocaleString.contains("th")){
                this.setTPCurrencySub("thb");
            } else {
                // For locales with no specific sub currency, the main currency stored above is
                // reused.
                this.setTPCurrencySub(this.getCurrencyMain());
            }
        }
	}
	
	public String getTPUserLang(){
		// Defaults to "en" when unset, although the constructor's first-run setup normally stores
		// a language first.
		return prefs.getString("user_lang","en");
	}
	public void setTPUserLang(String v){
		SharedPreferences.Editor prefsWriter = prefs.edit();
		prefsWriter.putString("user_lang",v);
		prefsWriter.commit();
	}
	public String getCurrencyMain(){
		return prefs.getString("currency","usd");
	}
    public String getCurrencySub(){ return prefs.getString("currency_sub","usd");}
	/**
	 * Changes only the main currency and leaves the sub currency as it is.
	 */
	public void setTPCurrency(String v1){
		SharedPreferences.Editor prefsWriter = prefs.edit();
		prefsWriter.putString("currency",v1);
		prefsWriter.commit();
	}
	public void setTPCurrency(String v1, String v2){
		SharedPreferences.Editor prefsWriter = prefs.edit();
		prefsWriter.putString("currency",v1);
		prefsWriter.putString("currency_sub",v2);
		prefsWriter.commit();
	}
	public void setTPCurrencySub(String v2){
		SharedPreferences.Editor prefsWriter = prefs.edit();
		prefsWriter.putString("currency_sub",v2);
		prefsWriter.commit();
	}
	
	public String getGCMRegistrationID() {
		return prefs.getString("registration_id", "");
	}	
	public void setGCMRegistrationID(String v) {
		// The version code comes from preferences, not from the package, so it is 0 unless
		// setupPackageInfo has already stored one.
		int appVersionCode = this.getTPVersionCode();
		
		SharedPreferences.Editor prefsWriter = prefs.edit();
		prefsWriter.putString("registration_id",v);
		prefsWriter.putInt("registration_id_version_code", appVersionCode);
		prefsWriter.commit();
	}
	public int getGCMRegistrationIDVersionCode() {
		return prefs.getInt("registration_id_version_code", 0);
	}
	public int getAppVersionCode() {
		// Reads the same "versionCode" key as getTPVersionCode.
		return prefs.getInt("versionCode", 0);
	}
    public String getTPVersionName(){
        return prefs.getString("versionName","");
    }
    public int getTPVersionCode(){
        return prefs.getInt("versionCode", 0);
    }
    public long getTPFirstInstallTime(){
        return prefs.getLong("firstInstallTime", 0);
    }
    public long getTPLastUpdateTime(){
        return prefs.getLong("lastUpdateTime", 0);
    }
	/**
	 * Copies the package's version name, version code, first install time and last update time
	 * into preferences, writing all four values in one commit.
	 */
	public void setupPackageInfo(PackageInfo pinfo){
        String versionName      = this.getTPVersionName();
        int    versionCode      = this.getTPVersionCode();
        long   firstInstallTime = this.getTPFirstInstallTime();
        long   lastUpdateTime   = this.getTPLastUpdateTime();
		boolean findChange = false;
        if( !versionName.equals(pinfo.versionName) ) {
            versionName = pinfo.versionName;
            findChange = true;
        }
        if( !versionName.equals(pinfo.versionCode )) {
            versionCode = pinfo.versionCode;
            findChange = true;
        }
        if( !versionName.equals(pinfo.firstInstallTime) ) {
            firstInstallTime = pinfo.firstInstallTime;
            findChange = true;
        }
        if( !versionName.equals(pinfo.lastUpdateTime) ) {
            lastUpdateTime = pinfo.lastUpdateTime;
            findChange = true;
        }
        if( findChange == true ) {
            SharedPreferences.Editor prefsWriter = prefs.edit();
            prefsWriter.putString("versionName", versionName);
            prefsWriter.putInt("versionCode", versionCode);
            prefsWriter.putLong("firstInstallTime", firstInstallTime);
            prefsWriter.putLong("lastUpdateTime", lastUpdateTime);
            prefsWriter.commit();
        }
	}

	public void setVisitedSellStartDialog(boolean visited){
		SharedPreferences.Editor prefsWriter = prefs.edit();
		// Stored as a real boolean, unlike the string-based flags above; it defaults to false when
		// unset.
		prefsWriter.putBoolean(VISITED_SELL_START, visited);
		prefsWriter.commit();
	}

	public boolean isVisitedSellStartDialog(){
		return prefs.getBoolean(VISITED_SELL_START, false);
	}

	/*
	 * Log In Related
	 */
	private static final String LOGIN_NAME  = "login_name";
	private static final String LOGIN_EMAIL = "login_email";
	
	/*
	 * Notification Related
	 */
	private static final String POPUP_NOTIFICATION = "popup_notification";
    private static final String NOTICE_KWYWORDS    = "noticeKeywords";
    private static final String BOOKMARKS          = "bookmarks";
    private static final String WAIT_CNT_FOR_UPDATEDIALOG = "waitForUpdateDialogCnt";
    /**
     * Number of isReadyForUpdateDialog calls that return false after setUpdateDialogWait.
     */
    private static final int    MAX_WAIT_CNT_FOR_UPDATEDIALOG = 10;
	
	private static final String VIBRATION = "vibration";

	/*
	 * After signin action
	 */
	private static final String AFTER_SIGNIN_ACTION            = "after_signin_action";
	private static final String AFTER_SIGNIN_PARAMS            = "after_signin_params";
	
	private static final String INVITATION_CODE    = "invitation_code";
	
	private static final String VISITED_SELL_START = "visited_sell_start";
	/*
	 * Internal Settings
	 */
	
	private static final String DICTIONARY         = "dictionary";
	/**
	 * Used with "_" and a language code appended, giving one timestamp key for each language.
	 */
	private static final String DICTIONARY_UPDATETIME = DICTIONARY + "_updatetime";
	private static final String DICTIONARY_SELL    = "dictionary_sell";
	private static final String DICTIONARY_SELL_UPDATETIME = DICTIONARY_SELL + "_updatetime";
	
	private static final String BRANDS_JP          = "brands_jp";
	private static final String BRANDS             = "brands";
	private static final String MODELS_JP          = "models_jp";
	private static final String MODELS             = "models";
	
	private static final String EXCHANGE_RATE            = "exchange_rate";
	private static final String EXCHANGE_RATE_UPDATETIME = "exchange_rate_updatetime";

    private static final String KTMSATEIINFO = "ktmsateiinfo";
    private static final String KTMSATEIINFO_UPDATETIME = "ktmsateiinfo_updatetime";
    
    private static final String SUGGESTION_SAVED = "suggestion_saved";

	private static final String CURRENCY_SUB = "currency_sub";

    private static final String OFFERED_REVIEW_ACTIVATED_COUNT = "offered_review_activated_count";
    private static final String OFFER_NOTHANKS_COUNT           = "offer_nothanks_count";
    private static final String OFFER_REVIEW_ACCEPT            = "offer_review_accept";
	
	private static final String CURRENCY_MAIN = "currency";

}
