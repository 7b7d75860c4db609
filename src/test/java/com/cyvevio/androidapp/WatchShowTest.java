/*
 * Robolectric tests for WatchShow and the screens it opens, run against the server object from
 * AppTestCase. They cover pictures, bids, offers, questions, the shop profile, sharing and price
 * changes by the seller. open builds WatchShow for one kanri_no and waits for its scroll view to
 * show, which marks the listing as loaded; the small helpers read text, type, click and check
 * visibility by view id. Most tests sign in, follow the screen a click starts, and drive it step
 * by step with waits between. They then check what it shows and what the server recorded in
 * listings, offers and messages.
 */
package com.cyvevio.androidapp;

import static com.cyvevio.StandIn.follow;
import static com.cyvevio.StandIn.launchedBefore;
import static com.cyvevio.StandIn.offline;
import static com.cyvevio.StandIn.signIn;
import static com.cyvevio.StandIn.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.AppTestCase;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The item screen and the actions it starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WatchShowTest extends AppTestCase {
    @Before
    public void launchedOnce() throws Exception {
        // Runs before every test so opening the list here never leads to the splash.
        launchedBefore();
    }

    private static WatchShow open(String kanriNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchShow.class).putExtra("kanri_no", kanriNo);
        WatchShow show = Robolectric.buildActivity(WatchShow.class, intent).setup().get();
        // The scroll view turns visible only after the listing has loaded.
        waitUntil(() -> show.findViewById(R.id.scrollView_WatchShow).getVisibility() == View.VISIBLE);
        return show;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensAListingFromTheList() throws Exception {
        ListWatchesActivity list = Robolectric.buildActivity(ListWatchesActivity.class).setup().get();
        waitUntil(() -> list.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        ListView rows = (ListView) list.findViewById(R.id.listGroup);
        for (int i = 0; i < rows.getCount(); i++) {
            if ("1004".equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("kanri_no"))) {
                // The row for 1004 is found by its kanri_no and clicked by position; follow then
                // picks up the WatchShow it started.
                rows.performItemClick(null, i, i);
                break;
            }
        }
        WatchShow show = follow(list);
        waitUntil(() -> shown(show, R.id.scrollView_WatchShow));
        assertEquals("Patek Philippe Nautilus 5711/1A", text(show, R.id.textView_WatchShowTitle));
        assertEquals("$65,333", text(show, R.id.textView_WatchShowPrice));
        assertEquals("Excellent", text(show, R.id.textView_WatchShowCondition));
        // The final minute digit is left open (4h 50m to 4h 59m) because the time left counts down
        // while the test runs.
        assertTrue(text(show, R.id.textView_WatchShowTimeLeft).matches("4h 5\\dm"));
        assertEquals("Blue dial, complete set.", text(show, R.id.textView_WatchShowDescription));
        // Signed out, the change-price button stays hidden.
        assertTrue(!shown(show, R.id.button_WatchShowChangePrice));
    }

    @Test
    public void theGalleryOpensThePictureFullScreen() throws Exception {
        WatchShow show = open("1001");
        ViewPager pager = (ViewPager) show.findViewById(R.id.mygallery);
        // Listing 1001 has four pictures, with one pager page and one dot for each.
        assertEquals(4, pager.getAdapter().getCount());
        LinearLayout dots = (LinearLayout) show.findViewById(R.id.mygallery_option_circle);
        assertEquals(4, dots.getChildCount());
        Drawable.ConstantState filled = show.getDrawable(R.drawable.fill_circle).getConstantState();
        // Only the first dot shows the filled circle; drawables are compared by ConstantState
        // because each getDrawable call returns a new Drawable.
        for (int i = 0; i < 4; i++) assertEquals(i == 0, ((ImageView) dots.getChildAt(i)).getDrawable().getConstantState() == filled);
        waitUntil(() -> pager.getChildCount() > 0);
        // Tapping the current page opens WatchShowImages.
        pager.getChildAt(0).performClick();
        WatchShowImages images = follow(show);
        LinearLayout big = (LinearLayout) images.findViewById(R.id.mybiggallery);
        // Waiting for a laid-out width ensures the image matrix has been computed.
        waitUntil(() -> big.getChildCount() > 0 && big.getChildAt(0).getWidth() > 0);
        // the 120px photo starts fitted and centred in its square view
        ImageView photo = (ImageView) big.getChildAt(0);
        float[] corners = {0, 0, 120, 120};
        photo.getImageMatrix().mapPoints(corners);
        // Example: in a 240-pixel square view the matrix scales by 2, mapping (120,120) to
        // (240,240), so corners equal to the view's size within 0.5 px show an exact fit.
        assertArrayEquals(new float[] {0, 0, photo.getWidth(), photo.getHeight()}, corners, 0.5f);
    }

    @Test
    public void bidsInTwoStepsAndTheListShowsTheBid() throws Exception {
        signIn("ken@example.com", "secret1");
        WatchShow show = open("1003");
        click(show, R.id.button_WatchShowBid);
        WatchSetPriceConf bid = follow(show);
        waitUntil(() -> shown(bid, R.id.linearLayout_SetPriceBase));
        type(bid, R.id.editTextOfferPriceStep1Value, "1000");
        click(bid, R.id.button_place_a_bid);
        waitUntil(() -> !shown(bid, R.id.bid_progress));
        // A 1000 bid is not accepted: once the request ends, the detail text is still empty, so
        // the screen stayed on step one.
        assertTrue(text(bid, R.id.textView_bid_detail).isEmpty());
        type(bid, R.id.editTextOfferPriceStep1Value, "2000");
        click(bid, R.id.button_place_a_bid);
        // A 2000 bid moves the screen to its confirm step.
        waitUntil(() -> text(bid, R.id.textView_bid_detail).startsWith("Please confirm"));
        assertEquals("$2,000", text(bid, R.id.textViewPriceValue));
        // The total of $2,140 is the $2,000 bid plus $140, which is 7 percent of it.
        assertEquals("$2,140", text(bid, R.id.textViewTotalPriceStep2Value));
        // The third click on the same button confirms the bid.
        click(bid, R.id.button_place_a_bid);
        waitUntil(() -> shown(bid, R.id.textView_AfterBidMessage));
        assertEquals("Your bid of 2,000 USD has been placed.", text(bid, R.id.textView_AfterBidMessage));

        ListWatchesActivity list = Robolectric.buildActivity(ListWatchesActivity.class).setup().get();
        waitUntil(() -> list.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        ListView rows = (ListView) list.findViewById(R.id.listGroup);
        // Skips the last position, which is not a listing map.
        for (int i = 0; i < rows.getCount() - 1; i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItemAtPosition(i);
            if ("1003".equals(row.get("kanri_no"))) {
                assertEquals("2000 USD", row.get("my_price"));
                assertEquals("$2,000", row.get("usd"));
                // The list row for 1003 now carries the bid in my_price and usd and shows the
                // gavel icon.
                assertTrue(rows.getAdapter().getView(i, null, rows).findViewById(R.id.ImageViewGavelOn).getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void offersInThreeStages() throws Exception {
        signIn("ken@example.com", "secret1");
        WatchShow show = open("1003");
        click(show, R.id.button_WatchShowOffer);
        WatchSetOfferConf offer = follow(show);
        waitUntil(() -> shown(offer, R.id.linearLayout_SetPriceBase));
        assertEquals("Offer a price between the minimum and maximum.", text(offer, R.id.textViewOfferOverviewStep1));
        // 1500 lies inside the stated range of 1307 to 1867.
        assertEquals("Make an offer to the seller between $1307 and $1867.", text(offer, R.id.textViewDscOfferStep1));
        type(offer, R.id.editTextOfferPriceStep1Value, "1500");
        click(offer, R.id.buttonOffer);
        // The first click moves to step 2; the second sends the offer.
        waitUntil(() -> shown(offer, R.id.offerpage_step2));
        assertEquals("$1,500", text(offer, R.id.textViewOfferPriceStep2Value));
        click(offer, R.id.buttonOffer);
        waitUntil(() -> shown(offer, R.id.buttonBackFull));
        assertEquals("Your offer of 1,500 USD has been sent to the seller.", text(offer, R.id.textViewOfferOptionalMessage));
        // The server records the offer price as the plain string "1500".
        assertEquals("1500", server.offers.get(0).get("price"));

        // An intent with step 2, w_price and expiration_date opens the confirmation directly,
        // showing 1600 as $1,600 without step 1.
        Intent confirm = new Intent(RuntimeEnvironment.getApplication(), WatchSetOfferConf.class).putExtra("kanri_no", "1003")
                .putExtra("step", "2").putExtra("w_price", "1600").putExtra("expiration_date", "3");
        WatchSetOfferConf direct = Robolectric.buildActivity(WatchSetOfferConf.class, confirm).setup().get();
        waitUntil(() -> text(direct, R.id.textViewOfferPriceStep2Value).equals("$1,600") && shown(direct, R.id.offerpage_step2));
    }

    @Test
    public void theItemScreensShowOnePictureAfterComingBackAndABidScreenThatCannotLoadCloses() throws Exception {
        signIn("ken@example.com", "secret1");
        // The same reload check runs for WatchComment and for WatchSetOfferConf.
        for (Class<? extends Activity> screen : List.of(WatchComment.class, WatchSetOfferConf.class)) {
            // The ref is set before launch and changed while the screen is paused, so seeing the
            // new name proves resume reloads the listing.
            server.listings.get("1003").ref = "5270P";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("kanri_no", "1003").putExtra("step", "1");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            Activity activity = controller.get();
            waitUntil(() -> text(activity, R.id.textViewWatchName).endsWith("5270P"));
            server.listings.get("1003").ref = "5270P-001";
            controller.pause().resume();
            waitUntil(() -> text(activity, R.id.textViewWatchName).endsWith("5270P-001"));
            // After the reload the gallery holds exactly one picture, so resume replaces it rather
            // than adding another.
            assertEquals(1, ((LinearLayout) activity.findViewById(R.id.mygallery)).getChildCount());
        }

        // With the network off, WatchSetPriceConf cannot load 1003, finishes itself and shows the
        // no-connection toast.
        offline();
        Intent bid = new Intent(RuntimeEnvironment.getApplication(), WatchSetPriceConf.class).putExtra("kanri_no", "1003").putExtra("step", "1");
        WatchSetPriceConf unloaded = Robolectric.buildActivity(WatchSetPriceConf.class, bid).setup().get();
        waitUntil(unloaded::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_internet_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksAQuestion() throws Exception {
        signIn("ken@example.com", "secret1");
        WatchShow show = open("1001");
        click(show, R.id.button_WatchShowAsk);
        WatchComment ask = follow(show);
        waitUntil(() -> text(ask, R.id.textViewWatchName).startsWith("Rolex"));
        click(ask, R.id.button_comment);
        // An empty question is refused locally with a field error.
        assertEquals("This field is required.", ((EditText) ask.findViewById(R.id.editTextComment)).getError().toString());
        type(ask, R.id.editTextComment, "Is the bracelet original?");
        click(ask, R.id.button_comment);
        waitUntil(() -> shown(ask, R.id.textView_AfterMessage));
        assertEquals("Is the bracelet original?", server.messages.get(0).body);
        // Questions are recorded as public messages.
        assertTrue(server.messages.get(0).isPublic);
    }

    @Test
    public void showsTheShopsProfile() throws Exception {
        WatchShow show = open("1001");
        click(show, R.id.button_WatchShowShop);
        WatchShop shop = follow(show);
        waitUntil(() -> text(shop, R.id.textView_watchShopShopName).equals("Tokyo Watch Gallery"));
        assertEquals("Japan", text(shop, R.id.textView_watchShopCountry));
        assertTrue(shown(shop, R.id.textView_watchShopNewWatch));
        // This shop shows its new-watch entry and hides its jewels entry.
        assertTrue(!shown(shop, R.id.textView_watchShopJewels));
    }

    @Test
    public void sharesForCoupons() throws Exception {
        signIn("ken@example.com", "secret1");
        WatchShow show = open("1001");
        click(show, R.id.button_WatchShowShare);
        WatchSupportShare share = follow(show);
        waitUntil(() -> "Share".equals(text(share, R.id.button_share)));
        click(share, R.id.button_share);
        Intent plain = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        // The plain share sends ACTION_SEND text ending in the support path for listing 1001.
        assertTrue(plain.getStringExtra(Intent.EXTRA_TEXT).endsWith("/support/1001/1/"));
        click(share, R.id.fb_share_button);
        // The fb share button's chooser is read from the application's shadow, not the activity's.
        Intent facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, facebook.getAction());
    }

    @Test
    public void theSellerChangesThePrices() throws Exception {
        signIn("ken@example.com", "secret1");
        WatchShow show = open("1002");
        // Signed in, 1002 shows the change-price button that stays hidden when signed out.
        assertTrue(shown(show, R.id.button_WatchShowChangePrice));
        click(show, R.id.button_WatchShowChangePrice);
        WatchChangePrice change = follow(show);
        // The start price field is prefilled from the listing as 450000.
        waitUntil(() -> text(change, R.id.et_StartPriceValue).equals("450000"));
        type(change, R.id.et_StartPriceValue, "400000");
        type(change, R.id.et_EndPriceValue, "300000");
        click(change, R.id.button_changePrice);
        // A buy-it-now price of 300000, below the start price of 400000, is refused with a dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The buy it now price must not be below the start price.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With buy-it-now left empty the change goes through, the screen finishes, and the
        // server's start price becomes 400000.
        type(change, R.id.et_EndPriceValue, "");
        click(change, R.id.button_changePrice);
        waitUntil(change::isFinishing);
        assertEquals("The prices have been changed.", ShadowToast.getTextOfLatestToast());
        assertEquals(400000, server.listings.get("1002").startPrice);
    }

    @Test
    public void askingSignedOutGoesThroughSignInAndBackToTheSellersButtons() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchShow.class).putExtra("kanri_no", "1002");
        // The controller is kept so the same WatchShow can later be taken through stop and
        // restart.
        ActivityController<WatchShow> controller = Robolectric.buildActivity(WatchShow.class, intent).setup();
        WatchShow show = controller.get();
        waitUntil(() -> shown(show, R.id.scrollView_WatchShow));
        assertFalse(shown(show, R.id.button_WatchShowChangePrice));
        // Asking while signed out opens SignInActivity instead of WatchComment.
        click(show, R.id.button_WatchShowAsk);
        SignInActivity signIn = follow(show);
        type(signIn, R.id.email, "ken@example.com");
        type(signIn, R.id.password, "secret1");
        click(signIn, R.id.sign_in_button);
        waitUntil(signIn::isFinishing);
        // After sign-in, SignInActivity goes on to WatchComment for 1002 at step 1.
        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(WatchComment.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra("kanri_no"));
        assertEquals("1", next.getStringExtra("step"));

        // Restarting the original screen reloads it signed in, and 1002 then shows the seller's
        // change-price, edit and edit-images buttons.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> shown(show, R.id.scrollView_WatchShow));
        assertTrue(shown(show, R.id.button_WatchShowChangePrice));
        assertTrue(shown(show, R.id.button_WatchShowEdit));
        assertTrue(shown(show, R.id.button_WatchShowEditImages));
    }
}
