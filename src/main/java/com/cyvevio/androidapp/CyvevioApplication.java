/*
 * Holds app-wide state: a preference wrapper, a TPSharedPreferences instance and a
 * PersistentCookieStore, all created in onCreate, plus a static reference so other code can reach
 * them through getCyvevioApplication. It builds the offers-sent URL from the stored user language
 * and can sign the user out when the keep-login cookie has expired. getMyOffersSentURLString,
 * signOutIfExpired and signOut depend on initCookie having run, which onCreate does.
 */
package com.cyvevio.androidapp;

import android.app.Application;

import com.facebook.login.LoginManager;
import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPSharedPreferences;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class CyvevioApplication extends Application {

    public static final String API_HOST_WITH_SCHEME = "https://api.example";
    public static final String JP_HOST_WITH_SCHEME = "https://jp.example";

    public static final String KEEPLOGIN_COOKIE_NAME = "_utmktmkpli";

    private static CyvevioApplication msCyvevioApplication;

    private CyvevioApplicationSharedPreferences m_activity_preferences;
    private TPSharedPreferences mTPPrefs;
    private PersistentCookieStore mCookieStore;


    @Override
    public void onCreate() {
        super.onCreate();

        m_activity_preferences = new CyvevioApplicationSharedPreferences(
                getApplicationContext());

        // Static instance set here. getCyvevioApplication returns null before onCreate runs.
        msCyvevioApplication = this;

        initCookie();
    }

    public CyvevioApplicationSharedPreferences getActivitySharedPreferences() {
        return this.m_activity_preferences;
    }


    public static CyvevioApplication getCyvevioApplication() {
        return msCyvevioApplication;
    }

    public void initCookie(){
        mTPPrefs = new TPSharedPreferences(this);
        mCookieStore = new PersistentCookieStore(this);
    }

    public String getMyOffersSentURLString(){
        String lang = mTPPrefs.getTPUserLang();

        String key="";
        String baseUrl;
        if("ja".equals(lang)){
            baseUrl = JP_HOST_WITH_SCHEME;
        }else{
            baseUrl = API_HOST_WITH_SCHEME;
        }

        key = "/buyer/my_offers_sent/";

        return baseUrl+key;
    }


	   // Signs out when the first keep-login cookie with an expiry date has expired
	   public void signOutIfExpired() {
		    try{
			       List<Cookie> cookies = mCookieStore.getCookies();
            for (Cookie c : cookies) {
                if (KEEPLOGIN_COOKIE_NAME.equals(c.getName())) {
                    // A keep-login cookie with no expiry date is passed over and the loop goes on;
                    // the first one with a date ends the method whether or not it has expired.
                    if (c.getExpiryDate()!=null) {
                        if (c.getExpiryDate().getTime() < new Date().getTime()) {
                            signOut();
                        }
                        return;
					   }
				}

            }
        } catch (Throwable e) {
            // Any failure, including a null cookie store, is only printed, so callers never
            // receive an exception from this method.
            e.printStackTrace();
        }
    }


    /**
     * Clears the stored login state, then the whole cookie store, then the Facebook login.
     */
    protected void signOut(){
        mTPPrefs.logOutDo();
        mCookieStore.clear();
        LoginManager.getInstance().logOut();
    }




}
