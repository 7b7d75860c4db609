/*
 * Gives each test its own BackendServer from StandIn.start, which also points the app at it and
 * goes online, plus a fresh TPSharedPreferences on the test application. JUnit runs the @After
 * method whether the test passed or failed, so the server is always stopped.
 */
package com.cyvevio;

import com.cyvevio.http.TPSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/** A test of the app against a fresh stand-in server, with the app's stored settings at hand. */
public abstract class AppTestCase {
    protected BackendServer server;
    protected TPSharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
        prefs = new TPSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
