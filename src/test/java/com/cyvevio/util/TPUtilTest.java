/*
 * Checks TPUtil's brand list for spinners, its input validators, and the intent it builds for the
 * action saved to run after sign-in. The sign-in test writes the action and its params through
 * TPSharedPreferences, and getNextActionIntent turns them into an intent.
 */
package com.cyvevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.cyvevio.androidapp.ListWatchesActivity;
import com.cyvevio.androidapp.WatchSetPriceConf;
import com.cyvevio.http.TPSharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TPUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void brandListsPutTheRecommendedBrandsFirst() {
        List<KeyValuePair> en = TPUtil.getBrandsDataForSpinner("en", context);
        assertEquals("rolex", en.get(0).getKey());
        // The first rows are the recommended brands, each marked with a star; index 10 is still
        // one of them.
        assertEquals("★Rolex", en.get(0).getValue());
        assertEquals("★Franck Muller", en.get(10).getValue());
        // then every brand again, unstarred, by English name
        assertEquals("Audemars Piguet", en.get(14).getValue());
        // Fourteen starred rows come first, then the whole brand list once more, so each
        // recommended brand appears twice.
        assertEquals(14 + TPUtil.getBrandsList(context).size(), en.size());
        // For ja, a starred row shows the Japanese name followed by the English one.
        assertEquals("★ロレックス Rolex", TPUtil.getBrandsDataForSpinner("ja", context).get(0).getValue());
        assertEquals("Omega", TPUtil.getBrandsFromBrandWord(context, "omega").name_en);
        // A brand word not in the list gives null.
        assertNull(TPUtil.getBrandsFromBrandWord(context, "nothing"));
    }

    @Test
    public void validators() {
        assertTrue(TPUtil.isEmailValid("a@b.com"));
        // An address whose last part after the dot is one letter is rejected.
        assertFalse(TPUtil.isEmailValid("a@b.c"));
        assertFalse(TPUtil.isEmailValid("abcdefg.com"));
        // Five characters pass and four fail.
        assertTrue(TPUtil.isPasswordValid("12345"));
        assertFalse(TPUtil.isPasswordValid("1234"));
        assertTrue(TPUtil.isNameValid("abc", 2, 0));
        // With the two numbers swapped, the same name fails.
        assertFalse(TPUtil.isNameValid("abc", 0, 2));
        // An empty name fails even when both numbers are 0.
        assertFalse(TPUtil.isNameValid("", 0, 0));
    }

    @Test
    public void theNextActionAfterSigningInCarriesItsParams() {
        TPSharedPreferences prefs = new TPSharedPreferences(context);
        // With no action saved, the next screen is the watch list.
        assertEquals(ListWatchesActivity.class.getName(), TPUtil.getNextActionIntent(prefs, context).getComponent().getClassName());
        prefs.setAfterSigninAction("WatchSetPriceConf");
        prefs.addAfterSigninParam("kanri_no", "1001");
        prefs.addAfterSigninParam("step", "1");
        Intent next = TPUtil.getNextActionIntent(prefs, context);
        assertEquals(WatchSetPriceConf.class.getName(), next.getComponent().getClassName());
        // Each saved param arrives as a string extra under its own key.
        assertEquals("1001", next.getStringExtra("kanri_no"));
        assertEquals("1", next.getStringExtra("step"));
    }
}
