package com.cyvevio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.BackendServer;

/** The host's part for tests and the start: the stand-in server, the network, and waiting. */
public final class StandIn {
    private StandIn() {}

    /** Starts a fresh stand-in server, points the app's server setting at it and goes online. */
    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer().start();
        System.setProperty("cyvevio.server", server.url());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(wifi, "WIFI");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        return server;
    }

    /** Marks the app as launched once before, so that the list does not open the first-launch splash. */
    public static void launchedBefore() {
        RuntimeEnvironment.getApplication().getSharedPreferences("cyvevio", 0).edit().putString("activateCnt", "1").commit();
    }

    /** Runs the main looper until the condition holds, while the app's requests run in the background. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
