/*
 * Test helpers that set up the Robolectric device the way the app expects. start launches a
 * BackendServer and routes the app to it, and online and offline switch the shadow network on and
 * off. launchedBefore and signIn write the stored settings and cookies of a returning, signed-in
 * user. follow turns the last started intent into a running activity, and waitUntil drives the
 * main looper while background requests finish.
 */
package com.cyvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.cyvevio.androidapp.CyvevioApplication;
import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;
import com.cyvevio.util.TPUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.BackendServer;

/** The host's part for tests and the start: the stand-in server, the network, and waiting. */
public final class StandIn {
    private StandIn() {}

    /** Starts a fresh stand-in server, points the app's server setting at it and goes online. */
    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer().start();
        // The address is passed through the cyvevio.server system property, so each start replaces
        // the one set by the previous start.
        System.setProperty("cyvevio.server", server.url());
        online();
        return server;
    }

    /** Puts the device on a wifi network. */
    public static void online() throws Exception {
        // newInstance takes no type name, so the name is set to WIFI afterwards by reflection on
        // the private mTypeName field.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(wifi, "WIFI");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** Takes the device off the network, as flight mode does. */
    public static void offline() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network is how ConnectivityManager reports that no connection exists.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Marks the app as launched once before, as the list leaves it: not the first launch, and the
     * bundled English dictionary stored.
     */
    public static void launchedBefore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so a read made right after sees
        // the value.
        context.getSharedPreferences("cyvevio", 0).edit().putString("activateCnt", "1").commit();
        // The bundled api_get_dictionary_en raw resource is looked up by name, and its lang and
        // options_ktmsateiinfo objects are saved as the stored dictionary.
        int raw = context.getResources().getIdentifier("api_get_dictionary_en", "raw", context.getPackageName());
        JSONObject dictionary = new JSONObject(TPUtil.loadText(context.getResources().openRawResource(raw), "UTF-8"));
        TPSharedPreferences prefs = new TPSharedPreferences(context);
        prefs.saveDictionary(dictionary.getJSONObject("lang"), "en");
        prefs.saveOptionsKtmSateiinfo(dictionary.getJSONObject("options_ktmsateiinfo"));
    }

    /** Signs a user in as SignInActivity does: the server's session cookies and the stored user. */
    public static void signIn(String email, String password) {
        Context context = RuntimeEnvironment.getApplication();
        TPSharedPreferences prefs = new TPSharedPreferences(context);
        // The cookie store saves the session cookies from the answer, so clients and screens built
        // afterwards send them.
        TPDefaultHttpClient client = new TPDefaultHttpClient(context, new PersistentCookieStore(context), prefs);
        client.setPostRequest("/userauth/logindo/");
        client.addRequestParameter("email", email);
        client.addRequestParameter("password", password);
        JSONObject answer = client.execute();
        client.shutdown();
        // Mirrors the success branch of SignInActivity's onPostExecute, except that optString
        // accepts an answer that has no name.
        prefs.logInDo(answer.optString("name"), email);
        CyvevioApplication.getCyvevioApplication().initCookie();
    }

    /** Opens the screen that the activity started last, as the system would, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Falls back to the application's record, which covers starts made through the application
        // context.
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, so the returned activity has already passed through
        // onResume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Runs the main looper, its clock going on as on a device, until the condition holds, while the
     * app's requests run in the background.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is measured on the real clock, because background requests run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each turn advances the looper's clock by 10 ms and runs whatever is due, such as
            // onPostExecute, then sleeps 10 ms of real time, so 15000 ms allows at most about 1500
            // turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being silently swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
