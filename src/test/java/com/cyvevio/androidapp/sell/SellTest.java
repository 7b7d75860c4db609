/*
 * Drives the selling screens end to end under Robolectric: choosing a sell method, reading the
 * sell guide, requesting a delivery kit, and filling, submitting and editing the self-sell form,
 * checking both the screens and what the server object recorded. A content provider registered
 * under two authorities answers gallery picks and media-store calls with picture files written
 * here. Helpers tap photo slots, find list rows by key, pick options or type values, and each
 * returns the screen the tap opened, so a test chains them by passing the current screen forward.
 * form() must wrap every screen reached this way, because the screens load asynchronously and are
 * not usable until their main contents show.
 */
package com.cyvevio.androidapp.sell;

import static com.cyvevio.StandIn.follow;
import static com.cyvevio.StandIn.launchedBefore;
import static com.cyvevio.StandIn.offline;
import static com.cyvevio.StandIn.online;
import static com.cyvevio.StandIn.signIn;
import static com.cyvevio.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.AppTestCase;
import com.cyvevio.androidapp.EditAddressActivity;
import com.cyvevio.androidapp.ListWatchesActivity;
import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.SignInActivity;
import com.cyvevio.androidapp.WatchShow;
import com.cyvevio.http.ItemSharedPreferences;
import com.cyvevio.util.FragmentTransWord;
import com.cyvevio.util.KeyValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** Selling: the method choice, the delivery kit and the self-sell form, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellTest extends AppTestCase {

    /**
     * The device's photo gallery, one picture file per row, and its media store, which gives a
     * camera's file output back as it is.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every registered instance and by the tests; fromGallery sets it just before
         * delivering a pick, so each query answers with whichever file was set last.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        /**
         * Every URI reports JPEG, whatever file path points to.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Writes are not supported: insert yields no URI and delete and update report zero rows,
         * for these three and the ones below.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void launchedOnce() throws Exception {
        // Runs before every test, ahead of the provider registrations that follow.
        launchedBefore();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the screen
     * has no such view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * False for a missing view as well as for INVISIBLE or GONE, so it can be polled while a
     * screen is still loading.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** A picture file, as a camera or the gallery leaves it. */
    private static File picture(File file, int color) throws Exception {
        // Creates the camera's output directory if it is absent; the result is ignored because the
        // directory usually exists already.
        file.getParentFile().mkdirs();
        // A solid 200 by 150 bitmap in the given colour, compressed at JPEG quality 90, so each
        // test picture is a real decodable image.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The stream closes before the file is returned, so readers see the complete JPEG.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static <T extends Activity> T form(T activity) {
        // A finishing screen also ends the wait: the self-sell form closes itself when it reopens
        // after fetching the dictionary, after photo edits, and when it cannot load, and callers
        // check isFinishing afterwards.
        waitUntil(() -> shown(activity, R.id.mainContents) || activity.isFinishing());
        return activity;
    }

    /** Opens the self-sell form; on its first use it fetches the sell dictionary and opens itself again. */
    private static Activity open(Intent intent) throws Exception {
        // setup() runs the lifecycle through resume; if the form is then finishing it reopened
        // itself, so the next started form is followed and waited on. Only one such reopening is
        // handled.
        Activity form = form(Robolectric.buildActivity(SelfSellFormActivity.class, intent).setup().get());
        return form.isFinishing() ? form(follow(form)) : form;
    }

    /** Taps a photo slot and picks an entry of the menu it opens. */
    private static void slot(Activity form, int slot, int choice) {
        // Indexed by slot number 0 to 4; any other slot throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.imageView_SellSelfSellFormSetImages0, R.id.imageView_SellSelfSellFormSetImages1,
                R.id.imageView_SellSelfSellFormSetImages2, R.id.imageView_SellSelfSellFormSetImages3,
                R.id.imageView_SellSelfSellFormSetImages4};
        // Clearing first makes getLatestAlertDialog return the menu this tap opens rather than an
        // earlier dialog; if no menu opens it returns null.
        ShadowAlertDialog.reset();
        form.findViewById(ids[slot]).performClick();
        // choice is the menu item's position; the tests use 0 for the camera on an empty slot or
        // viewing on a filled one, 1 for the gallery on an empty slot or making a filled one the
        // main photo, and 2 for deleting.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    private static void fromGallery(Activity form, int slot, File file) {
        slot(form, slot, 1);
        // Consumes the queued start so it is not seen by a later check, and confirms the
        // empty-slot menu's second item asks for content.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Set before the result arrives because the form resolves the returned URI through this
        // provider's query.
        Gallery.path = file.getPath();
        // The slot number in the URI only keeps picks distinct; the provider answers every one
        // with path.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/" + slot)));
    }

    /** Taps a row of the form's list and returns the screen it opens. */
    private static <T extends Activity> T row(Activity form, String key) throws Exception {
        // Rows are matched on their item key, not the visible label; the click passes a null view
        // with position and id both set to the index.
        ListView list = (ListView) form.findViewById(R.id.listView_SellSelfSellFormItems);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((MeasuredListView.SellFormItem) list.getItemAtPosition(i)).getItemKey())) {
                list.performItemClick(null, i, i);
                return follow(form);
            }
        }
        // A missing key fails the test with the key in the message rather than returning null.
        throw new AssertionError("no row " + key);
    }

    /**
     * Returns null when no row has the key, which tells a missing row apart from an empty value.
     */
    private static String shownValue(Activity form, String key) {
        ListView list = (ListView) form.findViewById(R.id.listView_SellSelfSellFormItems);
        for (int i = 0; i < list.getCount(); i++) {
            MeasuredListView.SellFormItem item = (MeasuredListView.SellFormItem) list.getItemAtPosition(i);
            if (key.equals(item.getItemKey())) return item.getItemValue();
        }
        return null;
    }

    /** Picks the option with that key on a list screen and returns the form it goes back to. */
    private static <T extends Activity> T pick(Activity list, String key) throws Exception {
        // Options are KeyValuePairs and are matched by key, so callers pass keys such as "2"
        // rather than the text shown.
        ListView options = (ListView) list.findViewById(R.id.listView_SellSelfSellFormList);
        for (int i = 0; i < options.getCount(); i++) {
            if (key.equals(((KeyValuePair) options.getItemAtPosition(i)).getKey())) {
                options.performItemClick(null, i, i);
                return follow(list);
            }
        }
        throw new AssertionError("no option " + key);
    }

    private static <T extends Activity> T input(Activity input, String value) throws Exception {
        ((TextView) input.findViewById(R.id.editText_SellSelfSellFormInput)).setText(value);
        input.findViewById(R.id.button_SellSelfSellFormInputOK).performClick();
        // Tapping OK hands the typed text back, and follow returns the form it reopens.
        return follow(input);
    }

    /** Fills a row of the form through the screen it opens, and returns the form shown again. */
    private static Activity fill(Activity form, String key, String value) throws Exception {
        Activity next = row(form, key);
        // The screen type decides how value is used: on a list screen it is an option key, on an
        // input screen it is typed as is, so "brand","rolex" picks an option while a free-text row
        // gets the literal text.
        return form(next instanceof SelfSellFormListActivity ? pick(next, value) : input(next, value));
    }

    private void sellingInJapan() {
        signIn("ken@example.com", "secret1");
        prefs.setTPCurrency("jpy", "jpy");
        // Marking the start dialog as visited keeps MethodChoiceActivity from opening the sell
        // guide first, which it does otherwise for a signed-in user.
        prefs.setVisitedSellStartDialog(true);
    }

    @Test
    public void theMethodChoiceRoutesByTheUser() throws Exception {
        prefs.setVisitedSellStartDialog(true);
        MethodChoiceActivity signedOut = form(Robolectric.buildActivity(MethodChoiceActivity.class).setup().get());
        // Opening the method choice fetches the sell dictionary, filling the Japanese brand list
        // and stamping its update time.
        waitUntil(() -> prefs.getBrands("ja").size() > 0);
        assertTrue(prefs.getDictionarySellUpdatetime() > 0);
        signedOut.findViewById(R.id.button_SellMethodChoiceSelf).performClick();
        // A signed-out user choosing to sell alone is sent to sign in.
        assertEquals(SignInActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        signIn("ken@example.com", "secret1");
        MethodChoiceActivity inJapan = form(Robolectric.buildActivity(MethodChoiceActivity.class).setup().get());
        inJapan.findViewById(R.id.button_SellMethodChoiceSelf).performClick();
        // Signed in but with no currency pair set, choosing to sell alone only shows the currency
        // dialog.
        assertEquals("Sellers in Japan set prices in JPY.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        inJapan.findViewById(R.id.button_SellMethodChoiceDelivery).performClick();
        assertEquals(DeliveryActivity.class.getName(), shadowOf(inJapan).getNextStartedActivity().getComponent().getClassName());
        // Once the pair is JPY, the same button opens the form instead of the dialog.
        prefs.setTPCurrency("jpy", "jpy");
        inJapan.findViewById(R.id.button_SellMethodChoiceSelf).performClick();
        assertEquals(SelfSellFormActivity.class.getName(), shadowOf(inJapan).getNextStartedActivity().getComponent().getClassName());

        // Changing the user's country on the server changes a freshly opened screen: delivery is
        // hidden and the currency prompt names USD or EUR, even though the JPY pair is still
        // stored.
        server.users.get("1").country = "GBR";
        MethodChoiceActivity abroad = form(Robolectric.buildActivity(MethodChoiceActivity.class).setup().get());
        assertFalse(shown(abroad, R.id.button_SellMethodChoiceDelivery));
        abroad.findViewById(R.id.button_SellMethodChoiceSelf).performClick();
        assertEquals("Sellers outside Japan set prices in USD or EUR.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theSellGuideShowsItsTextsAndLeadsToTheForm() throws Exception {
        signIn("ken@example.com", "secret1");
        MethodChoiceActivity first = Robolectric.buildActivity(MethodChoiceActivity.class).setup().get();
        // Signed in with the start dialog not yet visited, the method choice opens the guide.
        SellGuideActivity guide = follow(first);
        waitUntil(() -> text(guide, R.id.page_sell_start_app_fg_tvTitle).equals("You can sell your watch in two ways"));
        assertTrue(shown(guide, R.id.ll_home_delivery));
        assertEquals("Listing is free", text(guide, R.id.page_sell_start_app_fg_tvInsertionfeeBody));
        guide.findViewById(R.id.button_SellStartMyself).performClick();
        // Starting from the guide records it as visited before opening the form.
        assertTrue(prefs.isVisitedSellStartDialog());
        assertEquals(SelfSellFormActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestsTheDeliveryKit() throws Exception {
        sellingInJapan();
        DeliveryActivity delivery = Robolectric.buildActivity(DeliveryActivity.class).setup().get();
        // The user's address comes from the server asynchronously, so the wait is on its text.
        waitUntil(() -> text(delivery, R.id.textView_SellDeliveryUserData).contains("Jingumae"));
        delivery.findViewById(R.id.textView_SellDeliveryModifyLink).performClick();
        assertEquals(EditAddressActivity.class.getName(), shadowOf(delivery).getNextStartedActivity().getComponent().getClassName());
        ((TextView) delivery.findViewById(R.id.editText_SellDeliveryBrandBox)).setText("Rolex Daytona");
        delivery.findViewById(R.id.button_SellDeliverySubmit).performClick();
        // Submitting the brand box moves to a confirmation screen that echoes the typed text.
        DeliveryConfirmActivity confirm = follow(delivery);
        assertTrue(text(confirm, R.id.textView_SellDeliveryConfirm).contains("Rolex Daytona"));
        confirm.findViewById(R.id.button_SellDeliveryConfirmSubmit).performClick();
        waitUntil(confirm::isFinishing);
        DeliveryCompleteActivity done = follow(confirm);
        assertTrue(text(done, R.id.textView_SellDeliveryCompleteDescription).startsWith("Your delivery kit request has been received."));
        // The server recorded the request, with the brand text at the start of its watches field.
        assertTrue(server.packs.get(0).get("watches").startsWith("Rolex Daytona"));
        assertNotNull(Robolectric.buildActivity(DeliveryErrorActivity.class).setup().get());

        // An empty phone number on the server leaves the submit button disabled.
        server.users.get("1").tel = "";
        ActivityController<DeliveryActivity> again = Robolectric.buildActivity(DeliveryActivity.class).setup();
        Button submit = (Button) again.get().findViewById(R.id.button_SellDeliverySubmit);
        waitUntil(() -> !submit.isEnabled());
        server.users.get("1").tel = "03-1234-5678";
        // Pausing and resuming makes the screen read the user again, so the restored number
        // re-enables submit.
        again.pause().resume();
        waitUntil(submit::isEnabled);
    }

    @Test
    public void stepOneTakesPhotosShowsOneAndSetsTheMainOrDeletesOne() throws Exception {
        sellingInJapan();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Activity form = open(new Intent(RuntimeEnvironment.getApplication(), SelfSellFormActivity.class));
        slot(form, 0, 0);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        // The camera intent carries the file URI the picture must be written to; the result comes
        // back with no data, so the form must read the file itself.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), Color.RED);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        fromGallery(form, 1, picture(new File(dir, "side.jpg"), Color.GREEN));
        fromGallery(form, 2, picture(new File(dir, "back.jpg"), Color.BLUE));
        ItemSharedPreferences item = new ItemSharedPreferences(form, false);
        // Slot 0 stores the camera's output URI, not a copy.
        assertEquals(output, item.getBitmapUri(0));
        waitUntil(() -> ((ImageView) form.findViewById(R.id.imageView_SellSelfSellFormSetImages2)).getDrawable() != null);

        slot(form, 1, 0);
        ShowOnePicture one = follow(form);
        waitUntil(() -> ((ImageView) one.findViewById(R.id.imageView_showOnePicture)).getDrawable() != null);
        // Making slot 2 the main photo swaps it with slot 0: back.jpg moves to slot 0 and the
        // camera picture to slot 2.
        slot(form, 2, 1);
        assertTrue(item.getBitmapUri(0).getPath().endsWith("back.jpg"));
        assertEquals(output, item.getBitmapUri(2));
        slot(form, 1, 2);
        // Deleting slot 1 clears its stored URI.
        assertNull(item.getBitmapUri(1));

        slot(form, 3, 0);
        Intent withThumbnail = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri saved = withThumbnail.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(saved.getPath()), Color.CYAN);
        // A thumbnail in the "data" extra does not replace the picture: the slot still stores the
        // output URI.
        shadowOf(form).receiveResult(withThumbnail, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
        assertEquals(saved, item.getBitmapUri(3));
    }

    @Test
    public void aFormThatCannotLoadClosesOrWaitsWithTheReason() throws Exception {
        sellingInJapan();
        offline();
        Activity first = Robolectric.buildActivity(SelfSellFormActivity.class).setup().get();
        // Offline, a first open cannot fetch the dictionary, so the form closes without opening
        // another screen and asks to retry later.
        waitUntil(first::isFinishing);
        assertNull(shadowOf(first).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_please_retry_later), ShadowToast.getTextOfLatestToast());

        online();
        // Back online, one open fetches the dictionary so the next open skips that step.
        open(new Intent(RuntimeEnvironment.getApplication(), SelfSellFormActivity.class));
        offline();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SelfSellFormActivity.class).putExtra("kanri_no", "1002");
        Activity unloaded = Robolectric.buildActivity(SelfSellFormActivity.class, edit).setup().get();
        waitUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.message_internet_no_connection).equals(ShadowToast.getTextOfLatestToast()));
        // Editing a listing offline keeps the screen open but hides the form and reports no
        // connection.
        assertFalse(shown(unloaded, R.id.mainContents));
    }

    @Test
    public void sellsAWatchInTwoStepsAndListsIt() throws Exception {
        sellingInJapan();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ItemSharedPreferences draft = new ItemSharedPreferences(RuntimeEnvironment.getApplication(), false);
        // Slots 1 to 3 are prefilled in the draft store, coloured rgb(40,90,120), rgb(80,90,120)
        // and rgb(120,90,120); the form reads the store when its button is tapped.
        for (int i = 1; i < 4; i++) draft.setBitmapUri(i, Uri.fromFile(picture(new File(dir, i + ".jpg"), Color.rgb(40 * i, 90, 120))).toString());
        Activity form = form(Robolectric.buildActivity(MethodChoiceActivity.class).setup().get());
        form.findViewById(R.id.button_SellMethodChoiceSelf).performClick();
        form = form(follow(form));
        String[][] stepOne = {{"brand", "rolex"}, {"base_model", "2"}, {"ref", "116500LN"}, {"start_price", "2500000"},
                {"paper", "1"}, {"box", "1"}};
        for (String[] field : stepOne) form = fill(form, field[0], field[1]);
        // The model row is filled from the chosen brand and base model, not typed.
        assertEquals("Daytona", shownValue(form, "model"));
        form.findViewById(R.id.button_to_set_basic).performClick();
        // Three photos are not enough to leave step one.
        assertEquals("Please set at least four photos.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        draft.setBitmapUri(4, Uri.fromFile(picture(new File(dir, "4.jpg"), Color.GRAY)).toString());
        form.findViewById(R.id.button_to_set_basic).performClick();
        // Four photos without slot 0 still stops, since slot 0 holds the main photo.
        assertEquals("Please set a main photo.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        draft.setBitmapUri(0, Uri.fromFile(picture(new File(dir, "0.jpg"), Color.RED)).toString());
        form.findViewById(R.id.button_to_set_basic).performClick();
        Activity options = form(follow(form));
        for (String[] field : new String[][] {{"condition", "2"}, {"move_type", "1"}, {"move_state", "1"}, {"case_size", "40"}}) {
            options = fill(options, field[0], field[1]);
        }
        Activity submitted = options;
        submitted.findViewById(R.id.button_to_set_basic).performClick();
        waitUntil(submitted::isFinishing);
        // Submitting step two lists the watch and opens its item screen with the new listing
        // number.
        WatchShow show = follow(submitted);
        BackendServer.Listing listing = server.listings.get(show.getIntent().getStringExtra("kanri_no"));
        assertEquals("rolex", listing.brand);
        assertEquals("2", listing.condition);
        assertEquals("40", listing.info.get("case_size"));
        assertEquals(2500000, listing.startPrice);
        assertEquals("1", listing.sellerId);
        // All five draft photos were uploaded, the main one included.
        assertEquals(5, listing.images.size());
        waitUntil(() -> text(show, R.id.textView_WatchShowTitle).equals("Rolex Daytona 116500LN"));

        Intent selling = new Intent(RuntimeEnvironment.getApplication(), ListWatchesActivity.class).putExtra("act", "items_sell");
        ListWatchesActivity mine = Robolectric.buildActivity(ListWatchesActivity.class, selling).setup().get();
        ListView list = (ListView) mine.findViewById(R.id.listGroup);
        // The user's selling list shows three rows once loaded, and the first two are marked as
        // private sellers.
        waitUntil(() -> list.getCount() == 3);
        for (int i = 0; i < 2; i++) assertEquals("Private seller", ((Map<?, ?>) list.getItemAtPosition(i)).get("item_type_str"));
    }

    @Test
    public void editsAListingFromTheItemScreen() throws Exception {
        sellingInJapan();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SelfSellFormActivity.class).putExtra("kanri_no", "1002");
        Activity form = open(edit);
        // Editing loads the listing into the form, so rows show its brand and period before
        // anything is changed.
        assertEquals("Omega", shownValue(form, "brand"));
        assertEquals("7 days", shownValue(form, "period"));
        form = fill(form, "ref", "3570.50");
        form.findViewById(R.id.button_to_set_basic).performClick();
        Activity options = form(follow(form));
        for (String[] field : new String[][] {{"condition", "3"}, {"move_type", "2"}, {"move_state", "1"}}) {
            options = fill(options, field[0], field[1]);
        }
        Activity submitted = options;
        submitted.findViewById(R.id.button_to_set_basic).performClick();
        waitUntil(submitted::isFinishing);
        // Only the changed and step-two fields are checked; the listing keeps its number.
        assertEquals("3570.50", server.listings.get("1002").ref);
        assertEquals("3", server.listings.get("1002").condition);
        assertEquals("2", server.listings.get("1002").info.get("move_type"));
    }

    @Test
    public void editsOnlyThePhotosOfAListing() throws Exception {
        sellingInJapan();
        Intent photos = new Intent(RuntimeEnvironment.getApplication(), SelfSellFormActivity.class)
                .putExtra("kanri_no", "1002").putExtra("image_edit_only", true);
        Activity form = open(photos);
        fromGallery(form, 4, picture(new File(RuntimeEnvironment.getApplication().getFilesDir(), "new.jpg"), Color.YELLOW));
        waitUntil(form::isFinishing);
        Activity reloaded = form(follow(form));
        // The gallery pick into slot 4 was added to the listing, giving five images.
        assertEquals(5, server.listings.get("1002").images.size());
        assertTrue(reloaded.getIntent().getBooleanExtra("image_edit_only", false));

        String third = server.listings.get("1002").images.get(2);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SelfSellFormActivity.class).putExtra("kanri_no", "1002");
        Activity full = open(edit);
        // In a full edit, making slot 2 the main photo also saves at once and reopens the form.
        slot(full, 2, 1);
        waitUntil(full::isFinishing);
        Activity afterMain = form(follow(full));
        // The former third image is now first on the server.
        assertEquals(third, server.listings.get("1002").images.get(0));
        slot(afterMain, 1, 2);
        waitUntil(afterMain::isFinishing);
        form(follow(afterMain));
        // Deleting slot 1 removes one image from the listing, leaving four.
        assertEquals(4, server.listings.get("1002").images.size());
    }

    @Test
    public void theTransWordFragmentShowsTheServersWord() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentTransWord fragment = new FragmentTransWord();
        // commitNow attaches the fragment synchronously, so its view exists before the wait
        // starts; the text itself arrives later from the server.
        screen.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitUntil(() -> "Please give the SWIFT code of your bank.".equals(
                ((TextView) fragment.getView().findViewById(R.id.trans_word_text)).getText().toString()));
    }
}
