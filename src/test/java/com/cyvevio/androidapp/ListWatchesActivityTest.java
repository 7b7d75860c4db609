/*
 * Robolectric tests that build ListWatchesActivity against the server inherited from AppTestCase
 * and check what the listing shows and what it asks the server for. Each test first seeds state:
 * launchedBefore, the "cyvevio" preferences, or server listings and settings. It then calls
 * launch, which builds the activity and waits for the main progress bar to hide, and reads rows
 * through the list's own adapter. Assertions read server.requestLog, the stored preferences, and
 * Robolectric shadows for started activities and dialogs. Reflection reaches the private scroll
 * and refresh listeners so both can be driven directly, without gestures.
 */
package com.cyvevio.androidapp;

import static com.cyvevio.StandIn.follow;
import static com.cyvevio.StandIn.launchedBefore;
import static com.cyvevio.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.AppTestCase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's list against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ListWatchesActivityTest extends AppTestCase {
    /**
     * The same preferences file the app reads for language, currency, update counts, dictionaries
     * and the push token; mode 0 is Context.MODE_PRIVATE.
     */
    private final SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("cyvevio", 0);

    private ListWatchesActivity launch() {
        ListWatchesActivity activity = Robolectric.buildActivity(ListWatchesActivity.class).setup().get();
        // The progress bar hiding marks the first page as loaded; reading rows before this would
        // find an empty adapter.
        waitUntil(() -> activity.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        return activity;
    }

    private static ListView list(ListWatchesActivity activity) {
        return (ListView) activity.findViewById(R.id.listGroup);
    }

    /** The row of the listing, bound by the list's own adapter. */
    private static View row(ListWatchesActivity activity, String kanriNo) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items are matched as maps by their kanri_no value; anything that is not a map is
            // skipped, so a non-listing entry never causes a cast failure.
            if (item instanceof Map && kanriNo.equals(((Map<?, ?>) item).get("kanri_no"))) {
                // Binds a fresh view (convertView null) so the text reflects the adapter's current
                // data; a null result means the listing has not arrived yet, which the wait loops
                // rely on.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        // getDeclaredField searches only owner itself, so callers must pass the class that
        // declares the field, not a subclass such as ListView.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void listsTheFirstPageWithThumbnails() throws Exception {
        launchedBefore();
        ListWatchesActivity activity = launch();
        View row = row(activity, "1001");
        assertEquals("Rolex Submariner 116610LN", text(row, R.id.textView_list_watch_title));
        assertEquals("EXCELLENT", text(row, R.id.textView_list_watch_cond));
        assertEquals("$8,000", text(row, R.id.textView_list_price));
        // Either rendering of the time left is accepted, because the value depends on the clock at
        // the moment the row is bound.
        assertTrue(text(row, R.id.textView_list_timeleft).matches("2d 23h|3d 0h"));
        ImageView thumbnail = (ImageView) row.findViewById(R.id.ImageView1);
        // The thumbnail loads in the background, so the test waits for it to be visible with a
        // drawable before looking in the cache.
        waitUntil(() -> thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null);
        String url = server.url() + "/img/1001_";
        ListView list = list(activity);
        // Stops one short of getCount because the last position is not a listing map; the click
        // below uses exactly that position.
        for (int i = 0; i < list.getCount() - 1; i++) {
            Map<?, ?> item = (Map<?, ?>) list.getItemAtPosition(i);
            if ("1001".equals(item.get("kanri_no"))) {
                assertTrue(((String) item.get("img_url")).startsWith(url));
                // A bitmap found in DiscCache under the item's img_url shows that loading the
                // thumbnail also stored it on disc.
                assertNotNull(new DiscCache(activity).getCachedBitmap((String) item.get("img_url")));
            }
        }
        list.performItemClick(null, list.getCount() - 1, 0);
        // Clicking the last position starts no activity, unlike a listing row, which opens
        // WatchShow.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsThePriceInTheSubCurrencyWhenItDiffers() throws Exception {
        launchedBefore();
        // With user_lang ja and a sub-currency eur that differs from the main currency usd, the
        // row must show the localized title and the eur price instead of the usd one.
        stored.edit().putString("user_lang", "ja").putString("currency", "usd").putString("currency_sub", "eur").commit();
        View row = row(launch(), "1001");
        assertEquals("ロレックス サブマリーナー 116610LN", text(row, R.id.textView_list_watch_title));
        assertEquals("€7,500", text(row, R.id.textView_list_price));
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageUntilAShortOne() throws Exception {
        // Twenty extra listings, 2100 to 2119 ("2" + 100..119), make the results long enough for a
        // second page; 2119 appearing shows that page two arrived.
        for (int i = 0; i < 20; i++) server.addListing("2" + (100 + i), "rolex", "2", "116500LN", 3000000 + i, 100);
        launchedBefore();
        ListWatchesActivity activity = launch();
        ListView list = list(activity);
        // The scroll listener is a private field declared on AbsListView, so it is fetched by
        // reflection and called directly with chosen positions.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field(list, AbsListView.class, "mOnScrollListener");
        // the list asks for the next page once fewer than ten rows are left below the visible ones
        scroll.onScroll(list, list.getCount() - 6, 5, list.getCount());
        waitUntil(() -> row(activity, "2119") != null);
        // Also waiting for more_progress to hide keeps the second scroll from overlapping the
        // page-two load.
        waitUntil(() -> activity.findViewById(R.id.more_progress).getVisibility() == View.GONE);
        // A second near-end scroll after page two; page two was short, so no request for page
        // three may follow.
        scroll.onScroll(list, list.getCount() - 6, 5, list.getCount());
        // The condition is always true, so this call serves only whatever waitUntil does before
        // its first check.
        waitUntil(() -> true);
        // The page number is the path segment after /items_all/ with sort so=rcm: page 2 was
        // requested and page 3 never was.
        assertTrue(server.requestLog.contains("/items_all/2/?so=rcm"));
        assertFalse(server.requestLog.contains("/items_all/3/?so=rcm"));
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        launchedBefore();
        ListWatchesActivity activity = launch();
        // Added after the first load, so listing 1000 can only appear through the refresh.
        server.addListing("1000", "omega", "3", "NEW", 100000, 10);
        // The refresh listener is a private field of SwipeRefreshLayout; it is read by reflection
        // and invoked instead of simulating a pull.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener")).onRefresh();
        waitUntil(() -> row(activity, "1000") != null);
        // Exactly two page-one requests: the initial load and the refresh.
        assertEquals(2, server.requestLog.stream().filter("/items_all/1/?so=rcm"::equals).count());
    }

    @Test
    public void anOutdatedAppIsOfferedTheUpdateAndTheAnswerNoWaitsTenLaunches() throws Exception {
        // A server minimum version code of 2 marks the installed app as outdated, which raises the
        // update dialog at launch.
        server.minVersionCode = 2;
        launchedBefore();
        ListWatchesActivity activity = launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Watchmarket Updates", shadowOf(prompt).getTitle());
        // The dialog does not hold back the listing; rows are already loaded beneath it.
        assertNotNull(row(activity, "1001"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.cyvevio.androidapp", store.getDataString());

        // Clearing the recorded dialogs means getLatestAlertDialog next sees only the following
        // launch's dialog.
        ShadowAlertDialog.reset();
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();
        launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // No dialog on the third launch and a stored value of "9" fit a countdown that starts at
        // ten after No and drops by one per launch.
        assertEquals("9", stored.getString("waitForUpdateDialogCnt", ""));
    }

    @Test
    public void anotherErrorShowsTheServersMessage() throws Exception {
        launchedBefore();
        // A saved filter whose minimum price (500) is above its maximum (100) makes the server
        // answer with an error, and its message is shown in a dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("activitiesStatus", 0).edit()
                .putString("search_opt_filter_min_price", "500").putString("search_opt_filter_max_price", "100")
                .putString("search_opt_filter_currency", "usd").commit();
        launch();
        assertEquals("The minimum price is above the maximum price.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theFirstLaunchOpensTheSplash() throws Exception {
        // Without launchedBefore this counts as the first launch, so the activity opens
        // RegisterSplashActivity and finishes itself.
        ListWatchesActivity activity = launch();
        assertEquals(RegisterSplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void aFirstLaunchInAnotherLanguageStoresItsBundledDictionaryOnceAndShowsItsWords() throws Exception {
        // The zh-rTW qualifier runs the app in Traditional Chinese; the title and the sign-up
        // button are checked in that language to show the bundled dictionary is in use.
        ListWatchesActivity first = launch();
        assertEquals("手錶", first.getActionBar().getTitle().toString());
        RegisterSplashActivity splash = follow(first);
        waitUntil(() -> text(splash.getWindow().getDecorView(), R.id.email_sign_up_button).equals("以電子郵件註冊"));
        long saved = stored.getLong("dictionary_updatetime_zh-tw", 0);
        // A positive save time under dictionary_updatetime_zh-tw shows the bundled dictionary was
        // stored on the first launch.
        assertTrue(saved > 0);
        // Sleeping 5 ms ensures any second save would record a later currentTimeMillis, so an
        // unchanged value proves the dictionary was not stored again.
        Thread.sleep(5);
        launch();
        assertEquals(saved, stored.getLong("dictionary_updatetime_zh-tw", 0));
    }

    @Test
    public void staleDictionariesAndAChangedPushTokenAreSentFor() throws Exception {
        launchedBefore();
        // Eight days back (8 * 24 * 3600 * 1000 ms) makes the stored en dictionary old enough to
        // be refetched.
        long weekAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        stored.edit().putString("dictionary_en", "{\"bid\":\"Bid\"}").putLong("dictionary_updatetime_en", weekAgo)
                .putString("registration_id", "old-token").commit();
        // The instance token now differs from the stored registration_id, which should make the
        // app send the new token.
        FirebaseInstanceId.getInstance().setToken("new-token");
        launch();
        // One wait covers all four background results: a newer en dictionary time, the sell
        // dictionary, the brand list and the stored new token.
        waitUntil(() -> stored.getLong("dictionary_updatetime_en", 0) > weekAgo
                && stored.contains("dictionary_sell_en") && stored.contains("brands_jp")
                && "new-token".equals(stored.getString("registration_id", "")));
        assertTrue(stored.getString("dictionary_en", "").contains("watches_list"));
        assertTrue(stored.getString("models", "").contains("Submariner"));
        // The server received the new token exactly once and nothing else.
        assertEquals("[new-token]", server.registrationIds.toString());
    }
}
