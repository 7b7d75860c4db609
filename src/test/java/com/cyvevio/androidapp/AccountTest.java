/*
 * Drives the account screens under Robolectric against the BackendServer inherited as server, with
 * prefs holding the app's stored sign-in state. Each test builds its screens directly through
 * start and fills fields with type. It then clicks buttons and checks field errors, visible views,
 * toasts, started intents and the server's own records, such as users and notifications. Requests
 * complete off the test's own flow, so results are awaited with waitUntil on a visible outcome
 * before asserting. launchedOnce runs before every test so that each screen opens as on a repeat
 * launch rather than a first one.
 */
package com.cyvevio.androidapp;

import static com.cyvevio.StandIn.follow;
import static com.cyvevio.StandIn.launchedBefore;
import static com.cyvevio.StandIn.offline;
import static com.cyvevio.StandIn.signIn;
import static com.cyvevio.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevio.AppTestCase;
import com.cyvevio.androidapp.sell.MethodChoiceActivity;
import com.cyvevio.util.KeyValuePair;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing up, in and out, and the account screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {
    @Before
    public void launchedOnce() throws Exception {
        launchedBefore();
    }

    /**
     * The AccessToken profile is set through a static call, so without clearing it here, a profile
     * set in one test would carry into the next.
     */
    @After
    public void forgetTheFacebookAccount() {
        AccessToken.setProfile(null);
    }

    /**
     * Builds the screen from an explicit intent and runs it through setup, so the returned
     * activity is created, started, resumed and visible.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null while the field has no error, which lets tests wait for an error to appear with
     * a plain null check.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each adapter item is read as a Map, and its "key" entry is collected. Concatenating with ""
     * turns a missing key into the text "null" instead of throwing.
     */
    private static List<String> rows(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) keys.add("" + ((Map<?, ?>) list.getItemAtPosition(i)).get("key"));
        return keys;
    }

    /**
     * Clicks the row whose key matches, passing no view. A key that is not listed gives position
     * -1.
     */
    private static void clickRow(Activity activity, int listId, String key) {
        ListView list = (ListView) activity.findViewById(listId);
        int i = rows(activity, listId).indexOf(key);
        list.performItemClick(null, i, i);
    }

    /**
     * Leaving the code empty gives a required-field error. A typed code is kept, so a new splash
     * shows it and hides the invitation button. The terms link opens WebViewActivity with a url
     * extra. "Not now" opens the list, finishes the splash and reaches the server log.
     */
    @Test
    public void theSplashTakesAnInvitationCodeAndLeadsOn() throws Exception {
        RegisterSplashActivity splash = start(RegisterSplashActivity.class);
        waitUntil(() -> shown(splash, R.id.linear_body));
        assertEquals("Sign up with email", text(splash, R.id.email_sign_up_button));
        assertEquals("Signing up means you agree to the terms of use.", text(splash, R.id.kiyaku_button));
        splash.findViewById(R.id.button_with_invitation).performClick();
        RegisterInvitationActivity invitation = follow(splash);
        invitation.findViewById(R.id.register_button).performClick();
        assertEquals("This field is required.", error(invitation, R.id.et_invitationCode));
        type(invitation, R.id.et_invitationCode, "KEN2026");
        invitation.findViewById(R.id.register_button).performClick();
        assertTrue(invitation.isFinishing());
        // A fresh splash instance shows the code, proving it outlives the invitation screen that
        // took it.
        RegisterSplashActivity back = start(RegisterSplashActivity.class);
        assertEquals("Invitation code\nKEN2026", text(back, R.id.tv_invitationCode));
        assertFalse(shown(back, R.id.button_with_invitation));

        back.findViewById(R.id.kiyaku_button).performClick();
        Intent terms = shadowOf(back).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("https://watchshop.example/page/terms/", terms.getStringExtra("url"));
        // Builds the web screen from the captured intent only to prove it starts with that url
        // extra.
        Robolectric.buildActivity(WebViewActivity.class, terms).setup();
        back.findViewById(R.id.not_now_button).performClick();
        assertEquals(ListWatchesActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());
        // The test waits for the log line rather than asserting at once, because the server
        // records it after the click returns.
        waitUntil(() -> server.logs.contains("splash: use without signin clicked."));
    }

    /**
     * With no profile set, the first click leaves the user signed out. Once a profile without an
     * email exists, the app asks for one in an alert dialog. Accepting the typed address finishes
     * the splash with the profile name and address stored locally, and the matching server user
     * carries the profile id.
     */
    @Test
    public void signsInWithFacebookAndAsksForAnEmailWhenTheProfileHasNone() throws Exception {
        RegisterSplashActivity splash = start(RegisterSplashActivity.class);
        splash.findViewById(R.id.fb_login_button).performClick();
        assertFalse(prefs.isLogIn());
        AccessToken.setProfile(new JSONObject("{\"id\":\"fb-7\",\"first_name\":\"Mia\",\"last_name\":\"Berg\",\"name\":\"Mia Berg\"}"));
        splash.findViewById(R.id.fb_login_button).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your Facebook profile has no e-mail address. Please enter one.", shadowOf(prompt).getMessage().toString());
        ((EditText) shadowOf(prompt).getView()).setText("mia@example.com");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(splash::isFinishing);
        assertEquals("Mia Berg", prefs.getLogInName());
        assertEquals("mia@example.com", prefs.getLogInEmail());
        assertEquals("You are signed in with Facebook.", ShadowToast.getTextOfLatestToast());
        assertEquals("fb-7", server.users.values().stream().filter(u -> u.email.equals("mia@example.com")).findFirst().get().facebookId);
    }

    /**
     * The en-rGB qualifier makes the country spinner start on GBR. The register button stays
     * disabled until the agreement box is ticked. The test then goes through three rounds:
     * client-side validation, the server's rejection of a known address, and success followed by
     * the after-signin action.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "en-rGB")
    public void registersWithEmail() throws Exception {
        // An after-signin action and its parameter are set before registering. They are consumed
        // later: the after-action button opens WatchComment with kanri_no 1001, and the action is
        // then read back as empty.
        prefs.setAfterSigninAction("WatchComment");
        prefs.addAfterSigninParam("kanri_no", "1001");
        RegisterActivity register = start(RegisterActivity.class);
        waitUntil(() -> shown(register, R.id.register_form));
        Spinner country = (Spinner) register.findViewById(R.id.spinner_country);
        assertEquals("GBR", ((KeyValuePair) country.getSelectedItem()).getKey());
        assertFalse(register.findViewById(R.id.register_button).isEnabled());
        register.findViewById(R.id.checkbox_agree_tp).performClick();
        assertTrue(register.findViewById(R.id.register_button).isEnabled());

        // An address with no domain dot and a three-letter password are both rejected as invalid,
        // and the untouched name fields are reported as required.
        type(register, R.id.email, "amy@x");
        type(register, R.id.password, "abc");
        register.findViewById(R.id.register_button).performClick();
        assertEquals("This field is invalid.", error(register, R.id.email));
        assertEquals("This field is invalid.", error(register, R.id.password));
        assertEquals("This field is required.", error(register, R.id.firstName));
        assertEquals("This field is required.", error(register, R.id.lastName));

        // The first address is one the server already holds, so this round fails on the server
        // side, not in the form.
        type(register, R.id.email, "ken@example.com");
        type(register, R.id.password, "secret2");
        type(register, R.id.firstName, "Amy");
        type(register, R.id.lastName, "Lee");
        register.findViewById(R.id.register_button).performClick();
        // Waiting for both the error and the shown form means the request has finished and the
        // form is usable again, not just flagged.
        waitUntil(() -> error(register, R.id.email) != null && shown(register, R.id.register_form));
        assertEquals("This e-mail address is already registered.", error(register, R.id.email));

        type(register, R.id.email, "amy@example.com");
        register.findViewById(R.id.register_button).performClick();
        waitUntil(() -> shown(register, R.id.afterAction_button));
        assertEquals("Thank you for registering.", text(register, R.id.afterRegisterMessage));
        assertEquals("Amy Lee", prefs.getLogInName());
        // The country saved on the server is the spinner's default key, showing that the
        // locale-derived choice is what gets sent.
        assertEquals("GBR", server.users.values().stream().filter(u -> u.email.equals("amy@example.com")).findFirst().get().country);
        register.findViewById(R.id.afterAction_button).performClick();
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(WatchComment.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("kanri_no"));
        assertEquals("", prefs.getAfterSigninAction());
    }

    /**
     * A wrong password shows the server's reason on the password field and leaves prefs signed
     * out. The right password finishes the screen and opens the list.
     */
    @Test
    public void signsInAndFailsWithAWrongPassword() {
        SignInActivity signIn = start(SignInActivity.class);
        type(signIn, R.id.email, "ken@example.com");
        type(signIn, R.id.password, "wrong");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(() -> error(signIn, R.id.password) != null);
        assertEquals("The password is wrong.", error(signIn, R.id.password));
        assertFalse(prefs.isLogIn());
        type(signIn, R.id.password, "secret1");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(signIn::isFinishing);
        assertEquals("Ken Sato", prefs.getLogInName());
        assertEquals(ListWatchesActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * SigninCheckActivity routes the target action UploadItemData by sign-in state: signed out
     * goes to SignInActivity, signed in goes to MethodChoiceActivity. The same intent is reused
     * for both builds.
     */
    @Test
    public void theSignInCheckRoutesAnUploadBySignInState() {
        Intent check = new Intent(RuntimeEnvironment.getApplication(), SigninCheckActivity.class).putExtra("target_action", "UploadItemData");
        SigninCheckActivity signedOut = Robolectric.buildActivity(SigninCheckActivity.class, check).setup().get();
        // peekNextStartedActivity does not remove the intent, so the getNextStartedActivity call
        // just below still finds it.
        waitUntil(() -> shadowOf(signedOut).peekNextStartedActivity() != null);
        assertEquals(SignInActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        signIn("ken@example.com", "secret1");
        SigninCheckActivity signedIn = Robolectric.buildActivity(SigninCheckActivity.class, check).setup().get();
        waitUntil(() -> shadowOf(signedIn).peekNextStartedActivity() != null);
        assertEquals(MethodChoiceActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The menu row keyed "password" leads through follow to the reset screen. A three-letter
     * password is rejected there. After a valid change, a new sign-in with the new password has to
     * succeed, which proves the server stored it.
     */
    @Test
    public void resetsThePasswordAndSignsInWithTheNewOne() throws Exception {
        signIn("ken@example.com", "secret1");
        MyMenuActivity menu = start(MyMenuActivity.class);
        clickRow(menu, R.id.listViewSettings, "password");
        ResetPasswordActivity reset = follow(menu);
        type(reset, R.id.editText_Password, "abc");
        reset.findViewById(R.id.button_Update).performClick();
        assertEquals("This field is invalid.", error(reset, R.id.editText_Password));
        type(reset, R.id.editText_Password, "newpass");
        reset.findViewById(R.id.button_Update).performClick();
        waitUntil(() -> shown(reset, R.id.textView_AfterUpdateMessage));
        assertEquals("Your password has been changed.", text(reset, R.id.textView_AfterUpdateMessage));

        SignInActivity signIn = start(SignInActivity.class);
        type(signIn, R.id.email, "ken@example.com");
        type(signIn, R.id.password, "newpass");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(signIn::isFinishing);
    }

    @Test
    public void signsOut() throws Exception {
        signIn("ken@example.com", "secret1");
        SignoutActivity signOut = start(SignoutActivity.class);
        // The confirmation text is awaited because it only appears once the screen has loaded.
        waitUntil(() -> text(signOut, R.id.textView_are_you_sure).equals("Are you sure you want to sign out?"));
        signOut.findViewById(R.id.sign_out_button).performClick();
        assertFalse(prefs.isLogIn());
        assertEquals("You have signed out.", ShadowToast.getTextOfLatestToast());
        // A freshly built PersistentCookieStore must come back empty, so sign-out has to clear the
        // stored cookies and not only the in-memory session.
        assertTrue(new com.cyvevio.http.PersistentCookieStore(signOut).getCookies().isEmpty());
    }

    /**
     * The server's keep-login lifetime is shortened to 1500 ms. A screen started within that
     * window keeps the user signed in. A screen started after it signs the user out on start, with
     * no explicit sign-out.
     */
    @Test
    public void anExpiredKeepLoginCookieSignsTheUserOutWhenTheNextScreenStarts() throws Exception {
        server.keepLoginMillis = 1500;
        SignInActivity signIn = start(SignInActivity.class);
        type(signIn, R.id.email, "ken@example.com");
        type(signIn, R.id.password, "secret1");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(signIn::isFinishing);
        start(MyMenuActivity.class);
        assertTrue(prefs.isLogIn());
        // Sleeping 2000 ms overruns the 1500 ms lifetime by 500 ms, so the cookie has expired when
        // the next menu screen starts.
        Thread.sleep(2000);
        start(MyMenuActivity.class);
        assertFalse(prefs.isLogIn());
    }

    /**
     * The address form loads the server's city and country JPN. Saving a changed city updates user
     * "1" on the server. With the language set to ja, the same form puts the last-name title
     * first, which is checked by child order rather than by text.
     */
    @Test
    public void editsTheNameAndAddress() throws Exception {
        signIn("ken@example.com", "secret1");
        EditAddressActivity edit = start(EditAddressActivity.class);
        waitUntil(() -> shown(edit, R.id.form_update) && text(edit, R.id.editText_City).equals("Shibuya-ku"));
        assertEquals("JPN", ((KeyValuePair) ((Spinner) edit.findViewById(R.id.spinner_country)).getSelectedItem()).getKey());
        type(edit, R.id.editText_City, "Minato-ku");
        edit.findViewById(R.id.button_Update).performClick();
        // The toast is the only sign that the update finished, so the test waits on its text
        // before reading the server record.
        waitUntil(() -> "Your name and address have been updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Minato-ku", server.users.get("1").city);

        prefs.setTPUserLang("ja");
        EditAddressActivity editJa = start(EditAddressActivity.class);
        waitUntil(() -> text(editJa, R.id.editText_City).equals("Minato-ku"));
        assertEquals(R.id.textView_LastNameTitle, ((android.view.ViewGroup) editJa.findViewById(R.id.form_update)).getChildAt(0).getId());
    }

    /**
     * Saving a second address and clearing the buy-mail box updates user "1" on the server. A new
     * screen then offers verification of the second address, and clicking it reports the mail sent
     * to that address.
     */
    @Test
    public void editsTheEmailsAndSendsTheVerificationMail() throws Exception {
        signIn("ken@example.com", "secret1");
        EditEmailActivity edit = start(EditEmailActivity.class);
        waitUntil(() -> text(edit, R.id.editText_Email).equals("ken@example.com"));
        assertEquals("Not verified", text(edit, R.id.textView_EmailVerified));
        type(edit, R.id.editText_Email2, "ken.sub@example.com");
        ((CheckBox) edit.findViewById(R.id.checkBox_Email_dm_buy)).setChecked(false);
        edit.findViewById(R.id.button_Update).performClick();
        waitUntil(() -> shown(edit, R.id.textView_AfterUpdateMessage));
        assertEquals("ken.sub@example.com", server.users.get("1").email2);
        assertFalse(server.users.get("1").dmBuy);

        EditEmailActivity again = start(EditEmailActivity.class);
        waitUntil(() -> shown(again, R.id.button_Verify_email2));
        again.findViewById(R.id.button_Verify_email2).performClick();
        waitUntil(() -> shown(again, R.id.textView_AfterUpdateMessage));
        assertEquals("A verification mail has been sent to ken.sub@example.com.", text(again, R.id.textView_AfterUpdateMessage));
    }

    /**
     * Both screens are loaded while online; only then are requests made to fail. A failing update
     * shows the form again with the no-connection message as an error on its first field. An email
     * screen whose load fails finishes and shows the same message as a toast.
     */
    @Test
    public void anUpdateThatFailsGivesTheFormBackWithItsReasonAndAFailedLoadClosesTheEmailScreen() throws Exception {
        signIn("ken@example.com", "secret1");
        String noConnection = RuntimeEnvironment.getApplication().getString(R.string.message_internet_no_connection);
        EditAddressActivity address = start(EditAddressActivity.class);
        EditEmailActivity email = start(EditEmailActivity.class);
        waitUntil(() -> text(address, R.id.editText_City).equals("Shibuya-ku") && text(email, R.id.editText_Email).equals("ken@example.com"));
        // From here on, requests fail with the no-connection message, as the asserts below expect.
        offline();
        address.findViewById(R.id.button_Update).performClick();
        waitUntil(() -> shown(address, R.id.form_update));
        assertEquals(noConnection, error(address, R.id.editText_FirstName));
        email.findViewById(R.id.button_Update).performClick();
        waitUntil(() -> shown(email, R.id.form_update));
        assertEquals(noConnection, error(email, R.id.editText_Email));

        EditEmailActivity unloaded = start(EditEmailActivity.class);
        waitUntil(unloaded::isFinishing);
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Signed out, the settings rows are login, register and new_arrive_notice. Choosing language
     * position 1 and the currency pair labelled "EUR / CHF" saves ja, eur as main and chf as sub.
     * Saving also switches the app's locale to ja and reopens the list. Signed in, the rows become
     * logout and new_arrive_notice.
     */
    @Test
    public void settingsSaveTheLanguageAndCurrencyAndListRowsBySignInState() throws Exception {
        SettingActivity settings = start(SettingActivity.class);
        assertEquals("[login, register, new_arrive_notice]", rows(settings, R.id.listViewSettings).toString());
        ((Spinner) settings.findViewById(R.id.spinner_languages)).setSelection(1);
        Spinner currencies = (Spinner) settings.findViewById(R.id.spinner_currency);
        // The currency is found by its label because its position is not fixed. If several entries
        // matched, the last one would win.
        for (int i = 0; i < currencies.getCount(); i++) {
            if (currencies.getItemAtPosition(i).toString().equals("EUR / CHF")) currencies.setSelection(i);
        }
        // Spinners deliver item selection through the main looper, so idling it lets their
        // listeners run before save reads the choices.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settings.findViewById(R.id.button_save_settings).performClick();
        assertEquals("ja", prefs.getTPUserLang());
        assertEquals("eur", prefs.getCurrencyMain());
        assertEquals("chf", prefs.getCurrencySub());
        assertEquals("ja", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        assertEquals(ListWatchesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        signIn("ken@example.com", "secret1");
        assertEquals("[logout, new_arrive_notice]", rows(start(SettingActivity.class), R.id.listViewSettings).toString());
    }

    /**
     * The coupon screen shows the user's invitation code and the empty-coupon message. Sharing
     * sends text ending in the invite path built from that same code.
     */
    @Test
    public void showsTheCoupons() {
        signIn("ken@example.com", "secret1");
        CouponActivity coupons = start(CouponActivity.class);
        waitUntil(() -> shown(coupons, R.id.ll_coupon_base));
        assertEquals("KEN2026", text(coupons, R.id.tv_Coupon_your_inviteCode));
        assertEquals("You have no coupons yet.", text(coupons, R.id.tv_Coupon_coupon_msg1));
        coupons.findViewById(R.id.button_share).performClick();
        assertTrue(shadowOf(coupons).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/invite/KEN2026/"));
    }

    /**
     * Two notices are seeded with ids 1 and 2 under the same registration id stored in prefs, so
     * the screen lists both. Clicking the first row and confirming deletes its keyword on the
     * server and clears it from prefs, leaving one row and one server entry.
     */
    @Test
    public void listsTheNewArrivalKeywordsAndDeletesOne() {
        prefs.setGCMRegistrationID("token-1");
        for (String keyword : new String[] {"Daytona", "Nautilus"}) {
            Map<String, String> n = new java.util.LinkedHashMap<>();
            n.put("id", keyword.equals("Daytona") ? "1" : "2");
            n.put("registration_id", "token-1");
            n.put("keyword", keyword);
            n.put("currency", "usd");
            n.put("lang", "en");
            server.notifications.add(n);
        }
        NewArrivalNotificationActivity keywords = start(NewArrivalNotificationActivity.class);
        waitUntil(() -> shown(keywords, R.id.listViewNewArrivalKeywords));
        ListView list = (ListView) keywords.findViewById(R.id.listViewNewArrivalKeywords);
        assertEquals(2, list.getCount());
        assertTrue(prefs.issetNoticeKwd("Nautilus"));
        // Row 0 is the first seeded keyword; the confirmation dialog must be accepted before
        // anything is deleted.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shown(keywords, R.id.listViewNewArrivalKeywords) && list.getCount() == 1);
        assertFalse(prefs.issetNoticeKwd("Daytona"));
        assertEquals(1, server.notifications.size());
    }
}
