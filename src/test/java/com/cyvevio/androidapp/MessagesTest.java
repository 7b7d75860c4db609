/*
 * Robolectric tests for the message screens, Firebase push handling and the rate-the-app dialog,
 * run against the server object from AppTestCase. Every test starts from launchedBefore, so
 * launching ListWatchesActivity loads the list instead of the splash. fromShop puts a shop-sent
 * message for user 1 into server.messages, and show opens MessageShowActivity for one message id.
 * Assertions check what the screens render and what the server recorded: messages, registration
 * ids and request paths. The rate-the-app tests fake the launch count through launchAt, and
 * launchAtAndPrompt recognises the prompt by its visible neutral button.
 */
package com.cyvevio.androidapp;

import static com.cyvevio.StandIn.follow;
import static com.cyvevio.StandIn.launchedBefore;
import static com.cyvevio.StandIn.signIn;
import static com.cyvevio.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.AppTestCase;
import com.cyvevio.androidapp.message.MessageListActivity;
import com.cyvevio.androidapp.message.MessageShowActivity;
import com.cyvevio.util.MyFirebaseInstanceIDService;
import com.cyvevio.util.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/** Messages, push notifications and the rate-the-app prompt, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestCase {
    @Before
    public void launchedOnce() throws Exception {
        // Runs before every test so no launch here is treated as the first one.
        launchedBefore();
    }

    private BackendServer.Message fromShop(String id, String body, String kanriNo) {
        BackendServer.Message m = new BackendServer.Message();
        m.id = id;
        // User id "1" is the one the signed-in user has, as the reply assertion below shows.
        m.toUserId = "1";
        // fromMng true marks the shop as sender; kanriNo links a listing and is empty when there
        // is none.
        m.fromMng = true;
        m.body = body;
        m.kanriNo = kanriNo;
        m.createdate = "2026-12-01 10:00";
        // Added straight to the server's list, so it appears on the next fetch; it is returned so
        // tests can set read or check it afterwards.
        server.messages.add(m);
        return m;
    }

    private static MessageShowActivity show(String id) {
        // The id extra selects the message; "0" is used below to write a new message to the shop.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageShowActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(MessageShowActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheMessagesWithUnreadOnesHighlighted() {
        // Signed out and with no messages, the list shows only the empty-state text.
        MessageListActivity empty = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        waitUntil(() -> empty.findViewById(R.id.textView_NoMessage).getVisibility() == View.VISIBLE);
        assertEquals("There are no messages.", ((TextView) empty.findViewById(R.id.textView_NoMessage)).getText().toString());

        signIn("ken@example.com", "secret1");
        fromShop("501", "Thank you for your order.", "");
        // Message 502 is marked read and 501 stays unread.
        fromShop("502", "Your watch has shipped.", "").read = true;
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listView_Messages);
        waitUntil(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getCount());
        // Position 1 holds 501, so the adapter puts the later-added 502 above it.
        View unread = rows.getAdapter().getView(1, null, rows);
        assertEquals("Thank you for your order.", ((TextView) unread.findViewById(R.id.textView_Message_title)).getText().toString());
        int orange = RuntimeEnvironment.getApplication().getColor(R.color.light_orange);
        // Unread rows get the light_orange colour as a ColorDrawable on the inner row layout.
        assertEquals(orange, ((ColorDrawable) unread.findViewById(R.id.linearLayoaut_One_message).getBackground()).getColor());
        // The read row passes with any background except an orange ColorDrawable.
        assertFalse(rows.getAdapter().getView(0, null, rows).findViewById(R.id.linearLayoaut_One_message).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) rows.getAdapter().getView(0, null, rows).findViewById(R.id.linearLayoaut_One_message).getBackground()).getColor() == orange);
        // Binding the read message into the unread row's view checks that recycled views lose the
        // orange colour instead of keeping it.
        View recycled = rows.getAdapter().getView(0, unread, rows);
        assertFalse(((ColorDrawable) recycled.getBackground()).getColor() == orange);
    }

    @Test
    public void showsAMessageWithItsListing() throws Exception {
        signIn("ken@example.com", "secret1");
        BackendServer.Message m = fromShop("503", "Still interested? See https://watchmarket.example/item/1001/", "1001");
        MessageShowActivity show = show("503");
        // The view-merchandise button appears only once a message with a listing has loaded.
        waitUntil(() -> show.findViewById(R.id.button_ViewMerchandise).getVisibility() == View.VISIBLE);
        // The message's createdate becomes the action bar title.
        assertEquals("2026-12-01 10:00", show.getActionBar().getTitle().toString());
        // The body is loaded into the WebView as HTML, and the URL in its text becomes a link
        // anchor.
        String html = shadowOf((android.webkit.WebView) show.findViewById(R.id.webView_ShoeMessage)).getLastLoadData().data;
        assertTrue(html.contains("<a href=\"https://watchmarket.example/item/1001/\">"));
        // Opening the message marked it read on the server.
        assertTrue(m.read);
        // Tapping the listing image opens WatchShow for the message's kanriNo.
        show.findViewById(R.id.ImageView_WatchImage).performClick();
        WatchShow item = follow(show);
        assertEquals("1001", item.getIntent().getStringExtra("kanri_no"));
    }

    @Test
    public void repliesSignedInAndWritesToTheShopSignedOut() {
        // Signed out, the stored push registration id is what identifies the sender of a message
        // to the shop.
        prefs.setGCMRegistrationID("token-9");
        MessageShowActivity write = show("0");
        write.findViewById(R.id.button_ReplyMessage).performClick();
        // An empty body is refused locally with a field error before anything is sent.
        assertEquals("This field is required.", ((EditText) write.findViewById(R.id.editText_ReplyBody)).getError().toString());
        ((EditText) write.findViewById(R.id.editText_ReplyBody)).setText("Do you buy watches?");
        write.findViewById(R.id.button_ReplyMessage).performClick();
        waitUntil(() -> write.findViewById(R.id.textView_AfterMessage).getVisibility() == View.VISIBLE);
        // Index 0 is the message just sent, the first one recorded; toMng true means it goes to
        // the shop.
        assertEquals("token-9", server.messages.get(0).fromRegistrationId);
        assertTrue(server.messages.get(0).toMng);

        signIn("ken@example.com", "secret1");
        // Added at index 1, so the reply below is recorded at index 2.
        fromShop("504", "Can you send more photos?", "");
        MessageShowActivity reply = show("504");
        // The button reads Reply once the message has loaded for a signed-in user.
        waitUntil(() -> "Reply".equals(((TextView) reply.findViewById(R.id.button_ReplyMessage)).getText().toString()));
        ((EditText) reply.findViewById(R.id.editText_ReplyBody)).setText("Sure, tomorrow.");
        reply.findViewById(R.id.button_ReplyMessage).performClick();
        waitUntil(() -> reply.findViewById(R.id.textView_AfterMessage).getVisibility() == View.VISIBLE);
        assertEquals("504", server.messages.get(2).replyToId);
        assertEquals("1", server.messages.get(2).fromUserId);

        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listView_Messages);
        waitUntil(() -> rows.getAdapter() != null);
        // The reply just sent comes first in the list and is flagged is_mysent "1".
        assertEquals("Sure, tomorrow.", ((Map<?, ?>) rows.getItemAtPosition(0)).get("body"));
        assertEquals("1", ((Map<?, ?>) rows.getItemAtPosition(0)).get("is_mysent"));
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensItsScreen() {
        // onMessageReceived is called directly with built RemoteMessage data instead of a
        // delivered push.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each data pair selects the screen the notification opens: kanrino opens WatchShow,
        // message_id opens MessageShowActivity, and neither key opens ListWatchesActivity;
        // screens[i] is the expected class for pushes[i].
        String[][] pushes = {{"kanrino", "1001"}, {"message_id", "503"}, {"none", ""}};
        String[] screens = {WatchShow.class.getName(), MessageShowActivity.class.getName(), ListWatchesActivity.class.getName()};
        for (int i = 0; i < pushes.length; i++) {
            service.onMessageReceived(new RemoteMessage("sender", Map.of("title", "New", "message", "Price down", pushes[i][0], pushes[i][1])));
            // Every push is read back under notification id 0, so each new one replaces the last.
            Notification n = shadowOf(manager).getNotification(0);
            assertEquals("Price down", shadowOf(n).getContentText().toString());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(screens[i], tap.getComponent().getClassName());
        }
        // kanrino and tppushid are passed on as the tap intent's kanri_no and tp_push_id extras.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("title", "New", "message", "m", "kanrino", "1002", "tppushid", "77")));
        Intent tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("1002", tap.getStringExtra("kanri_no"));
        assertEquals("77", tap.getStringExtra("tp_push_id"));
    }

    @Test
    public void aRefreshedTokenIsSentAndStored() {
        prefs.setGCMRegistrationID("old-token");
        FirebaseInstanceId.getInstance().setToken("fresh-token");
        // The refreshed token differs from the stored one, so onTokenRefresh must send it and then
        // store it.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        waitUntil(() -> "fresh-token".equals(prefs.getGCMRegistrationID()));
        assertEquals("[fresh-token]", server.registrationIds.toString());
    }

    private ListWatchesActivity launchAt(int launches) {
        // activateCnt is stored as a string one below launches, which makes the launch built here
        // the launches-th one.
        RuntimeEnvironment.getApplication().getSharedPreferences("cyvevio", 0).edit().putString("activateCnt", "" + (launches - 1)).commit();
        // Clearing old dialogs so one left by an earlier launch is not mistaken for this launch's
        // prompt.
        ShadowAlertDialog.reset();
        ListWatchesActivity activity = Robolectric.buildActivity(ListWatchesActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        // The condition is always true, so this call serves only whatever waitUntil does before
        // its first check.
        waitUntil(() -> true);
        return activity;
    }

    @Test
    public void theRateTheAppPromptFollowsItsRules() {
        // Launch 8 shows no prompt; launch 9 does.
        assertNull(launchAtAndPrompt(8));
        AlertDialog prompt = launchAtAndPrompt(9);
        assertEquals("Do you like this app?", shadowOf(prompt).getTitle().toString());
        // No thanks raises the no-thanks count to 1, after which launch 19 gets no prompt but
        // launch 20 does.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> true);
        assertEquals(1, prefs.getReviewNothanksCount());
        assertNull(launchAtAndPrompt(19));
        // The neutral answer opens the contact page through a url extra, marks the review offer
        // accepted, and stops later prompts, as launch 40 shows.
        launchAtAndPrompt(20).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> true);
        Intent contact = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://site.example/contact/", contact.getStringExtra("url"));
        assertTrue(prefs.isOfferReviewAccept());
        assertNull(launchAtAndPrompt(40));
    }

    @Test
    public void theRateTheAppPromptsGoodOpensTheStore() {
        // The positive answer on the rate prompt opens the app's store page.
        launchAtAndPrompt(9).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.cyvevio.androidapp", store.getDataString());
    }

    private AlertDialog launchAtAndPrompt(int launches) {
        ListWatchesActivity activity = launchAt(launches);
        // Waits for a page-one request so the launch has gone far enough for the prompt to have
        // been decided.
        waitUntil(() -> server.requestLog.stream().anyMatch(p -> p.startsWith("/items_all/1/")));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog with a visible neutral button counts as the rate prompt; any other dialog,
        // or none, gives null.
        return latest == null || latest.getButton(DialogInterface.BUTTON_NEUTRAL) == null
                || latest.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() != View.VISIBLE ? null : latest;
    }
}
