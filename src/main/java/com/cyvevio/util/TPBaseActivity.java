/*
 * Base activity that screens extend to share common setup. onCreate prepares the action bar with
 * an up arrow and icon, then creates the preferences wrapper, persistent cookie store, analytics
 * instance and an empty bundle, which subclasses reach through protected fields. Each onStart
 * reapplies the saved locale and asks the application to sign out an expired session, and the home
 * item finishes the activity.
 */
package com.cyvevio.util;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.CyvevioApplication;
import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPSharedPreferences;

public class TPBaseActivity extends Activity {
	protected ActionBar mActionBar;
	protected TPSharedPreferences mTPPrefs;
	protected PersistentCookieStore mCookieStore;
	protected FirebaseAnalytics mFirebaseAnalytics;
	protected Bundle mBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses need a theme that has an action bar, since getActionBar returns null
		// otherwise and the next call depends on it.
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setIcon(R.drawable.ic_action);

		mTPPrefs = new TPSharedPreferences(getBaseContext());
		mCookieStore = new PersistentCookieStore(getApplicationContext());
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mBundle = new Bundle();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start rather than once in onCreate, so coming back to the screen repeats
		// both the locale setup and the expiry check.
		mTPPrefs.setCurrentLocale(getApplicationContext());
		CyvevioApplication.getCyvevioApplication().signOutIfExpired();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
        // The up arrow enabled in onCreate arrives as the home item, and it only finishes,
        // returning to whatever activity is below rather than a fixed parent.
        case android.R.id.home:
            finish();
            retValue = true;
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
            break;
        }

        return retValue;
    }
}
