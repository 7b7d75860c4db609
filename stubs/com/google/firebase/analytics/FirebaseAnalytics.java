// Stand-in for Firebase (analytics, instance ID, cloud messaging; Google services that cannot be had here): only the members the app calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/** Sends no analytics. */
public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
    }

    public static class Event {
        public static final String SEARCH = "search";
        public static final String SELECT_CONTENT = "select_content";
        public static final String VIEW_ITEM_LIST = "view_item_list";
    }
}
