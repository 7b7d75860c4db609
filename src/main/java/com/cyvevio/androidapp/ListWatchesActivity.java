/*
 * Shows a paged list of watch listings fetched from the server, in one mode picked from the
 * launching intent: "all", "search", "bookmark" or one of the buyer item lists. onCreate works out
 * the mode and keyword, builds the drawer, the list and the sort/filter bar, and starts background
 * refreshes of dictionaries, brand data and the FCM token. It then requests page 1 with
 * DownloadWatchesTask. Each response goes through addItemFromJson, which turns JSON items into row
 * maps in list_data, the list that il_adapter displays. Scrolling near the bottom asks for the
 * next page, while now_page_loading and mEnableMoreRequest keep to one request at a time and stop
 * after the last page; sort and filter choices live in the application shared preferences and
 * addOptionSortAndFilter adds them to the request URL.
 */
package com.cyvevio.androidapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cyvevio.androidapp.message.MessageListActivity;
import com.cyvevio.androidapp.sell.MethodChoiceActivity;
import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;
import com.cyvevio.util.GetSuggestionsTask;
import com.cyvevio.util.L;
import com.cyvevio.util.SearchContentProvider;
import com.cyvevio.util.TPUtil;
import com.cyvevio.util.TPUtilOfferReview;
import com.cyvevio.util.UpdateRegIDTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリのトップ画面となるActivity.
 * 検索対象の一覧を表示する。
 */
public class ListWatchesActivity extends Activity implements View.OnClickListener {

	// for always showing Message Badge on Menu
	private int mMessageBadgeId = 0;
	/**
	 * Floating sell button. onScroll slides it in when the list scrolls down and out when it
	 * scrolls up, and a click opens MethodChoiceActivity.
	 */
	private View mSellBtnView;
	/**
	 * Created during field initialization on the main thread, so the animation runnables posted to
	 * it run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Becomes true once addOptionsMenuMessageBadge has added the badge or share item.
	 * addItemFromJson calls that method only while this is false, so later pages add no further
	 * menu item.
	 */
	private boolean mIsHeaderMenuAttached = false;
	/**
	 * First visible row from the previous onScroll call; comparing it with the new value gives the
	 * scroll direction.
	 */
	private int mSavedFirstVisibleItem = 0;

	// to reload ListView.
	private void reloadListView() {
		// page_cnt must be 1 before the response arrives, because addItemFromJson clears list_data
		// and shows the empty-list message only for page 1. Clearing here too and notifying the
		// adapter empties the screen at once, so old rows are not shown while the request runs.
		page_cnt = 1;
		list_data.clear();
		il_adapter.notifyDataSetChanged();
		DownloadWatchesTask asyncTask = new DownloadWatchesTask();
		asyncTask.execute(page_cnt + "");
	}

	/**
	 * Language code from the preferences. Values such as "ja", "en", "zh-cn", "zh-tw" and "ko"
	 * pick the title fields, the request path prefix and the shared and FAQ links.
	 */
	String mCurrentLanguage;
	/**
	 * Currency of each row's main price. When it differs from mCurrencySub, addItemFromJson adds a
	 * price converted into the sub currency, which is also the unit of the filter prices.
	 */
	String mCurrencyMain;
	String mCurrencySub;
	/**
	 * List mode. It falls back to "all" when the intent has no "act" extra and is forced to
	 * "search" whenever a nonempty keyword was found; DownloadWatchesTask picks the request path
	 * from it.
	 */
	String mListAction;
	/**
	 * Search keyword with the characters % , " ! ? and * removed by onCreate; null when the intent
	 * brought no keyword.
	 */
	String mSearchKeyword;
	PersistentCookieStore mCookieStore;
	
	TPSharedPreferences mTPPrefs;
	
	/**
	 * Renders list_data. It holds the same ArrayList object, so rows added to list_data appear
	 * after notifyDataSetChanged.
	 */
	ImageListAdapter il_adapter; 
	/**
	 * One map per row, with string keys such as "kanri_no", "title", "desc", "jpy", "usd", "eur"
	 * and "img_url", filled by addItemFromJson.
	 */
	ArrayList<Map<String,Object>> list_data = new ArrayList<Map<String,Object>>();
	/**
	 * Turns false once a page comes back with fewer than 20 watches. This stops onScroll from
	 * asking for more pages until a later response sets it again.
	 */
	boolean mEnableMoreRequest = true;
	/**
	 * True when the stored version code changed during initPackageInfo. It forces the network
	 * dictionary refresh in onCreate.
	 */
	boolean mNewVersionInstalled = false;

	SwipeRefreshLayout mSwiperefresh;
	//for GA (Firebase Analytics)
	private FirebaseAnalytics mFirebaseAnalytics;

	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;

	private ProgressBar mainProgress;

	private SearchManager mSearchManager;
	// Sort & Filter
	private String mSortParam;
	/**
	 * Saved minimum and maximum price filters as typed, in the sub currency; an empty string means
	 * no bound.
	 */
	private String mFilterStartParam;
	private String mFilterEndParam;

	private TextView mTextViewSort;
	private TextView mTextViewFilter;
	private TextView mTextViewFeature;
	ProgressBar more_progress;

	ListView mlistView;
	/**
	 * Page number of the latest request. It is 0 until onCreate raises it to 1 for the first load.
	 * onScroll raises it before each further page, and reloadListView resets it to 1.
	 */
	private int page_cnt;
	/**
	 * 1 while a page request is running and 0 after addItemFromJson has handled the response.
	 * onScroll only starts a request when it is 0.
	 */
	private int now_page_loading;

	/**
	 * FCM registration token, read or fetched in onCreate and sent with keyword notification
	 * requests.
	 */
	String regid;
	/**
	 * Keyword taken when the notification bar is tapped. The confirmation dialog and
	 * SetNoticeByKWD both use it.
	 */
	private String kwdForNotification;
	private TextView mTextViewGetNewArrival;
	/**
	 * Translated invite promotion text, used for a drawer row and the feature bar. It is English
	 * when the dictionary lacks the word.
	 */
	private String mInvitePromoString;
	/**
	 * Count text sent by the server as "total_cnt_disp". It fills the feature bar except on the
	 * first page of the "all" list.
	 */
	private String mTotalCntDisp = "";
	/**
	 * Options menu kept from onCreateOptionsMenu, so that addOptionsMenuMessageBadge can add an
	 * item after the first page has loaded.
	 */
	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		L.d("onCreate start");		
		super.onCreate(savedInstanceState);

        //for GA (Firebase Analytics)
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The activation count drives three steps below: the splash on the first start, the sell
		// and brand refresh only after it, and disk cache clearing every 15 starts.
		mTPPrefs = new TPSharedPreferences(getBaseContext());
		// count activations; the cache is cleaned at each 15 activations.
		mTPPrefs.countUpActivate();
		new TPUtilOfferReview(this, mTPPrefs).execute();
		int activateCnt = mTPPrefs.getTPActivateCnt();
		// finish() only asks for the activity to close, so the rest of onCreate still runs,
		// including the first page request.
		if (activateCnt == 1){
			// for the first activation, show the Splash screen and finish this one.
			Intent intentSplash = new Intent(getApplicationContext(), RegisterSplashActivity.class);
			startActivity(intentSplash);
			finish();
		}

		setContentView(R.layout.activity_list_watches);

		mlistView = (ListView) findViewById(R.id.listGroup);
		// The footer is added before setAdapters calls setAdapter. It is the row without data that
		// the item click handler checks for.
		mlistView.addFooterView(getLayoutInflater().inflate(R.layout.listview_morebutton, null));
		mSwiperefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
		// The swipe spinner is hidden right away; the list refills when the page 1 response
		// arrives.
		mSwiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadListView();
				mSwiperefresh.setRefreshing(false);
			}
		});

		mTextViewGetNewArrival = (TextView)findViewById(R.id.textView_getNewArrivalNotification);
		mTextViewGetNewArrival.setBackgroundColor(Color.parseColor(getResources().getString(R.color.green_light)));
		mTextViewGetNewArrival.setGravity(Gravity.CENTER);
		mTextViewGetNewArrival.setOnClickListener(this);
		more_progress = (ProgressBar) findViewById(R.id.more_progress);
		
		mCookieStore = new PersistentCookieStore(getApplicationContext());

		//パラメータ受け取り
		Intent intent = getIntent();
		// Appending "" turns a missing extra into the text "null", which is why the mode check
		// below also compares with "null".
		mListAction = intent.getStringExtra("act") + "";
		mSearchKeyword = intent.getStringExtra("search_keyword");
		
		String brandWord = intent.getStringExtra("brand_word");
		
		// A brand word takes priority over any "search_keyword" extra and is replaced by the
		// brand's English name when TPUtil finds the brand. An unknown word leaves the keyword as
		// it was.
		if(brandWord != null) {
			TPUtil.Brands b = TPUtil.getBrandsFromBrandWord(getApplication(), brandWord);
			if(b != null) {
				mSearchKeyword = b.name_en;
			}
		}
		// Used only when no extra gave a keyword: a search intent supplies its query, and a view
		// intent supplies its data string.
		if (mSearchKeyword == null) {
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				mSearchKeyword = intent.getStringExtra(SearchManager.QUERY);
				L.d("test 11");
			} else if(Intent.ACTION_VIEW.equals(intent.getAction())){
				mSearchKeyword = intent.getDataString();
				L.d("test 12 intent.getAction() = " + intent.getAction());
			}
		}

		if (mSearchKeyword != null) {
			// The keyword later becomes part of the request path, so these characters are
			// stripped; for example "Rolex, GMT?" becomes "Rolex GMT".
			mSearchKeyword = mSearchKeyword.replace("%", "");
			mSearchKeyword = mSearchKeyword.replace(",", "");
			mSearchKeyword = mSearchKeyword.replace("\"", "");
			mSearchKeyword = mSearchKeyword.replace("!", "");
			mSearchKeyword = mSearchKeyword.replace("?", "");
			mSearchKeyword = mSearchKeyword.replace("*", "");
		}

		if (mListAction == null || mListAction.isEmpty() || mListAction.equals("null")){
			mListAction = "all";
		}

		// A nonempty keyword wins over any "act" extra, so a search always lists search results.
		if (mSearchKeyword != null && mSearchKeyword.length()>0){
			mListAction = "search";		
		}

		// initPackageInfo stores the installed package info, so a different version code after the
		// call means the app was updated since the last start.
		int APPVersionCodeBefore = mTPPrefs.getTPVersionCode();
		initPackageInfo(mTPPrefs);
		int APPVersionCodeAfter = mTPPrefs.getTPVersionCode();
		if(APPVersionCodeBefore != APPVersionCodeAfter){
			mNewVersionInstalled = true;
		}

		//Locale 設定。
		SettingActivity.setCurrentLocale(getApplicationContext(), mTPPrefs);
		// The locale is set before language and currencies are read, because the rest of onCreate
		// and every request depend on these values.
		mCurrentLanguage = mTPPrefs.getTPUserLang();
		mCurrencyMain = mTPPrefs.getCurrencyMain();
		mCurrencySub  = mTPPrefs.getCurrencySub();

		initDrawerMenu();

		//for GA (Firebase Analytics)
		Bundle bundle = new Bundle();
		if (mListAction.equals("search")){
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mSearchKeyword);
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
			
		} else {
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mListAction);
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
		}
		
		// Marking page 1 as loading keeps onScroll from starting another request during the first
		// load. page_cnt goes from 0 to 1, so addItemFromJson treats the result as the first page.
		now_page_loading = 1;
		page_cnt++;

		mainProgress = (ProgressBar) findViewById(R.id.ProgressBarListWatches);
		mainProgress.setVisibility(View.VISIBLE);
		mTextViewFeature = (TextView) findViewById(R.id.textView_feature);

		// The list stays hidden behind mainProgress until the first response, when addItemFromJson
		// shows it.
		mlistView.setVisibility(View.GONE);
		setAdapters();
		il_adapter.startLoading();
		
		Long nowTime = new Date().getTime();
		Long updateTime = mTPPrefs.getDictionaryUpdatetime();
		// With no stored update time or no saved dictionary, the dictionary bundled with the app
		// is loaded at once. Otherwise a network refresh runs when the last update is more than
		// 604800000 ms (seven days) old or a new version was installed.
		if (updateTime == 0 || ! hasDictionary()){
			setFirstDictionary();
		}
		else if (nowTime > updateTime + 604800000 || mNewVersionInstalled) { //最終アクセスが一週間以上前の場合、辞書を更新する。
			UpdateDictionaryTask updateDictionaryTask = new UpdateDictionaryTask();
			updateDictionaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Must run before the page request below, because it loads the saved sort and filter
		// values that addOptionSortAndFilter puts into the URL.
		initSortAndFilter();

		ActionBar mActionBar = getActionBar();
		Resources res = getResources();
		String actionBarTitle = mTPPrefs.getDictionaryWord("watches_list");
		mTextViewGetNewArrival.setVisibility(TextView.GONE);

		// Title per mode. For a search it is the keyword, and the new-arrival notification bar
		// appears only when that keyword is not registered yet.
		if (mListAction.equals("search")){
			actionBarTitle = mSearchKeyword;

			if (!mTPPrefs.issetNoticeKwd(mSearchKeyword)){
				String buttonText = getResources().getString(R.string.button_set_new_arrival_notification);
				mTextViewGetNewArrival.setText(mSearchKeyword + ": " + buttonText);
				mTextViewGetNewArrival.setVisibility(TextView.VISIBLE);
			}

		}
		else if (mListAction.equals("bookmark")){
			actionBarTitle = res.getString(R.string.bookmark);
		} 
		else if (mListAction.equals("items_bid")){
			actionBarTitle = mTPPrefs.getDictionaryWord("items_bid");
		} 
		else if (mListAction.equals("items_memo")){
			actionBarTitle = mTPPrefs.getDictionaryWord("items_memo");
		} 
		else if (mListAction.equals("items_win")){
			actionBarTitle = mTPPrefs.getDictionaryWord("items_win");
		} 
		else if (mListAction.equals("items_sell")){
			actionBarTitle = mTPPrefs.getDictionaryWord("items_sell");
		} 
		
		mActionBar.setTitle(actionBarTitle);

		// update the sell dictionary and the brands and models data.
		if(activateCnt > 1){
			// Reached only after the first activation. The sell dictionary and both brand and
			// model lists are then fetched on the thread pool when the sell update time is more
			// than seven days old.
			updateTime = mTPPrefs.getDictionarySellUpdatetime();
			if (nowTime > updateTime + 604800000) { //最終アクセスが一週間以上前の場合、辞書を更新する。
				UpdateDictionarySellTask updateDictionarySellTask = new UpdateDictionarySellTask();
				updateDictionarySellTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				UpdateBrandsAndModelsJaTask updateBrandsAndModelsJaTask = new UpdateBrandsAndModelsJaTask();
				updateBrandsAndModelsJaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				UpdateBrandsAndModelsTask updateBrandsAndModelsTask = new UpdateBrandsAndModelsTask();
				updateBrandsAndModelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		// The saved flag is set as soon as the task starts, not when it succeeds, so this flag
		// allows only one fetch.
		if(!mTPPrefs.hasSuggestions()){
			GetSuggestionsTask getSuggestionsTask = new GetSuggestionsTask(getApplicationContext());
			getSuggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			mTPPrefs.setSuggestionsAsSaved();
		}

		// for FCM
		regid = mTPPrefs.getGCMRegistrationID();
		// On the first start the token is only stored. Afterwards a changed token is handed to
		// UpdateRegIDTask, with the old token first and the new one second.
		if (regid.isEmpty()) {
			regid = FirebaseInstanceId.getInstance().getToken();
			mTPPrefs.setGCMRegistrationID(regid);
		}
		else{
			String new_regid = FirebaseInstanceId.getInstance().getToken();
			if (!regid.equals(new_regid)) {
				UpdateRegIDTask updateRegIDTask = new UpdateRegIDTask(getApplicationContext());
				updateRegIDTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regid, new_regid);
			}
		}

		// Page 1 of the current mode; the result reaches addItemFromJson on the main thread.
		DownloadWatchesTask downloadTask = new DownloadWatchesTask();
		downloadTask.execute("1");

		// Clears the disk cache at activation counts 30, 45, 60 and so on; the first condition
		// excludes 15 itself.
		if(activateCnt > 15 && activateCnt % 15 == 0){
			// for Cache cleaning at each 15 activations.
			DiscCache cache = new DiscCache(getApplicationContext());
			cache.clearCache();
		}
		
		mSellBtnView = findViewById(R.id.sellBtnView);
		mSellBtnView.setOnClickListener(this);
		
		// One listener handles both paging and the sell button, since both depend on the scroll
		// position.
		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page when fewer than 10 rows remain below the visible ones. For
				// example 40 rows, first visible 25 and 6 visible gives 40 < 41, so a page is
				// requested. totalItemCount includes the footer row.
				if (totalItemCount > 0 && totalItemCount < (firstVisibleItem + visibleItemCount + 10)){
					// load the next page
					L.d("mEnableMoreRequest totalItemCount=" + totalItemCount);
					// now_page_loading blocks a second request while one runs, and
					// mEnableMoreRequest stops after the last page. page_cnt rises before the task
					// starts, so addItemFromJson sees the new page number.
					if(now_page_loading == 0 && mEnableMoreRequest){
						now_page_loading = 1;
						more_progress.setVisibility(View.VISIBLE);
						page_cnt++;
						DownloadWatchesTask asyncTask = new DownloadWatchesTask();
						asyncTask.execute(page_cnt + "");
					}
				}
				// Scrolling down shows the sell button and scrolling up hides it. The visibility
				// checks keep the animation from restarting on every scroll event.
				if (mSavedFirstVisibleItem < firstVisibleItem){
					if(mSellBtnView.getVisibility() == View.GONE){
						mHandler.postDelayed(new Runnable(){
							@Override
							public void run() {
								Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sellbtn_slide_in_right);
								mSellBtnView.startAnimation(animation);
								mSellBtnView.setVisibility(View.VISIBLE);
								mHandler.removeCallbacks(runnableSellBtn);
								mHandler.postDelayed(runnableSellBtn, 0);
							}
						}, 0);
					}
				} else if(mSavedFirstVisibleItem > firstVisibleItem){
					if(mSellBtnView.getVisibility() == View.VISIBLE){
						mHandler.postDelayed(new Runnable(){
							@Override
							public void run() {
								Animation outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sellbtn_slide_out_right);
								mSellBtnView.startAnimation(outAnimation);
								mSellBtnView.setVisibility(View.GONE);
								mHandler.removeCallbacks(runnableSellBtn);
								mHandler.postDelayed(runnableSellBtn, 0);
							}
						}, 0);
					}
				}
			  mSavedFirstVisibleItem = firstVisibleItem;
			}
		});

		// text for the Invite & Coupon promotion.
		mInvitePromoString = mTPPrefs.getDictionaryWord("wrd_menu_invite_and_get_discount");
		// When the lookup result still contains its own key, the dictionary is treated as lacking
		// the word and English text is used instead.
		if(mInvitePromoString.contains("wrd_menu_invite_and_get_discount")){
			mInvitePromoString = "Get discount coupons for free!";
		}

		// A submitted search query is saved to the recent-suggestions provider so it can be
		// offered again.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		    String query = intent.getStringExtra(SearchManager.QUERY);
		    final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
		            SearchContentProvider.AUTHORITY, SearchContentProvider.MODE);
		    suggestions.saveRecentQuery(query, null);
		    L.d("Saved query=" + query);
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the drawer is rebuilt with the current login state after
		// returning from sign-in or settings.
		mTPPrefs.setCurrentLocale(getApplicationContext());
		setDrawerMenu();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Facebook app event logging is activated here and deactivated in onPause, so it covers
        // only the time this screen is in front.
        AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        AppEventsLogger.deactivateApp(this);
	}

	private void initPackageInfo(TPSharedPreferences prefs){
		try {
			PackageInfo packageInfo;
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			//辞書の上げなおしが必要かどうかのチェックをする
			int currentVersionCode = prefs.getAppVersionCode();
			// The stored version code is compared with the installed one before setupPackageInfo
			// overwrites it. A mismatch reloads the bundled dictionary.
			int newVersionCode = packageInfo.versionCode;
			if (currentVersionCode != newVersionCode) {
				setFirstDictionary();
			}
			prefs.setupPackageInfo(packageInfo);

		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	private void initDrawerMenu() {
		// Header and footer are added only here, once from onCreate. setDrawerMenu only swaps the
		// adapter, so running it on each start does not stack headers.
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		ListView mDrawerList = (ListView)findViewById(R.id.left_drawer);

		// ヘッダー　フッターを追加
		mDrawerList.addHeaderView(LayoutInflater.from(this).inflate(R.layout.drawer_header, null));
		mDrawerList.addFooterView(LayoutInflater.from(this).inflate(R.layout.drawer_footer, null));
		
		TextView drawer_txt= (TextView)findViewById(R.id.drawer_footer_text);
		drawer_txt.setText("Version " + mTPPrefs.getTPVersionName());

		// The toggle's callbacks add nothing. onPostCreate syncs its icon, and
		// onOptionsItemSelected hands it the home button taps.
		mDrawerToggle = new ActionBarDrawerToggle(
				this, mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.drawer_open,
				R.string.drawer_close) {
					@Override
					public void onDrawerClosed(View view) {
					}
					@Override
					public void onDrawerOpened(View drawerView) {
					}
					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {
						super.onDrawerSlide(drawerView, slideOffset);
					}

					@Override
					public void onDrawerStateChanged(int newState) {
					}
		};

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.ic_action);

	}

	private void setDrawerMenu() {
		ListView mDrawerList = (ListView)findViewById(R.id.left_drawer);

		// Rows come from the menu name resource and the icon array by index. Index 1 appears only
		// when logged out, index 2 only when logged in, and the invite promotion goes before index
		// 8. With nine names this gives nine rows at drawer positions 1 to 9, after the header at
		// 0: home, the login-dependent row, bookmark, messages, brands, sell, settings, promotion
		// and index 8, matching DrawerItemClickListener.
		String[] menu = getResources().getStringArray(R.array.menu_names);
		int[] menu_ic = {R.drawable.ic_home, R.drawable.ic_voice, R.drawable.ic_voice, 
				R.drawable.ic_bookmark_on, R.drawable.ic_action_unread, R.drawable.ic_brands, 
				R.drawable.ic_camera, R.drawable.ic_settings, R.drawable.ic_info};
		DrawerItem[] mDrawerItems = new DrawerItem[menu.length];

		int menu_cnt = 0;
		for(int i = 0; i < menu.length; i++){
			if( i == 1 & mTPPrefs.isLogIn()){
				// skipped while logged in
			}
			else if( i == 2 & ! mTPPrefs.isLogIn()){
				// skipped while logged out
			}
			else{
				// the promotion item is inserted before the 9th menu item
				if(i == 8 ){
					mDrawerItems[menu_cnt] = new DrawerItem(R.drawable.ic_dollar_64x64, mInvitePromoString);
					menu_cnt++;
				}
				mDrawerItems[menu_cnt] = new DrawerItem(menu_ic[i], menu[i]);
				menu_cnt++;			
			}
		}
		mDrawerList.setAdapter(new CustomArrayAdapter(this, mDrawerItems));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Syncing after the activity state is restored makes the drawer icon match whether the
	    // drawer is open.
	    mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	protected void setAdapters() {

		String[] from_template = new String[] {};
		int[] to_template = new int[] {};

		// The adapter keeps the list_data reference and the currencies it labels prices with.
		il_adapter = new ImageListAdapter(this, list_data, R.layout.listview_one_line, from_template, to_template);
		il_adapter.setCurrencyMain(mCurrencyMain);
		il_adapter.setCurrencySub(mCurrencySub);
		mlistView.setAdapter(il_adapter);

		mlistView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						// Rows are the maps built by addItemFromJson; "kanri_no" identifies the
						// item for WatchShow.
						// The footer row (the paging progress) has no item.
						Object row = mlistView.getItemAtPosition(pos);
						if (row == null) return;
						String kanriNo = ((HashMap<String,Object>)row).get("kanri_no").toString();
						Intent i = new Intent(getApplicationContext(), WatchShow.class);
						i.putExtra("kanri_no",kanriNo);
						// The detail screen always gets a keyword extra, empty when this list is
						// not a search.
						if (mSearchKeyword == null){
							i.putExtra("search_keyword","");
						}
						else{
							i.putExtra("search_keyword",mSearchKeyword);
						}
						startActivity(i);
					}
				});
	}

	@Override
	public void onClick(View v) {

		L.d("onClicked");

		// mMessageBadgeId stays 0 until the badge action view is created, so this branch only
		// serves that view; every other view id goes to the switch.
		if(mMessageBadgeId == v.getId()){
			Intent i = new Intent(getApplicationContext(), MessageListActivity.class);
			startActivity(i);
		} else {
			Intent i;
			switch (v.getId()) {
				case R.id.sellBtnView:
					i = new Intent(getApplicationContext(), MethodChoiceActivity.class);
					startActivity(i);
					break;
				case R.id.textView_feature:
					i = new Intent(getApplicationContext(), CouponActivity.class);
					startActivity(i);
					break;
				case R.id.textView_getNewArrivalNotification:
					// The notification bar is only made visible in search mode. The keyword taken
					// here is what the dialog and the request use.
					if (mListAction.equals("search")){
						kwdForNotification = mSearchKeyword;
						showSetKwdDialog();
					}				
					break;
				default:
					break;
			}
		}
	}
	//for always showing Message Badge on Menu
	public void addOptionsMenuMessageBadge(int msgCnt){
		MenuItem target;
		// Adds the message badge with the unread count when there are unread messages and no badge
		// yet; otherwise it adds a share item. Both use item id 1, the same id as the search item.
		if(msgCnt > 0 && mMessageBadgeId == 0){
			target = mMenu.add(Menu.NONE, 1, Menu.NONE, "message");
			target.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			MenuItemCompat.setActionView(target, R.layout.menu_message_badge_icon);
			View view = MenuItemCompat.getActionView(target);
			view.setOnClickListener(this);
			mMessageBadgeId = view.getId();
			TextView messageCountLabel = (TextView) view.findViewById(R.id.message_count);
			messageCountLabel.setText(String.valueOf(msgCnt));
		} else {
			
			target = mMenu.add(Menu.NONE, 1, Menu.NONE, "share");
			target.setIcon(android.R.drawable.ic_menu_share);
			target.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			MenuItem.OnMenuItemClickListener shareListener = new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
	            	try {
	            	    Intent intent = new Intent();
	            	    intent.setAction(Intent.ACTION_SEND);
	            	    intent.setType("text/plain");

	            	    String shareString;
	            	    
	            	    // share only the site URL for the current language
						if (mCurrentLanguage.equals("ja")){
							shareString = "https://watchmarket-jp.example/";
						}
						else if (mCurrentLanguage.equals("en")){
							shareString = "https://watchmarket.example/";
						}
						else{
							shareString = "https://watchmarket.example/" + mCurrentLanguage + "/";
						}
	            		
	            		intent.putExtra(Intent.EXTRA_TEXT, shareString);
	            	    startActivity(intent);
	            	}
	            	catch(Exception e) {
	            	}
					return true;
				}
			};

			target.setOnMenuItemClickListener(shareListener);
		}
		super.onCreateOptionsMenu(mMenu);
		mIsHeaderMenuAttached = true;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that addOptionsMenuMessageBadge can add to this menu once the first page has
		// loaded.
		mMenu = menu;

		MenuItem target;
		target = menu.add(Menu.NONE, 1, Menu.NONE, "search");
		target.setIcon(android.R.drawable.ic_menu_search);
		target.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		target.setActionView(R.layout.fragment_search);

		// findItem(1) returns the search item just added, since it is the only item with id 1 at
		// this point.
		final MenuItem searchItem =  menu.findItem(1);
		final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
		
		mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		// Fixed brand names, shown before typing and appended after the provider suggestions while
		// typing.
		final List<String> suggestionsBrand = new ArrayList<String>();
		suggestionsBrand.add("Rolex");
		suggestionsBrand.add("Omega");
		suggestionsBrand.add("Panerai");
		suggestionsBrand.add("Breitling");
		suggestionsBrand.add("IWC");
		suggestionsBrand.add("Grand Seiko");
		suggestionsBrand.add("Cartier");
		suggestionsBrand.add("Tudor");
		suggestionsBrand.add("Tagheuer");
		suggestionsBrand.add("Zenith");
		suggestionsBrand.add("Patek Philippe");
		suggestionsBrand.add("Breguet");
		suggestionsBrand.add("Hublot");

		final CursorAdapter suggestionAdapter = new SimpleCursorAdapter(this, R.layout.listview_item_search_suggestions, null, new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 }, new int[] { android.R.id.text1 }, 0);
		
		searchView.setSearchableInfo(mSearchManager.getSearchableInfo(getComponentName()));
		searchView.setSuggestionsAdapter(suggestionAdapter);
		
		// suggestionList
		final String[] columns = new String[] { BaseColumns._ID,
			    SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA };

		// Each row holds an _ID, the display text and the intent data. Both text columns carry the
		// brand name, so choosing a suggestion passes that exact name on.
		MatrixCursor cursor = new MatrixCursor(columns);
		for (int i=0; i<suggestionsBrand.size(); i++) {
			String[] tmp = {Integer.toString(i), suggestionsBrand.get(i), suggestionsBrand.get(i)};
			cursor.addRow(tmp);
		}
		suggestionAdapter.swapCursor(cursor);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				L.d("onQueryTextSubmitted.");
				// A submit opens a new instance of this activity with the keyword as
				// "search_keyword". Returning false leaves the SearchView free to run its own
				// default submit action as well.
				Intent intent = new Intent(getApplicationContext(), ListWatchesActivity.class);
				intent.putExtra("search_keyword", s);
				startActivity(intent);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				List<String> suggestions = new ArrayList<String>();
				SearchContentProvider searchContentProvider = new SearchContentProvider();
				// The provider is only asked for nonempty text, so clearing the box leaves just
				// the fixed brand list. A new cursor is built and swapped in on every change.
				if(s.length() > 0){
					suggestions = searchContentProvider.getSuggestions(getApplicationContext(), s, mCurrentLanguage);
				}				
				
				final String[] columns = new String[] { BaseColumns._ID,
					    SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA };
			            
				MatrixCursor cursor = new MatrixCursor(columns);
				int i;
				for (i=0; i<suggestions.size(); i++) {
					String[] tmp = {Integer.toString(i), suggestions.get(i), suggestions.get(i)};
					cursor.addRow(tmp);
				}
				for (i=0; i<suggestionsBrand.size(); i++) {
					String[] tmp = {Integer.toString(i), suggestionsBrand.get(i), suggestionsBrand.get(i)};
					cursor.addRow(tmp);
				}
				
				L.d("test newText="+ s + ", suggestions=" + suggestions.toString() + ", suggestionsBrand=" + suggestionsBrand.toString());
				suggestionAdapter.swapCursor(cursor);
				return true;
			}
		});

		// Fills the box with the current keyword without submitting it again.
		if (mListAction.equals("search")){
			searchView.setQuery(mSearchKeyword, false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		L.d("menu tapped. id= " + id);
		// Settings opens SettingActivity. Other items go to the drawer toggle first, which takes
		// the home button tap.
		if (id == R.id.action_settings) {
			
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			return true;
		}
		else if (mDrawerToggle.onOptionsItemSelected(item)) {
	          return true;
	    }
		else{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fetches one page for the current mode on a background thread. params[0] is the page number
	 * as text, for example "2", which becomes "2/" at the end of the path.
	 */
	public class DownloadWatchesTask extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(String... params) {
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);			
			
			String pageStr = "";
			if(params[0] != ""){
				pageStr = params[0] + "/";
			}
			
			// Bookmarks are kept on the device, so every saved item number is posted as a repeated
			// "kanri_nos[]" parameter.
			if (mListAction.equals("bookmark")) {
				tpDefaultHttpClient.setPostRequest("/bookmarks_api/" + pageStr);
	        	
	        	List<String> bookmarks = mTPPrefs.getAllBookmark();
	        	
	        	for (int i = 0; i < bookmarks.size(); i++) {
	        		tpDefaultHttpClient.addRequestParameter("kanri_nos[]", bookmarks.get(i));
				}
			} else if (mListAction.equals("items_bid")) {
				// The bid, memo and win lists also send the page as a "page" parameter; the sell
				// list has it only in the path.
				tpDefaultHttpClient.setPostRequest("/buyer/listitems/bid/" + pageStr);
				tpDefaultHttpClient.addRequestParameter("page", params[0]);
			} else if (mListAction.equals("items_memo")) {
				tpDefaultHttpClient.setPostRequest("/buyer/listitems/memo/" + pageStr);
				tpDefaultHttpClient.addRequestParameter("page", params[0]);
			} else if (mListAction.equals("items_win")) {
				tpDefaultHttpClient.setPostRequest("/buyer/listitems/win/" + pageStr);
				tpDefaultHttpClient.addRequestParameter("page", params[0]);
			} else if (mListAction.equals("items_sell")) {
				tpDefaultHttpClient.setPostRequest("/buyer/listitems/sell/" + pageStr);
			} else if (mListAction.equals("search")) {
				// the keyword goes into the path, so "*", "-" and spaces are percent-encoded too
				String searchKeywordEncoded = mSearchKeyword;
				
				try {
					// URLEncoder turns a space into "+" and leaves "*" and "-" unchanged, so these
					// are rewritten. "Grand Seiko" gives "Grand+Seiko" and then "Grand%20Seiko";
					// "Rolex-GMT" gives "Rolex%2dGMT". A typed "+" is already "%2B" and is not
					// touched. If encoding fails, the raw keyword is used.
					searchKeywordEncoded = URLEncoder.encode(searchKeywordEncoded, "UTF-8");
					searchKeywordEncoded = searchKeywordEncoded.replace("*", "%2a");
					searchKeywordEncoded = searchKeywordEncoded.replace("-", "%2d");
					searchKeywordEncoded = searchKeywordEncoded.replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
				}
				String pathAndOpt = "/search/" + searchKeywordEncoded + "/" + pageStr;
				// Only the search and "all" requests carry the sort and filter options.
				tpDefaultHttpClient.setPostRequest(addOptionSortAndFilter(pathAndOpt, mCurrencyMain, mCurrencySub));
			} else {
				String pathAndOpt = "/items_all/" + pageStr;
				tpDefaultHttpClient.setPostRequest(addOptionSortAndFilter(pathAndOpt, mCurrencyMain, mCurrencySub));
				// The "all" list also posts the FCM token when one is stored, together with the
				// main currency.
				if( !mTPPrefs.getGCMRegistrationID().equals("")){
					tpDefaultHttpClient.addRequestParameter("registration_id", mTPPrefs.getGCMRegistrationID());
				}
				tpDefaultHttpClient.addRequestParameter("user_currency_main", mTPPrefs.getCurrencyMain());
			}
			// If the result is null, addItemFromJson fails on its first read and logs it in its
			// catch, and the page is then handled as empty.
			JSONObject rootObject = tpDefaultHttpClient.execute();
			tpDefaultHttpClient.shutdown();
			return rootObject;
		}

		@Override
		protected void onPostExecute(JSONObject rootObject) {
			// Runs on the main thread, so addItemFromJson can touch views and list_data directly.
			addItemFromJson(rootObject);
		}    	
	}

	protected void addItemFromJson(JSONObject rootObject){

		// The arrays start empty so the view updates after the try block still work when the
		// response is missing or fails to parse; watchArray.length() is then 0.
		JSONArray watchArray = new JSONArray();
		JSONArray watchPromotionArray = new JSONArray();
		JSONArray mergedArray = new JSONArray();
		JSONObject exchangeRateJson = null;
		JSONArray pricedataArray = new JSONArray();

		// Page 1 replaces the list and later pages append to it.
		if(page_cnt == 1)
			list_data.clear();
		try {
			String error = rootObject.getString("error");
			// "0" is a normal result. "1" still lists the items but first offers the update dialog
			// when the preferences allow it. Any other value shows the server's message and adds
			// no rows.
			if (error.equals("0")) {
				watchArray = rootObject.getJSONArray("watches");
				watchPromotionArray = rootObject.getJSONArray("watches_promotion");
				//For Debug.
				L.d("Length of PromotionArray =" + watchPromotionArray.length());
				if (rootObject.has("exchange_rate")){
					exchangeRateJson = rootObject.getJSONObject("exchange_rate");
				}
				if(rootObject.has("pricedata")){
					pricedataArray = rootObject.getJSONArray("pricedata");
				}
				if(rootObject.has("total_cnt_disp")){
					mTotalCntDisp = rootObject.getString("total_cnt_disp");
				}
			} else if (error.equals("1")) {
				// the app is outdated: offer the update
				if (mTPPrefs.isReadyForUpdateDialog()){	
					showUpdateAlertDialog();
				}
				watchArray = rootObject.getJSONArray("watches");
				watchPromotionArray = rootObject.getJSONArray("watches_promotion");
				if (rootObject.has("exchange_rate")){
					exchangeRateJson = rootObject.getJSONObject("exchange_rate");
				}
			} else {
				L.d("error = " + error);
				String eMsg;
				if (rootObject.has("error_message")){
					eMsg = rootObject.getString("error_message");
				}
				else{
					eMsg = "No error message found.";
				}
				showAlertDialog("", eMsg);
			}

			try{
				if (exchangeRateJson != null){
					// Rates are saved only when both usd and eur are positive, so a partial or
					// zero table never replaces the stored one. Read errors here are ignored and
					// the list still fills.
					if( exchangeRateJson.getDouble("usd") > 0 && exchangeRateJson.getDouble("eur") > 0){
						mTPPrefs.saveExchangeRate(exchangeRateJson);
					}				
				}
			}
			catch (JSONException | NullPointerException e){
				
			}
			
			JSONObject promo2 = null;
			// mix two random promotion items into the list
			if(mListAction.equals("all") && watchPromotionArray.length() > 2 && watchArray.length() > 4){
				// In the "all" list, with more than 2 promotions and more than 4 watches, two
				// different promotions are drawn at random. The first goes before all watches and
				// the second after the tenth watch, so pages with 5 to 9 watches get only the
				// first. This happens on every page of the "all" list, not only page 1.
				Random rnd = new Random();
				int rand1 = rnd.nextInt(watchPromotionArray.length());
				JSONObject promo1 = watchPromotionArray.getJSONObject(rand1);
				promo1.put("is_promotion", "1");
				mergedArray.put(promo1);
				int rand2;
				// Keeps drawing until the index differs from rand1; with at least three promotions
				// another index always exists.
				do{
					rand2 = rnd.nextInt(watchPromotionArray.length());
				}while(rand2 == rand1);
				promo2 = watchPromotionArray.getJSONObject(rand2);
				promo2.put("is_promotion", "1");
			}

			if(mListAction.equals("all")){
				for(int i = 0; i < watchArray.length(); i++){
					JSONObject tmp1 = watchArray.getJSONObject(i);
					tmp1.put("is_promotion", "0");
					mergedArray.put(tmp1);
					if(i == 9 && promo2 != null)
						mergedArray.put(promo2);
				}
			}
			else{
				for(int i = 0; i < watchArray.length(); i++){
					JSONObject tmp1 = watchArray.getJSONObject(i);
					tmp1.put("is_promotion", "0");
					mergedArray.put(tmp1);
				}
			}

			// Each merged item becomes one row map. "is_promotion" is "1" for an inserted
			// promotion and "0" for a regular watch.
			for(int i = 0; i < mergedArray.length(); i++){
				JSONObject jsonObject = mergedArray.getJSONObject(i);

				String kanriNo = jsonObject.getString("kanri_no");
				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("kanri_no", kanriNo);
				map.put("is_promotion", jsonObject.getString("is_promotion"));

				// The bookmark flag comes from the bookmarks saved on the device, not from the
				// response.
				if (mTPPrefs.issetBookmark(kanriNo)) {
					map.put("is_bookmark", "1");
				} else {
					map.put("is_bookmark", "0");
				}
				String model_en = jsonObject.getString("model_en");
				// Only names longer than one character get a capital first letter, for example
				// "daytona" becomes "Daytona".
				if(model_en.length() > 1){
					// capitalize the first letter
					model_en = model_en.substring(0, 1).toUpperCase() + model_en.substring(1);
				}
				
				// English title by default. "ja" uses the Japanese brand and model fields.
				// "zh-cn", "zh-tw" and "ko" use their own brand name with the English model, and
				// fall back to the English brand when the local name is empty (for "ko" also when
				// it is missing).
				String watch_title = jsonObject.getString("brandname_en") + " " + model_en + " " + jsonObject.getString("ref");
				if (mCurrentLanguage.equals("ja")){
					watch_title = jsonObject.getString("brandname") + " " + jsonObject.getString("model") + " " + jsonObject.getString("ref");	
				}
				else if (mCurrentLanguage.equals("zh-cn")){
					String brandname_cn = jsonObject.getString("brandname_cn");
					if(brandname_cn.isEmpty()){
						brandname_cn = jsonObject.getString("brandname_en");
					}
					watch_title = brandname_cn + " " + model_en + " " + jsonObject.getString("ref");	
				}
				else if (mCurrentLanguage.equals("zh-tw")){
					String brandname_tw = jsonObject.getString("brandname_tw");
					if(brandname_tw.isEmpty()){
						brandname_tw = jsonObject.getString("brandname_en");
					}
					watch_title = brandname_tw + " " + model_en + " " + jsonObject.getString("ref");	
				}
				else if (mCurrentLanguage.equals("ko")){
					String brandname_ko = jsonObject.getString("brandname_en");
					if(jsonObject.has("brandname_ko")){
						String brandname_ko_buf = jsonObject.getString("brandname_ko");
						if(!brandname_ko_buf.isEmpty()){
							brandname_ko = brandname_ko_buf;
						}
					}
					watch_title = brandname_ko + " " + model_en + " " + jsonObject.getString("ref");	
				}
				map.put("title", watch_title);

				String desc_str = "";
				// Paper values other than 0 and 9 add the guarantee word; box values other than 0
				// and 3 add the box word. Paper 1 with box 1 gives both words separated by a
				// space, while the box word alone keeps a leading space.
				int paper = Integer.parseInt(jsonObject.getString("paper"));
				if (paper != 0 && paper != 9) {
					desc_str += mTPPrefs.getDictionaryWord("guarantee");
				}
				int box   = Integer.parseInt(jsonObject.getString("box"));
				if (box != 0 && box != 3) {
					desc_str += " " + mTPPrefs.getDictionaryWord("box");
				}
				map.put("desc", desc_str);

				// Condition and item type labels are looked up in the saved options for the
				// current language. The raw item type code is kept as well.
				map.put("cond", mTPPrefs.getKtmsateiinfo("condition_short", jsonObject.getString("condition"), mCurrentLanguage));
				map.put("item_type_str", mTPPrefs.getKtmsateiinfo("item_type", jsonObject.getString("item_type"), mCurrentLanguage));
				map.put("item_type", jsonObject.getString("item_type"));

				JSONObject myBidObj = null;
				// The user's own bid for this item comes from "pricedata"; if several entries
				// match, the last one is used.
				for (int i2 = 0; i2 < pricedataArray.length(); i2++){
						JSONObject pricedataObject = pricedataArray.getJSONObject(i2);
						if( pricedataObject.getString("kanri_no").equals(kanriNo) ){
							myBidObj = pricedataObject;
						}
				}
				
				if(myBidObj != null){
					String bid_price_jpy = myBidObj.getString("price");
					String bid_price_fg = myBidObj.getString("w_price");
					String bid_currency = myBidObj.getString("w_currency");

					String my_price;

					// A w_price of "0" shows the yen price, for example price "120000" gives
					// "120000 JPY". Otherwise w_price and w_currency are joined, for example "1000
					// usd".
					if (bid_price_fg.equals("0")){
						my_price = bid_price_jpy + " JPY";
					} else {
						my_price = bid_price_fg + " " + bid_currency;
					}
					map.put("my_price",     my_price);
				} else {
					map.put("my_price",     "");
				}

				String status_str = "";
				// Only the win and sell lists show a process status; other modes store an empty
				// string.
				if (mListAction.equals("items_win")) {
					status_str = mTPPrefs.getKtmsateiinfo("ktm_auction_process", jsonObject.getString("ktm_auction_process"),mCurrentLanguage);
				} else if (mListAction.equals("items_sell")) {
					status_str = mTPPrefs.getKtmsateiinfo("ktm_sell_process",     jsonObject.getString("ktm_sell_process"), mCurrentLanguage);
				}
				map.put("status",       status_str);
				
				String lasttime 		= jsonObject.getString("lasttime");
				map.put("lasttime", 	lasttime);
				
				NumberFormat nfNum = NumberFormat.getNumberInstance();
				
				// the highest bid, or the start price while there is no bid
				int price_usd = Integer.parseInt(jsonObject.getString("nyuusatsu_maxprice_usd"));
				// Each price is the highest bid, or the start price when the highest bid is 0.
				// Integer.parseInt throws on a non-integer and the outer catch ends the loop: rows
				// added earlier stay, and the rest of the page is dropped.
				if (price_usd == 0){
					price_usd = Integer.parseInt(jsonObject.getString("start_price_usd"));
				}
				map.put("usd", TPUtil.getCurrencyMarkShort("usd") + nfNum.format(price_usd));

				int price_eur = Integer.parseInt(jsonObject.getString("nyuusatsu_maxprice_eur"));
				if (price_eur == 0){
					price_eur = Integer.parseInt(jsonObject.getString("start_price_eur"));
				}
				map.put("eur", TPUtil.getCurrencyMarkShort("eur") + nfNum.format(price_eur));
				
				int price_jpy;
				price_jpy = Integer.parseInt(jsonObject.getString("nyuusatsu_maxprice"));
				int start_price_jpy;
				start_price_jpy = Integer.parseInt(jsonObject.getString("start_price"));
				if (price_jpy == 0){
					price_jpy = start_price_jpy;
				}
				map.put("jpy", TPUtil.getCurrencyMark("jpy") + nfNum.format(price_jpy));

				int old_start_price_jpy = Integer.parseInt(jsonObject.getString("old_start_price"));
				
				// Flagged as discounted when the current start price is below the old one, for
				// example 90000 against 100000.
				if (start_price_jpy < old_start_price_jpy){
					map.put("discounted", "1");
				}
				else{
					map.put("discounted", "0");
				}

				// price converted into the sub currency
				map.put("exchangeCurrency", "");
				// The sub price is price × rate(main) / rate(sub), rounded; 1000 × 1.5 / 1.2 gives
				// 1250. Only a "usd" or "eur" main currency is converted; any other main currency
				// leaves 0, and equal currencies leave the empty string.
				if (!mCurrencyMain.equals(mCurrencySub)) {
					long price_sub = 0;
					double rate_main = mTPPrefs.getExchangeRate(mCurrencyMain);
					double rate_sub  = mTPPrefs.getExchangeRate(mCurrencySub);
					if (mCurrencyMain.equals("usd")){
						double x = price_usd * rate_main / rate_sub;
						price_sub = Math.round(x);
					} else if (mCurrencyMain.equals("eur")){
						double x = price_eur * rate_main / rate_sub;
						price_sub = Math.round(x);
					}
					map.put("exchangeCurrency", TPUtil.getCurrencyMark(mCurrencySub) + nfNum.format(price_sub));
				}

				String imgurl = TPUtil.getImageUrl(jsonObject.getString("imgurl_6"));
				map.put("img_url", imgurl);
				
				list_data.add(map);

			}
			// Each "all" page carries the unread count, but mIsHeaderMenuAttached lets only the
			// first successful page add the menu item. mMenu must already be set by
			// onCreateOptionsMenu.
			if (mListAction.equals("all") && ! mIsHeaderMenuAttached){
				addOptionsMenuMessageBadge(Integer.parseInt(rootObject.getString("unread_message_cnt")) );
			}			
		} catch (Exception e) {
			L.e("error=" + e.getMessage(), e);
		}

		// Runs only when this page had watches. The first page of "all" shows the invite
		// promotion, which onClick turns into CouponActivity. Other pages and modes show the
		// server's count in gray, without a click action, when that text is nonempty.
		if (watchArray.length() > 0){
			if(page_cnt == 1 && mListAction.equals("all")) {
				mTextViewFeature.setText(mInvitePromoString);
				mTextViewFeature.setBackgroundColor(Color.parseColor(getResources().getString(R.color.green_light)));
				mTextViewFeature.setOnClickListener(this);
				mTextViewFeature.setVisibility(TextView.VISIBLE);
			}
			else{
				if(mTotalCntDisp.length() > 0){
					mTextViewFeature.setText(mTotalCntDisp);
					mTextViewFeature.setBackgroundColor(Color.parseColor(getResources().getString(R.color.darkgray)));
					mTextViewFeature.setOnClickListener(null);
					mTextViewFeature.setVisibility(TextView.VISIBLE);
				}
			}
		}

		TextView txtComment = (TextView)findViewById(R.id.textViewAfterListView);
		// An empty first page shows the no-data toast, plus the no-bookmarks text in bookmark
		// mode. The list is made visible in both branches.
		if (page_cnt == 1 && watchArray.length() == 0){
			if (mListAction.equals("bookmark")) {
				txtComment.setText(R.string.message_no_bookmarks);
				txtComment.setVisibility(TextView.VISIBLE);
			}

			mlistView.setVisibility(View.VISIBLE);
			Toast.makeText(this, R.string.message_no_data, Toast.LENGTH_LONG).show();
		}
		else{
			mlistView.setVisibility(View.VISIBLE);
		}
		// a page with less than 20 items is the last one
		if (watchArray.length() < 20) {
			// A full page has 20 watches, so fewer means no more pages: 20 keeps paging on, while
			// 19, an empty page or a failed response turns it off.
			mEnableMoreRequest = false;
			L.d("mEnableMoreRequest = false, watchArray.length()=" + watchArray.length() + ", page_cnt=" + page_cnt + ", now_page_loading=" + now_page_loading + ", list_data.size()=" + list_data.size());
		} else {
			mEnableMoreRequest = true;
			L.d("mEnableMoreRequest = true, watchArray.length()=" + watchArray.length() + ", page_cnt=" + page_cnt + ", now_page_loading=" + now_page_loading + ", list_data.size()=" + list_data.size());
		}
		// Runs after every response, good or not. now_page_loading returns to 0 so onScroll may
		// request again, and both progress bars are hidden.
		il_adapter.finishLoading();
		il_adapter.notifyDataSetChanged();
		now_page_loading = 0;
		more_progress.setVisibility(View.GONE);
		mainProgress.setVisibility(View.GONE);
	}

	// Sort & Filter
	private void setSortParam(String param){
		// Field and preference are set together. The next request reads the field, and
		// initSortAndFilter reads the preference on later launches.
		CyvevioApplicationSharedPreferences pref = CyvevioApplication.getCyvevioApplication().getActivitySharedPreferences();
		mSortParam = param;
		//Active Sort Param
		pref.putString(CyvevioApplicationSharedPreferences.KeySearchOptSort, param);
	}

	/**
	 * The prices are stored with the sub currency they were entered in, so
	 * updateOptFilterPreferenceAboutCurrency can convert them later.
	 */
	private void setFilterSortParam(String paramMin, String paramMax){
		CyvevioApplicationSharedPreferences pref = CyvevioApplication.getCyvevioApplication().getActivitySharedPreferences();
		mFilterStartParam = paramMin;
		//Active Start Param
		pref.putString(CyvevioApplicationSharedPreferences.KeySearchOptFilterMinPrice, paramMin);
		mFilterEndParam = paramMax;
		//Active End Param
		pref.putString(CyvevioApplicationSharedPreferences.KeySearchOptFilterMaxPrice, paramMax);
		// The current sub currency is saved as the unit of both prices, even when they are
		// cleared.
		pref.putString(CyvevioApplicationSharedPreferences.KeySearchOptFilterCurrency, mCurrencySub);
	}

	// converts the saved filter prices when the sub currency has changed
	private void updateOptFilterPreferenceAboutCurrency(){
		CyvevioApplicationSharedPreferences pref = CyvevioApplication.getCyvevioApplication().getActivitySharedPreferences();
		String minSrc = pref.getString(CyvevioApplicationSharedPreferences.KeySearchOptFilterMinPrice, "");
		String maxSrc = pref.getString(CyvevioApplicationSharedPreferences.KeySearchOptFilterMaxPrice, "");
		String currency = pref.getString(CyvevioApplicationSharedPreferences.KeySearchOptFilterCurrency, mCurrencySub);
		
		// Both prices are parsed before the currency check, so saved values must be digits or
		// empty. An empty value stays empty and is not converted.
		long max = Long.parseLong( maxSrc.length()==0 ? "0" : maxSrc );
		long min = Long.parseLong( minSrc.length()==0 ? "0" : minSrc );
		if (!currency.equals(mCurrencySub)){
			if (minSrc.length() != 0){
				// The saved currency is passed as target and the current sub currency as base,
				// giving round(price × rate(saved) / rate(current)); 100 with rates 1.2 and 0.8
				// gives 150.
				long nextMin = exchangeCurrency(min, currency, mCurrencySub);
				pref.putString(CyvevioApplicationSharedPreferences.KeySearchOptFilterMinPrice, "" + nextMin);
			}

			if (maxSrc.length() != 0){
				long nextMax = exchangeCurrency(max, currency, mCurrencySub);
				pref.putString(CyvevioApplicationSharedPreferences.KeySearchOptFilterMaxPrice, "" + nextMax);				
			}
		}
		// The currency key is always rewritten, so the next run converts only after another
		// change.
		pref.putString(CyvevioApplicationSharedPreferences.KeySearchOptFilterCurrency, mCurrencySub);
	}
	
	private void initSortAndFilter(){

		mTextViewSort = (TextView)findViewById(R.id.view_search_opt_sort);
		mTextViewSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopupSort(ListWatchesActivity.this);
			}
		});
		
		mTextViewFilter = (TextView)findViewById(R.id.view_search_opt_filter);
		mTextViewFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopupFilter(ListWatchesActivity.this);
			}
		});

		// Sort and filter apply only to the "all" and "search" requests, so both labels are hidden
		// in the other modes.
		if(!"all".equals(mListAction) && !"search".equals(mListAction)){
			mTextViewSort.setVisibility(View.INVISIBLE);
			mTextViewFilter.setVisibility(View.INVISIBLE);
		}
		else{
			mTextViewSort.setVisibility(View.VISIBLE);
		}
		
		// Conversion runs before the saved values are read into the fields, so the fields and the
		// filter popup hold prices in the current sub currency.
		updateOptFilterPreferenceAboutCurrency();
		
		mTextViewSort = (TextView)findViewById(R.id.view_search_opt_sort);
		mTextViewSort.setText(mTPPrefs.getDictionaryWord("wrd_sort"));
		mTextViewFilter = (TextView)findViewById(R.id.view_search_opt_filter);
		mTextViewFilter.setText(mTPPrefs.getDictionaryWord("wrd_filter"));
		CyvevioApplicationSharedPreferences pref = CyvevioApplication.getCyvevioApplication().getActivitySharedPreferences();
		mSortParam = pref.getString(CyvevioApplicationSharedPreferences.KeySearchOptSort, "");
		mFilterStartParam = pref.getString(CyvevioApplicationSharedPreferences.KeySearchOptFilterMinPrice, "");	
		mFilterEndParam = pref.getString(CyvevioApplicationSharedPreferences.KeySearchOptFilterMaxPrice, "");	
	}

	/**
	 * Sets the four check marks from the flags. view must contain all four CheckedTextViews,
	 * either the popup layout or its root view.
	 */
	private void checkSortParam(View view, boolean useRecommended, boolean useEndingSoonest, boolean useViewLowerPrice, boolean useHighestPrice){
		((CheckedTextView) view.findViewById(R.id.textViewRecommended)).setChecked(useRecommended);
		((CheckedTextView) view.findViewById(R.id.textViewEndingSoonest)).setChecked(useEndingSoonest);
		((CheckedTextView) view.findViewById(R.id.textViewLowerPrice)).setChecked(useViewLowerPrice);
		((CheckedTextView) view.findViewById(R.id.textViewHighestPrice)).setChecked(useHighestPrice);
		
		// "recommended" is the default order
		if(!useRecommended && !useEndingSoonest && !useViewLowerPrice && !useHighestPrice) {
			((CheckedTextView) view.findViewById(R.id.textViewRecommended)).setChecked(true);
		}
	}
	
	/**
	 * The popup opens under the sort label, at the label's screen position plus its x offset and
	 * height. The label is bold while the popup is open and turns normal again on dismiss.
	 */
	private void showPopupSort(final Activity context) {
		LinearLayout viewGroup = (LinearLayout)context.findViewById(R.id.popup);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.activity_list_watches_popup_sort, viewGroup);

		final PopupWindow popup = new PopupWindow(context);
		popup.setContentView(layout);
	    popup.setFocusable(true);
		
		final TextView button = (TextView) findViewById(R.id.view_search_opt_sort);
		button.setTypeface(Typeface.DEFAULT_BOLD);
	    final int OFFSET_X = (int) button.getX();
	    final int OFFSET_Y = button.getHeight();

	    int[] location = new int[2];
	    button.getLocationOnScreen(location);

	    popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    popup.showAtLocation(layout, Gravity.NO_GRAVITY, location[0] + OFFSET_X, location[1] + OFFSET_Y);

	    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				button.setTypeface(Typeface.DEFAULT);				
			}

	    });
	    
	    // Checks the saved sort. An empty or unknown value matches none of the four, so
	    // checkSortParam falls back to "recommended".
	    checkSortParam(layout, CyvevioApplicationSharedPreferences.ValueSearchOptSort_recommended.equals(mSortParam), CyvevioApplicationSharedPreferences.ValueSearchOptSort_ending_soonest.equals(mSortParam), CyvevioApplicationSharedPreferences.ValueSearchOptSort_price_a.equals(mSortParam), CyvevioApplicationSharedPreferences.ValueSearchOptSort_price_d.equals(mSortParam));
	    
		CheckedTextView recommendedElement = (CheckedTextView)layout.findViewById(R.id.textViewRecommended);
	    recommendedElement.setText(mTPPrefs.getDictionaryWord("wrd_sort_order_recommended"));
	    recommendedElement.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
	    recommendedElement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each option updates the marks through the popup's root view, saves the choice
				// and reloads from page 1. The popup stays open.
				checkSortParam(view.getRootView(), true, false, false, false);
				setSortParam(CyvevioApplicationSharedPreferences.ValueSearchOptSort_recommended);
				reloadListView();
			}
		});

	    CheckedTextView endingSoonestElement = (CheckedTextView)layout.findViewById(R.id.textViewEndingSoonest);
	    endingSoonestElement.setText(mTPPrefs.getDictionaryWord("wrd_ending_soonest"));
	    endingSoonestElement.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
	    endingSoonestElement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkSortParam(view.getRootView(), false, true, false, false);
				setSortParam(CyvevioApplicationSharedPreferences.ValueSearchOptSort_ending_soonest);
				reloadListView();
			}
		});
	    
	    CheckedTextView lowerPriceElement = (CheckedTextView)layout.findViewById(R.id.textViewLowerPrice);
	    lowerPriceElement.setText(mTPPrefs.getDictionaryWord("wrd_lowest_price"));
	    lowerPriceElement.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
	    lowerPriceElement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkSortParam(view.getRootView(), false, false, true, false);
				setSortParam(CyvevioApplicationSharedPreferences.ValueSearchOptSort_price_a);
				reloadListView();
			}
		});

	    CheckedTextView highestPrice = (CheckedTextView)layout.findViewById(R.id.textViewHighestPrice);
	    highestPrice.setText(mTPPrefs.getDictionaryWord("wrd_highest_price"));
	    highestPrice.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
	    highestPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkSortParam(view.getRootView(), false, false, false, true);
				setSortParam(CyvevioApplicationSharedPreferences.ValueSearchOptSort_price_d);
				reloadListView();
			}
		});
	}

	private void showPopupFilter(final Activity context) {
		LinearLayout viewGroup = (LinearLayout)context.findViewById(R.id.popup);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.activity_list_watches_popup_filter, viewGroup);
		
		final PopupWindow popup = new PopupWindow(context);
		popup.setContentView(layout);
	    popup.setFocusable(true);
	    // keep the keyboard shown for the price inputs
	    try {
	    	popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    } catch (Exception e) {
        }

		final TextView button = (TextView) findViewById(R.id.view_search_opt_filter);
	    final int OFFSET_X = (int) button.getX();
	    final int OFFSET_Y = button.getHeight();

	    int[] location = new int[2];
	    button.getLocationOnScreen(location);

	    popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    popup.showAtLocation(layout, Gravity.NO_GRAVITY, location[0] + OFFSET_X, location[1] + OFFSET_Y);

	    button.setTypeface(Typeface.DEFAULT_BOLD);
		
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				button.setTypeface(Typeface.DEFAULT);
			}			
		});
		
		// The label shows the sub currency mark, because typed prices are in the sub currency and
		// addOptionFilter sends them with "sub_currency".
		final TextView priceView = (TextView) layout.findViewById(R.id.price);
		priceView.setText(mTPPrefs.getDictionaryWord("wrd_price") + " " + TPUtil.getCurrencyMark(mCurrencySub));
		
		final Button clear = (Button) layout.findViewById(R.id.clear);
		clear.setText(mTPPrefs.getDictionaryWord("wrd_clear"));
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear stores empty bounds, which addOptionFilter then leaves out of the URL.
				setFilterSortParam("", "");
				reloadListView();
				popup.dismiss();
			}
		});

		final Button search = (Button) layout.findViewById(R.id.search);
		search.setText(mTPPrefs.getDictionaryWord("wrd_search"));
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The typed text is saved as is. addOptionFilter later parses it with
				// Long.parseLong, so anything other than digits or empty makes that parse throw.
				String searchOptMinPrice = ((TextView)layout.findViewById(R.id.min_price)).getText().toString();
				String searchOptMaxPrice = ((TextView)layout.findViewById(R.id.max_price)).getText().toString();
				setFilterSortParam(searchOptMinPrice, searchOptMaxPrice);
				reloadListView();
				popup.dismiss();
			}
		});
		
		((TextView)layout.findViewById(R.id.min_price)).setText(mFilterStartParam);
		((TextView)layout.findViewById(R.id.max_price)).setText(mFilterEndParam);

	}
	
	/**
	 * Returns round(price × rate(targetCurrency) / rate(baseCurrency)); e.g. 100 × 2.0 / 0.5 = 400.
	 */
	private long exchangeCurrency(long price, String targetCurrency, String baseCurrency) {
		long resultPrice = 0;

		double rate_base = mTPPrefs.getExchangeRate(baseCurrency);
		double rate_target = mTPPrefs.getExchangeRate(targetCurrency);
		// A zero base rate makes x infinite, or NaN when the price is also 0; Math.round then
		// gives Long.MAX_VALUE or 0.
		double x = price * rate_target / rate_base; 
		resultPrice = Math.round(x);
		
		return resultPrice;
	}
	

	private String addOptionSort(String url, String currencyMain, String currencySub) {
		// An unset sort falls back to "recommended", stored in the field but not in the
		// preferences. For example "/items_all/2/" becomes "/items_all/2/?so=" followed by the
		// sort value.
		if (mSortParam == "" || mSortParam == null){
			mSortParam = CyvevioApplicationSharedPreferences.ValueSearchOptSort_recommended;
		}
		return url + (url.contains("?") ? "&" : "?") + "so=" + mSortParam;
	}

	private String addOptionFilter(String url, String currencyMain, String currencySub) {
		String minSrc;		
		if (mFilterStartParam == null){
			minSrc = "";
		} else {
			minSrc = mFilterStartParam;
		}

		String maxSrc;
		if (mFilterEndParam == null){
			maxSrc = "";
		} else {
			maxSrc = mFilterEndParam;
		}
		
		// Each bound is added when its field is not the empty string; a null field also passes
		// this test and is sent as 0. Min "500", max "" and sub currency "eur" append
		// "&pmin=500&sub_currency=eur" after the sort option.
		long max = Long.parseLong( maxSrc.length()==0 ? "0" : maxSrc );
		long min = Long.parseLong( minSrc.length()==0 ? "0" : minSrc );
		boolean useFilter = false;
		if(!"".equals(mFilterStartParam)){
			url += (url.contains("?") ? "&" : "?") + "pmin=" + min;
			useFilter = true;
		}

		if(!"".equals(mFilterEndParam)){
			url += (url.contains("?") ? "&" : "?") + "pmax=" + max;
			useFilter = true;
		}
		
		if(useFilter){
			// the prices are given in the sub currency
			url += (url.contains("?") ? "&" : "?") + "sub_currency=" + currencySub;
		}
		return url;
	}
	
	private String addOptionSortAndFilter(String url, String currencyMain, String currencySub) {
			// The sort runs first, so "so" opens the query string with "?" and the filter
			// parameters follow with "&".
			return addOptionFilter(addOptionSort(url, currencyMain, currencySub), currencyMain, currencySub);
	}

	private void showAlertDialog(String eTitle, String eMessage){
		// Plain message box for server errors; OK only dismisses it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(eTitle);
		alertDialogBuilder.setMessage(eMessage);
	
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}

	private void showUpdateAlertDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("Watchmarket Updates");
		String eMessage = getResources().getString(R.string.message_app_update_available);
		alertDialogBuilder.setMessage(eMessage);
	
		String str_yes = getResources().getString(R.string.button_yes);
		String str_no = getResources().getString(R.string.button_no);
		
		// Yes opens the store page of this package. No calls setUpdateDialogWait, and
		// isReadyForUpdateDialog is checked before addItemFromJson shows this dialog again.
		alertDialogBuilder.setPositiveButton(str_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=com.cyvevio.androidapp");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		alertDialogBuilder.setNegativeButton(str_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTPPrefs.setUpdateDialogWait();
			}
		});
		
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}
	
	private void showSetKwdDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.new_arrival_notification));
		String msg = kwdForNotification + "\n" + getResources().getString(R.string.message_kwd_set_for_notification);
		alertDialogBuilder.setMessage(msg);
	
		String str_cancel = getResources().getString(R.string.button_cancel);
		
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// OK registers the keyword with the current main currency, and afterSetNoticeByKWD
				// handles the outcome.
				SetNoticeByKWD setNoticeTask = new SetNoticeByKWD();
				setNoticeTask.execute(kwdForNotification, mCurrencyMain);
			}
		});
		alertDialogBuilder.setNegativeButton(str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Do nothing.
			}
		});
		
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}

    /**
     * Data for one drawer row. The counter starts at 0, and CustomArrayAdapter shows it only when
     * it is positive.
     */
    public class DrawerItem{
        public int mIconRes;
        public String mTitle;
        public int mCounter;
        
        public DrawerItem(int icon, String title){
            mIconRes = icon;
            mTitle = title;
            mCounter = 0;
        }

        public void countUp(){
        	mCounter++;
        }
    }
     
    /**
     * Reuses convertView when given. The counter is set INVISIBLE rather than GONE when zero, so
     * it keeps its space in the row.
     */
    private class CustomArrayAdapter extends ArrayAdapter<DrawerItem>{
 
        public CustomArrayAdapter(Context context, DrawerItem[] objects) {
            super(context, 0, objects);
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_oneline, null);
            }

            DrawerItem data = super.getItem(position);
            
            ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
            icon.setImageResource(data.mIconRes);
            
            TextView title = (TextView) view.findViewById(R.id.item_title);
            title.setText(data.mTitle);

            TextView counter = (TextView) view.findViewById(R.id.item_counter);
            if(data.mCounter > 0){
                counter.setText(String.valueOf(data.mCounter));
                counter.setVisibility(View.VISIBLE);
            } else {
            	counter.setVisibility(View.INVISIBLE);
            }
 
            return view;
        }
    }

	/**
	 * Positions count the header view as 0, one more than the row index setDrawerMenu uses.
	 * Position 2 is the login-dependent row: MyMenuActivity when logged in, SignInActivity
	 * otherwise. Position 8 is the invite promotion, and 9 opens the FAQ page for the current
	 * language in a browser. Any other position, including 1 (home), the header and the footer,
	 * opens a fresh "all" list.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	mDrawerLayout.closeDrawers();
        	
        	Intent intent = new Intent(getApplicationContext(), ListWatchesActivity.class);

        	if (position == 2){
        		if(mTPPrefs.isLogIn()){
                	intent = new Intent(getApplicationContext(), MyMenuActivity.class);
                } else {
                	intent = new Intent(getApplicationContext(), SignInActivity.class);
                }
        	} else if (position == 3){
        		intent = new Intent(getApplicationContext(), ListWatchesActivity.class);
            	intent.putExtra("act","bookmark");
        	} else if (position == 4){
        		intent = new Intent(getApplicationContext(), MessageListActivity.class);
            } else if (position == 5){
        		intent = new Intent(getApplicationContext(), SelectBrandActivity.class);
            } else if (position == 6){
        		intent = new Intent(getApplicationContext(), MethodChoiceActivity.class);
        	} else if (position == 7){
                intent = new Intent(getApplicationContext(), SettingActivity.class);
            } else if (position == 8){
        		intent = new Intent(getApplicationContext(), CouponActivity.class);
            } else if (position == 9){
            	// FAQ page for the current language
    			Uri uri = Uri.parse("https://watchmarket.example/page/faq/");
    			if (mCurrentLanguage.equals("ja")){
    				uri = Uri.parse("https://watchmarket-jp.example/page/faq/");
    			}
	            else if (mCurrentLanguage.equals("en")){
	            	// English uses the initial URL.
    			}
				else{
					uri = Uri.parse("https://watchmarket.example/" + mCurrentLanguage + "/page/faq/");
				}
    			intent = new Intent(Intent.ACTION_VIEW, uri);
            }
        	
        	startActivity(intent);
        }
	}
	
    /**
     * Fetches brands and models and saves them with jpSort false, all inside doInBackground, so
     * onPostExecute has nothing left to do. Errors, including a null response, are only logged.
     */
    public class UpdateBrandsAndModelsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
	    	
			tpDefaultHttpClient.setPostRequest("/api/get_brands_and_models/");
	    	JSONObject rootObject = tpDefaultHttpClient.execute();

			tpDefaultHttpClient.shutdown();
			
			afterUpdateBrandsTask(rootObject, false);
			return "";
		}
		
	    @Override
	    protected void onPostExecute(String s) {
	    }

		    private void afterUpdateBrandsTask(JSONObject rootObject, boolean jpSort) {
		    	try {
					String error = rootObject.getString("error");
		    		
					if (error.equals("0")) {
			        	JSONArray brandsJson = rootObject.getJSONArray("brands");
			        	JSONArray modelsJson = rootObject.getJSONArray("models");
			        	
			        	mTPPrefs.saveBrands(brandsJson, jpSort);
			        	mTPPrefs.saveModels(modelsJson, jpSort);
			        	
					}
		    	} catch (Exception e) {
					L.e("error=" + e.getMessage(), e);
				}
		    }
		}

    /**
     * Works like UpdateBrandsAndModelsTask but reads the "ja" path and saves with jpSort true.
     * onCreate starts both on the thread pool at the same time.
     */
    public class UpdateBrandsAndModelsJaTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
	    	
			tpDefaultHttpClient.setPostRequest("/api/get_brands_and_models/ja/");
	    	JSONObject rootObject = tpDefaultHttpClient.execute();

			tpDefaultHttpClient.shutdown();
			
			afterUpdateBrandsTask(rootObject, true);
			return "";
		}
		
	    @Override
	    protected void onPostExecute(String s) {
	    }

		    private void afterUpdateBrandsTask(JSONObject rootObject, boolean jpSort) {
		    	try {
					String error = rootObject.getString("error");
		    		
					if (error.equals("0")) {
			        	JSONArray brandsJson = rootObject.getJSONArray("brands");
			        	JSONArray modelsJson = rootObject.getJSONArray("models");
			        	
			        	mTPPrefs.saveBrands(brandsJson, jpSort);
			        	mTPPrefs.saveModels(modelsJson, jpSort);
					}
		    	} catch (Exception e) {
					L.e("error=" + e.getMessage(), e);
				}
		    }
		}
    
      
    /**
     * Fetches the sell dictionary and saves it under the user's stored language, inside
     * doInBackground.
     */
    public class UpdateDictionarySellTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);

			tpDefaultHttpClient.setPostRequest("/api/get_dictionary_sell/");
	    	JSONObject rootObject = tpDefaultHttpClient.execute();

			tpDefaultHttpClient.shutdown();
			
			afterUpdateDictionarySell(rootObject);
			return "";
		}
		
	    @Override
	    protected void onPostExecute(String s) {
	    }

		    private void afterUpdateDictionarySell(JSONObject rootObject) {
		    	try {
					String error = rootObject.getString("error");
		    		
					if (error.equals("0")) {
			        	JSONObject dictionaryJson = rootObject.getJSONObject("lang");
			        	
			        	mTPPrefs.saveDictionarySell(dictionaryJson, mTPPrefs.getTPUserLang());
					}
		    	} catch (Exception e) {
					L.e("error is" + e.getMessage(), e);
				}
		    }
		}
      
    // loads the dictionary bundled as a raw resource
    private void setFirstDictionary(){
		String userLang = mTPPrefs.getTPUserLang();
		// Raw resource names cannot contain "-", so "zh-tw" and "zh-cn" become "zhtw" and "zhcn".
		// The resource looked up is "api_get_dictionary_" plus that code, for example
		// "api_get_dictionary_ja".
		if (userLang.equals("zh-tw")){
			userLang = "zhtw";
		}
		if (userLang.equals("zh-cn")){
			userLang = "zhcn";
		}
		int id = getResources().getIdentifier("api_get_dictionary_"+userLang, "raw", getPackageName());
		// An id of 0 means no bundled file for this language, and nothing is loaded.
		if (id == 0) {
			L.e("id = 0. no json dictionary file");
		}
		else{
			InputStream stream = getResources().openRawResource(id);
	   		try {
				String data = TPUtil.loadText(stream, "UTF-8");
	   			JSONObject rootObject = new JSONObject(data);
	   			// Uses the same handler as the network response, so the bundled file must have the
	   			// same "error", "lang" and "options_ktmsateiinfo" fields.
	   			afterUpdateDictionary(rootObject);
			} catch (IOException e) {
				L.e("IOException e = " + e.toString());
			} catch (JSONException e) {
				L.e("JSONException e = " + e.toString());
			} 	       		
		}
		
    }

    private boolean hasDictionary(){
    	// Checks the name that afterUpdateDictionary saves under, the user's language as stored
    	// ("zh-tw", not the resource name "zhtw" that setFirstDictionary looks up).
    	String userLang = mTPPrefs.getTPUserLang();
    	return mTPPrefs.hasDictionary(userLang);
    }

    /**
     * Unlike the sell and brand tasks, this one applies the response in onPostExecute on the main
     * thread.
     */
    public class UpdateDictionaryTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);

			tpDefaultHttpClient.setPostRequest("/api/get_dictionary/");

			JSONObject rootObject = tpDefaultHttpClient.execute();

			tpDefaultHttpClient.shutdown();
			return rootObject;
		}
		
	    @Override
	    protected void onPostExecute(JSONObject rootObject ) {
	    	afterUpdateDictionary(rootObject );
	    }
    }
    
    /**
     * Saves the dictionary under the user's stored language, along with the ktmsateiinfo options. Any other
     * error value, or a null response, changes nothing.
     */
    private void afterUpdateDictionary(JSONObject rootObject) {
    	try {
			String error = rootObject.getString("error");
    		
			if (error.equals("0")) {
	        	JSONObject dictionaryJson = rootObject.getJSONObject("lang");
	        	
	        	mTPPrefs.saveDictionary(dictionaryJson, mTPPrefs.getTPUserLang());
	        	JSONObject optionsJson = rootObject.getJSONObject("options_ktmsateiinfo");
	        	mTPPrefs.saveOptionsKtmSateiinfo(optionsJson);
			}
    	} catch (Exception e) {
			L.e("error is" + e.getMessage(), e);
		}
    }
    
    /**
     * Takes the keyword and the currency. English uses the path without a prefix, and other
     * languages put their code in front, as in "/ja/api/notification/add/". Returns the keyword
     * only when the server answers error "0", and the empty string on any failure.
     */
    public class SetNoticeByKWD extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
			if (mCurrentLanguage.equalsIgnoreCase("en")){
				tpDefaultHttpClient.setPostRequest("/api/notification/add/");
			}
			else{
				tpDefaultHttpClient.setPostRequest("/" + mCurrentLanguage + "/api/notification/add/");
			}
			
			tpDefaultHttpClient.addRequestParameter("registration_id", regid);
			tpDefaultHttpClient.addRequestParameter("keyword", params[0]);
			tpDefaultHttpClient.addRequestParameter("currency", params[1]);
			
	    	JSONObject rootObject = tpDefaultHttpClient.execute();
			tpDefaultHttpClient.shutdown();
			
			String successKwd = "";
			try {
				String error;
				error = rootObject.getString("error");
				
				if (error.equals("0")) {
					successKwd = params[0];
				}
			} catch (Exception e) {
				
			}
			
			return successKwd;
		}
		
	    @Override
	    protected void onPostExecute( String successKwd ) {
	    	afterSetNoticeByKWD(successKwd);
	    }
    }

    private void afterSetNoticeByKWD(String successKwd) {
    	// Records only a registered keyword. Hiding the bar matches the onCreate check that skips
    	// it for keywords already known.
    	if(! successKwd.isEmpty()){
    		mTPPrefs.addNoticeKwd(successKwd);
    		mTextViewGetNewArrival.setVisibility(TextView.GONE);
    	}
    }
    
    private Runnable runnableSellBtn;

}
