package com.cyvevio.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TPSharedPreferencesTest {
    @Test
    public void missingWordsShowTheirKeyInBrackets() {
        Context context = RuntimeEnvironment.getApplication();
        TPSharedPreferences prefs = new TPSharedPreferences(context);
        assertEquals("[none.]", prefs.getDictionaryWord("none"));
        assertEquals("[none]", prefs.getDictionarySellWord("none"));
    }
}
