/*
 * Exercises ListWatchesActivity's browsing features against the BackendServer held in server.
 * These cover sort and price-filter popups, keyword search with saved suggestions, new-arrival
 * notices, bookmarks, the my-menu lists, brand choice, the drawer, the action bar, and cache
 * clearing by launch count. Every launch waits for the progress bar to go GONE before reading
 * rows, which come back as Maps from the listGroup ListView. Requests are checked by URI in
 * server.requestLog. Sort order and filter prices are kept in the activity shared preferences, so
 * later launches in the same test pick them up.
 */
package com.cyvevio.androidapp;

import static com.cyvevio.StandIn.follow;
import static com.cyvevio.StandIn.launchedBefore;
import static com.cyvevio.StandIn.signIn;
import static com.cyvevio.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.cyvevio.AppTestCase;
import com.cyvevio.androidapp.message.MessageListActivity;
import com.cyvevio.androidapp.sell.MethodChoiceActivity;
import com.cyvevio.util.KeyValuePair;
import com.cyvevio.util.SearchContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The list screen's browse jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestCase {
    @Before
    public void launchedOnce() throws Exception {
        launchedBefore();
    }

    /**
     * Waiting on the progress bar means every caller gets an activity whose first page has already
     * loaded.
     */
    private static ListWatchesActivity launch(Intent intent) {
        ListWatchesActivity activity = Robolectric.buildActivity(ListWatchesActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        return activity;
    }

    private static ListWatchesActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), ListWatchesActivity.class));
    }

    private static ListWatchesActivity launch(String extra, String value) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), ListWatchesActivity.class).putExtra(extra, value));
    }

    /** The listings the list shows, promotions left out, in order. */
    private static List<String> listed(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listGroup);
        List<String> out = new ArrayList<>();
        // The loop stops one short of getCount, so the last adapter position is never read as a
        // listing.
        for (int i = 0; i < list.getCount() - 1; i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            if (!"1".equals(row.get("is_promotion"))) out.add("" + row.get("kanri_no"));
        }
        return out;
    }

    /**
     * Asks the adapter for a fresh view of the matching non-promotion row, so clicks on its
     * children run the adapter's listeners even when the ListView has not laid that row out.
     * Returns null when no row matches.
     */
    private static View rowView(Activity activity, String kanriNo) {
        ListView list = (ListView) activity.findViewById(R.id.listGroup);
        for (int i = 0; i < list.getCount() - 1; i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            if (kanriNo.equals(row.get("kanri_no")) && !"1".equals(row.get("is_promotion"))) return list.getAdapter().getView(i, null, list);
        }
        return null;
    }

    /**
     * The sort and filter menus are popups, so their controls are looked up in the content view of
     * the most recent popup window.
     */
    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    private boolean requested(String uri) {
        return server.requestLog.contains(uri);
    }

    /**
     * Each sort choice must request page 1 with its code: end, price,a, rcm and price,d. The last
     * choice, price,d, leaves the listings in the order shown. A plain relaunch repeats that order
     * because it was saved. A launch with "end" stored gives a different order.
     */
    @Test
    public void sortsInFourOrdersAndKeepsTheOrder() {
        ListWatchesActivity activity = launch();
        int[] choices = {R.id.textViewEndingSoonest, R.id.textViewLowerPrice, R.id.textViewRecommended, R.id.textViewHighestPrice};
        String[] orders = {"end", "price,a", "rcm", "price,d"};
        for (int i = 0; i < choices.length; i++) {
            activity.findViewById(R.id.view_search_opt_sort).performClick();
            popup().findViewById(choices[i]).performClick();
            String uri = "/items_all/1/?so=" + orders[i];
            // The list must also be visible and non-empty again, so that listed reads the
            // re-sorted rows rather than a list in the middle of refilling.
            waitUntil(() -> requested(uri) && activity.findViewById(R.id.listGroup).getVisibility() == View.VISIBLE && !listed(activity).isEmpty());
        }
        assertEquals("[1004, 1001, 1006, 1002, 1005, 1003]", listed(activity).toString());
        assertEquals("[1004, 1001, 1006, 1002, 1005, 1003]", listed(launch()).toString());
        assertEquals("[1004, 1002, 1005, 1001, 1003, 1006]", listed(launchSorted("end")).toString());
    }

    /**
     * Writes the sort key where the sort popup keeps it, then launches, so the list starts in that
     * order without any click.
     */
    private ListWatchesActivity launchSorted(String order) {
        CyvevioApplication.getCyvevioApplication().getActivitySharedPreferences().putString("search_opt_sort", order);
        return launch();
    }

    /**
     * The price label follows the sub currency usd. The bounds 1000 to 3000 go out as pmin and
     * pmax, and three of the six listings match; clear brings all six back. After the sub currency
     * changes to eur, the bounds typed as 1600 and 3200 read back as 1500 and 3000. Those saved
     * values are what the next request sends with sub_currency=eur.
     */
    @Test
    public void filtersByPriceInTheSubCurrencyAndClears() {
        ListWatchesActivity activity = launch();
        activity.findViewById(R.id.view_search_opt_filter).performClick();
        View filter = popup();
        assertEquals("Price $", ((TextView) filter.findViewById(R.id.price)).getText().toString());
        ((EditText) filter.findViewById(R.id.min_price)).setText("1000");
        ((EditText) filter.findViewById(R.id.max_price)).setText("3000");
        filter.findViewById(R.id.search).performClick();
        waitUntil(() -> requested("/items_all/1/?so=rcm&pmin=1000&pmax=3000&sub_currency=usd") && listed(activity).size() == 3);
        // Sorting the keys keeps this check about which listings match, not about their order.
        assertEquals("[1002, 1003, 1005]", listed(activity).stream().sorted().toList().toString());

        activity.findViewById(R.id.view_search_opt_filter).performClick();
        popup().findViewById(R.id.clear).performClick();
        waitUntil(() -> listed(activity).size() == 6);

        activity.findViewById(R.id.view_search_opt_filter).performClick();
        ((EditText) popup().findViewById(R.id.min_price)).setText("1600");
        ((EditText) popup().findViewById(R.id.max_price)).setText("3200");
        popup().findViewById(R.id.search).performClick();
        prefs.setTPCurrency("usd", "eur");
        ListWatchesActivity again = launch();
        CyvevioApplicationSharedPreferences saved = CyvevioApplication.getCyvevioApplication().getActivitySharedPreferences();
        assertEquals("1500", saved.getString("search_opt_filter_min_price", ""));
        assertEquals("3000", saved.getString("search_opt_filter_max_price", ""));
        assertTrue(requested("/items_all/1/?so=rcm&pmin=1500&pmax=3000&sub_currency=eur"));

        again.findViewById(R.id.view_search_opt_filter).performClick();
        ((EditText) popup().findViewById(R.id.max_price)).setText("3000000000");
        popup().findViewById(R.id.search).performClick();
        waitUntil(() -> requested("/items_all/1/?so=rcm&pmin=1500&pmax=3000000000&sub_currency=eur"));
        launch();
    }

    /**
     * Two countries with different keys but the same name "UK" compare as 0, so the country order
     * ignores the key. A brand compared with itself also gives 0.
     */
    @Test
    public void countriesAndBrandsWithTheSameNameCompareEqual() {
        assertEquals(0, new CountryComparator().compare(new KeyValuePair("GBR", "UK"), new KeyValuePair("GB", "UK")));
        BrandsORG rolex = new BrandsORG();
        rolex.name_en = "Rolex";
        assertEquals(0, new BrandComparator().compare(rolex, rolex));
    }

    @Test
    public void searchesByKeywordWithSuggestionsAndSavesTheQuery() throws Exception {
        ListWatchesActivity activity = launch();
        // The test waits until the suggestion provider can answer for "Speed", so the cursor read
        // below is not empty.
        waitUntil(() -> !new SearchContentProvider().getSuggestions(activity, "Speed", "en").isEmpty());
        Menu menu = shadowOf(activity).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(1).getActionView();
        search.setQuery("Speed", false);
        // Column 1 of the suggestion cursor holds the suggestion text that is compared.
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        suggestions.moveToFirst();
        assertEquals("Omega Speedmaster", suggestions.getString(1));
        // Submitting the query opens a new list titled with the keyword. That list requests
        // /search/Omega/1/?so=rcm and shows only 1002.
        search.setQuery("Omega", true);
        ListWatchesActivity results = follow(activity);
        waitUntil(() -> results.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        assertEquals("Omega", results.getActionBar().getTitle().toString());
        assertEquals("[1002]", listed(results).toString());
        assertTrue(requested("/search/Omega/1/?so=rcm"));

        // A system ACTION_SEARCH intent carrying SearchManager.QUERY is handled like a typed
        // search, and its query is then saved to the recent-suggestions provider.
        Intent fromSearch = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ListWatchesActivity.class)
                .putExtra(SearchManager.QUERY, "Grand Seiko");
        assertEquals("[1006]", listed(launch(fromSearch)).toString());
        Uri recent = Uri.parse("content://com.cyvevio.util.SearchContentProvider/suggestions");
        // The provider is polled until its first row holds the last query, because the save
        // happens after the search screen has loaded.
        waitUntil(() -> {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(recent, null, null, null, null)) {
                return c != null && c.moveToFirst() && c.getString(c.getColumnIndexOrThrow("query")).equals("Grand Seiko");
            }
        });
    }

    /**
     * The notice bar names the searched keyword. Confirming it stores a server notice with that
     * keyword and the registration id, hides the bar, and marks the keyword in prefs. A later
     * search for the same keyword starts with the bar already hidden.
     */
    @Test
    public void asksForNewArrivalsOfTheSearchedKeyword() {
        prefs.setGCMRegistrationID("token-1");
        // The same token is given to FirebaseInstanceId as to prefs, so both places the app may
        // read it from agree.
        com.google.firebase.iid.FirebaseInstanceId.getInstance().setToken("token-1");
        ListWatchesActivity results = launch("search_keyword", "Rolex");
        TextView bar = (TextView) results.findViewById(R.id.textView_getNewArrivalNotification);
        assertEquals("Rolex: Notify me of new arrivals", bar.getText().toString());
        bar.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> bar.getVisibility() == View.GONE);
        assertTrue(prefs.issetNoticeKwd("Rolex"));
        assertEquals("Rolex", server.notifications.get(0).get("keyword"));
        assertEquals("token-1", server.notifications.get(0).get("registration_id"));
        assertEquals(View.GONE, launch("search_keyword", "Rolex").findViewById(R.id.textView_getNewArrivalNotification).getVisibility());
    }

    /**
     * With nothing bookmarked, the bookmark list shows its empty message. Tapping a row's bookmark
     * icon adds 1006 under the token on the server. The bookmark list is then titled Bookmarks and
     * shows 1006. Tapping again removes it on the server and in prefs.
     */
    @Test
    public void bookmarksARowAndListsTheBookmarks() {
        prefs.setGCMRegistrationID("token-1");
        com.google.firebase.iid.FirebaseInstanceId.getInstance().setToken("token-1");
        assertEquals("You have no bookmarks yet.",
                ((TextView) launch("act", "bookmark").findViewById(R.id.textViewAfterListView)).getText().toString());
        ListWatchesActivity activity = launch();
        rowView(activity, "1006").findViewById(R.id.ImageViewBookmark).performClick();
        waitUntil(() -> "Added to your bookmarks.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[1006]", server.bookmarks.get("token-1").toString());
        ListWatchesActivity marked = launch("act", "bookmark");
        assertEquals("Bookmarks", marked.getActionBar().getTitle().toString());
        assertEquals("[1006]", listed(marked).toString());
        rowView(marked, "1006").findViewById(R.id.ImageViewBookmark).performClick();
        waitUntil(() -> server.bookmarks.get("token-1").isEmpty());
        assertFalse(prefs.issetBookmark("1006"));
    }

    @Test
    public void listsMyBidWonAndSellingWatches() throws Exception {
        signIn("ken@example.com", "secret1");
        // A plain bid on 1003 by user 1 should appear only in the bidding list.
        standin.BackendServer.Bid bid = new standin.BackendServer.Bid();
        bid.kanriNo = "1003";
        bid.userId = "1";
        bid.price = 300000;
        bid.wCurrency = "jpy";
        server.bids.add(bid);
        standin.BackendServer.Bid won = new standin.BackendServer.Bid();
        won.kanriNo = "1004";
        won.userId = "1";
        won.price = 9900000;
        won.wCurrency = "jpy";
        server.bids.add(won);
        // Setting 1004's end time 1000 ms in the past makes that auction over, so user 1's bid on
        // it shows in the won list marked Won.
        server.listings.get("1004").endTime = System.currentTimeMillis() - 1000;

        // Menu rows 0, 1 and 2 open the bidding, won and selling lists in turn. Each one is
        // reached through follow and read only after its progress bar is gone.
        MyMenuActivity menu = Robolectric.buildActivity(MyMenuActivity.class).setup().get();
        ListView rows = (ListView) menu.findViewById(R.id.listViewSettings);
        rows.performItemClick(null, 0, 0);
        ListWatchesActivity bidding = follow(menu);
        waitUntil(() -> bidding.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        assertEquals("[1003]", listed(bidding).toString());
        rows.performItemClick(null, 1, 1);
        ListWatchesActivity winning = follow(menu);
        waitUntil(() -> winning.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        assertEquals("[1004]", listed(winning).toString());
        assertEquals("Won", ((TextView) rowView(winning, "1004").findViewById(R.id.textView_list_status)).getText().toString());
        rows.performItemClick(null, 2, 2);
        ListWatchesActivity selling = follow(menu);
        waitUntil(() -> selling.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        assertEquals("Selling", selling.getActionBar().getTitle().toString());
        assertEquals("On sale", ((TextView) rowView(selling, "1002").findViewById(R.id.textView_list_status)).getText().toString());
    }

    /**
     * Recommended brands come first, each marked with ★: positions 0 to 13, ending with Breguet.
     * Unmarked brands start at position 14. Clicking position 1 opens a list holding only 1002.
     */
    @Test
    public void listsTheBrandsRecommendedFirstAndSearchesABrand() throws Exception {
        SelectBrandActivity brands = Robolectric.buildActivity(SelectBrandActivity.class).setup().get();
        ListView list = (ListView) brands.findViewById(R.id.list);
        assertEquals("★Rolex", list.getItemAtPosition(0).toString());
        assertEquals("★Breguet", list.getItemAtPosition(13).toString());
        assertEquals("Audemars Piguet", list.getItemAtPosition(14).toString());
        list.performItemClick(null, 1, 1);
        ListWatchesActivity omega = follow(brands);
        waitUntil(() -> omega.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        assertEquals("[1002]", listed(omega).toString());
    }

    @Test
    public void theDrawerListsRowsBySignInStateAndOpensEachScreen() {
        ListWatchesActivity activity = launch();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Position 2 of the drawer depends on sign-in state: Sign in while signed out, My menu
        // once signed in.
        assertEquals("Sign in", ((ListWatchesActivity.DrawerItem) drawer.getItemAtPosition(2)).mTitle);
        Class<?>[] screens = {ListWatchesActivity.class, SignInActivity.class, ListWatchesActivity.class, MessageListActivity.class,
                SelectBrandActivity.class, MethodChoiceActivity.class, SettingActivity.class, CouponActivity.class};
        // Drawer positions start at 1, so screens[position - 1] pairs each one with the screen it
        // must open; position 0 is never clicked. Position 9 opens the FAQ page as intent data
        // instead of a screen.
        for (int position = 1; position <= 8; position++) {
            drawer.performItemClick(null, position, position);
            assertEquals(screens[position - 1].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        drawer.performItemClick(null, 9, 9);
        assertEquals("https://watchmarket.example/page/faq/", shadowOf(activity).getNextStartedActivity().getDataString());

        signIn("ken@example.com", "secret1");
        ListWatchesActivity signedIn = launch();
        ListView drawer2 = (ListView) signedIn.findViewById(R.id.left_drawer);
        assertEquals("My menu", ((ListWatchesActivity.DrawerItem) drawer2.getItemAtPosition(2)).mTitle);
        drawer2.performItemClick(null, 2, 2);
        assertEquals(MyMenuActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theActionBarShowsUnreadMessagesOrShare() {
        // over a real network the menu is made before the first page arrives
        server.latencyMillis = 300;
        ListWatchesActivity none = launch();
        // With no unread messages, menu item 1 is a plain share item.
        MenuItem share = shadowOf(none).getOptionsMenu().getItem(1);
        assertEquals("share", share.getTitle().toString());
        ((MenuItemImpl) share).invoke();
        Intent shared = shadowOf(none).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("https://watchmarket.example/", shared.getStringExtra(Intent.EXTRA_TEXT));

        signIn("ken@example.com", "secret1");
        // One message from management to user 1 makes menu item 1 a badge showing the count 1.
        // Tapping the badge opens MessageListActivity.
        standin.BackendServer.Message m = new standin.BackendServer.Message();
        m.id = "500";
        m.toUserId = "1";
        m.fromMng = true;
        m.body = "Your watch has shipped.";
        m.createdate = "2026-12-01 10:00";
        server.messages.add(m);
        ListWatchesActivity unread = launch();
        View badge = shadowOf(unread).getOptionsMenu().getItem(1).getActionView();
        assertEquals("1", ((TextView) badge.findViewById(R.id.message_count)).getText().toString());
        badge.performClick();
        assertEquals(MessageListActivity.class.getName(), shadowOf(unread).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The sell button opens MethodChoiceActivity. The invitation banner text opens CouponActivity.
     */
    @Test
    public void theSellButtonAndTheCouponBannerOpenTheirScreens() {
        ListWatchesActivity activity = launch();
        activity.findViewById(R.id.sellBtnView).performClick();
        assertEquals(MethodChoiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TextView banner = (TextView) activity.findViewById(R.id.textView_feature);
        assertEquals("Invite friends and get discount coupons", banner.getText().toString());
        banner.performClick();
        assertEquals(CouponActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDiskCacheIsClearedOnEveryFifteenthLaunch() throws Exception {
        // A file put in the cache directory shows whether a launch cleared that directory.
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stale");
        assertTrue(stale.createNewFile());
        // activateCnt is stored as a string in the "cyvevio" preferences, with mode 0
        // (MODE_PRIVATE). Seeding it at 28 places the next two launches just before and at a
        // clearing one.
        RuntimeEnvironment.getApplication().getSharedPreferences("cyvevio", 0).edit().putString("activateCnt", "28").commit();
        launch();
        // The first launch must leave the file in place, and only the second removes it, so the
        // clear happens on one launch in fifteen rather than on every launch.
        assertTrue(stale.exists());
        launch();
        assertFalse(stale.exists());
    }
}
