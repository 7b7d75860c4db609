/*
 * Checks, under Robolectric, how TPSharedPreferences stores and reads back the app's saved data:
 * dictionary words and their fallbacks, the localized option lists of the sell form, brand and
 * model lists, bookmarks and notice keywords, exchange rates, the update-prompt countdown, and the
 * language and currencies chosen on first launch. Each test gets its instance from prefs(). Where
 * a test calls prefs() a second time, the new instance reads what the first one saved, so those
 * assertions also show that the data outlives the instance. The @Config qualifiers on the last
 * tests set the device locale that the first-launch defaults come from.
 */
package com.cyvevio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevio.util.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stored-data rules the list, item and sell screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TPSharedPreferencesTest {

    /**
     * Builds a new instance over the Robolectric application. Robolectric starts each test with a
     * fresh application, so every test begins from empty storage.
     */
    private TPSharedPreferences prefs() {
        return new TPSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Renders the pairs as key=value joined by commas, so a whole list, order included, can be
     * checked with one string. An empty list gives "".
     */
    private static String keys(List<KeyValuePair> list) {
        List<String> out = new ArrayList<>();
        for (KeyValuePair kv : list) out.add(kv.getKey() + "=" + kv.getValue());
        return String.join(",", out);
    }

    @Test
    public void dictionaryWordsAndTheirBracketedFallbacks() throws Exception {
        TPSharedPreferences prefs = prefs();
        // Before any dictionary is saved, a word falls back to its key in brackets with a trailing
        // dot.
        assertEquals("[bid.]", prefs.getDictionaryWord("bid"));
        prefs.saveDictionary(new JSONObject("{\"bid\":\"Bid\",\"empty\":\"\",\"v\":\"&lt;!--var1--&gt; of <!--var2-->\"}"), "en");
        prefs.setCurrentLocale(RuntimeEnvironment.getApplication());
        assertEquals("Bid", prefs.getDictionaryWord("bid"));
        // A key whose saved value is empty gets the same bracketed fallback as a missing key.
        assertEquals("[empty.]", prefs.getDictionaryWord("empty"));
        // The var1 placeholder is saved in its HTML-escaped form and var2 in its plain form, and
        // both are replaced in order: "&lt;!--var1--&gt; of <!--var2-->" becomes "1 of 2".
        assertEquals("1 of 2", prefs.getDictionaryWordVar("v", "1", "2"));
        // A missing sell word falls back to its key in brackets without the dot.
        assertEquals("[brand]", prefs.getDictionarySellWord("brand"));
        prefs.saveDictionarySell(new JSONObject("{\"brand\":\"Brand\"}"), "en");
        // This is read through a new instance, so the saved sell dictionary outlives the instance
        // that saved it.
        assertEquals("Brand", prefs().getDictionarySellWord("brand"));
    }

    @Test
    public void ktmsateiinfoWordsAreLocalizedAndPlaceholdersTranslated() throws Exception {
        TPSharedPreferences prefs = prefs();
        prefs.saveOptionsKtmSateiinfo(new JSONObject("{\"condition\":[\"New\",\"Good\"],\"condition_ja\":[\"新品\"],"
                + "\"item_type\":{\"1\":\"Shop\"},\"paper\":[\"Not specified\",\"Guarantee\"],\"movement\":\"Automatic\"}"));
        prefs.setTPUserLang("ja");
        prefs.saveDictionary(new JSONObject("{\"not_specified\":\"指定なし\"}"), "ja");
        // English reads the base array by index.
        assertEquals("New", prefs.getKtmsateiinfo("condition", "0", "en"));
        // For ja, an entry in condition_ja wins over the base array at the same index.
        assertEquals("新品", prefs.getKtmsateiinfo("condition", "0", "ja"));
        // condition_ja has no index 1, so the English entry at that index is used.
        assertEquals("Good", prefs.getKtmsateiinfo("condition", "1", "ja"));
        // An index past the end of the array gives an empty string, not an error.
        assertEquals("", prefs.getKtmsateiinfo("condition", "5", "en"));
        // An option stored as an object is read by key instead of by position, and a missing key
        // gives "".
        assertEquals("Shop", prefs.getKtmsateiinfo("item_type", "1", "en"));
        assertEquals("", prefs.getKtmsateiinfo("item_type", "9", "en"));
        // For ja, the stored "Not specified" comes back as the ja dictionary's not_specified word
        // saved above, while English keeps the stored text.
        assertEquals("指定なし", prefs.getKtmsateiinfo("paper", "0", "ja"));
        assertEquals("Not specified", prefs.getKtmsateiinfo("paper", "0", "en"));
        // An option stored as a single string is returned as it is for index 0.
        assertEquals("Automatic", prefs.getKtmsateiinfo("movement", "0", "en"));
    }

    @Test
    public void ktmsateiinfoListsMergeLocalizedEntriesInStringKeyOrder() throws Exception {
        TPSharedPreferences prefs = prefs();
        JSONArray twelve = new JSONArray();
        for (int i = 0; i < 12; i++) twelve.put("m" + i);
        prefs.saveOptionsKtmSateiinfo(new JSONObject().put("material", twelve)
                .put("material_ja", new JSONArray("[\"金\"]")).put("box", new JSONObject("{\"b\":\"B\",\"a\":\"A\"}")));
        List<KeyValuePair> ja = prefs.getKtmsateiinfoList("material", "ja");
        // Keys are sorted as strings, so with twelve entries 10 and 11 come between 1 and 2. For
        // ja, key 0 shows material_ja's entry while the other keys stay English.
        assertEquals("0=金,1=m1,10=m10,11=m11,2=m2", keys(ja.subList(0, 5)));
        // Object options are sorted by key too: saved as b then a, they come back as a, b.
        assertEquals("a=A,b=B", keys(prefs.getKtmsateiinfoList("box", "en")));
        // The position counts in the sorted key order (0, 1, 10), so key 10 is at 2.
        assertEquals(2, prefs.getKtmsateiinfoListPos("material", "10"));
        // A key that is not present gives the list size, 12, which is one past the last position.
        assertEquals(12, prefs.getKtmsateiinfoListPos("material", "x"));
    }

    @Test
    public void brandsAndModelsUseLocalNamesWhenGiven() throws Exception {
        TPSharedPreferences prefs = prefs();
        // The save with true feeds the ja list. Omega has an empty name_ja and so shows name_en,
        // and the entry with no brand key is dropped.
        prefs.saveBrands(new JSONArray("[{\"brand\":\"rolex\",\"name_en\":\"Rolex\",\"name_ja\":\"ロレックス\"},"
                + "{\"brand\":\"omega\",\"name_en\":\"Omega\",\"name_ja\":\"\"},{\"name_en\":\"broken\"}]"), true);
        // The save with false fills a separate list: getBrands("en") sees only this one entry,
        // while the ja list keeps both entries from the save above.
        prefs.saveBrands(new JSONArray("[{\"brand\":\"rolex\",\"name_en\":\"Rolex\"}]"), false);
        assertEquals("rolex=ロレックス,omega=Omega", keys(prefs.getBrands("ja")));
        assertEquals("rolex=Rolex", keys(prefs.getBrands("en")));
        prefs.saveModels(new JSONArray("[{\"id\":\"1\",\"brand\":\"rolex\",\"model_en\":\"Daytona\",\"model_ja\":\"デイトナ\"},"
                + "{\"id\":\"2\",\"brand\":\"omega\",\"model_en\":\"Speedmaster\"}]"), true);
        // Models are filtered by brand. As with brands, the save with true fills only the ja list,
        // so English has no models yet.
        assertEquals("1=デイトナ", keys(prefs.getModels("rolex", "ja")));
        assertEquals("", keys(prefs.getModels("rolex", "en")));
    }

    @Test
    public void bookmarksAndNoticeKeywordsAreKeptOnce() {
        TPSharedPreferences prefs = prefs();
        prefs.addBookmark("100");
        // A repeated add is ignored, so the count below is 2.
        prefs.addBookmark("100");
        prefs.addBookmark("200");
        assertEquals(2, prefs.getAllBookmark().size());
        prefs.deleteBookmark("100");
        assertFalse(prefs.issetBookmark("100"));
        // A new instance still sees the remaining bookmark, so bookmarks are stored, not just held
        // by the instance.
        assertTrue(prefs().issetBookmark("200"));

        prefs.addNoticeKwd("Rolex");
        prefs.addNoticeKwd("Rolex");
        assertTrue(prefs.issetNoticeKwd("Rolex"));
        // Keywords are compared case-sensitively.
        assertFalse(prefs.issetNoticeKwd("rolex"));
        prefs.deleteNoticeKwd("Rolex");
        assertFalse(prefs.issetNoticeKwd("Rolex"));
    }

    @Test
    public void exchangeRatesFallBackToBuiltInRates() throws Exception {
        TPSharedPreferences prefs = prefs();
        // With no saved rates, the built-in rate is used.
        assertEquals(118.65, prefs.getExchangeRate("usd"), 0.001);
        prefs = prefs();
        prefs.saveExchangeRate(new JSONObject("{\"usd\":\"150.5\",\"eur\":\"0\",\"gbp\":\"x\"}"));
        assertEquals(150.5, prefs.getExchangeRate("usd"), 0.001);
        // A saved rate of 0 counts as missing, so the built-in 137 is used.
        assertEquals(137, prefs.getExchangeRate("eur"), 0.001);
        // A saved value that is not a number falls back the same way, here to 185.
        assertEquals(185, prefs.getExchangeRate("gbp"), 0.001);
        // A currency with neither a saved nor a built-in rate gives 0.
        assertEquals(0, prefs.getExchangeRate("xxx"), 0.001);
    }

    @Test
    public void theUpdatePromptWaitsTenLaunches() {
        TPSharedPreferences prefs = prefs();
        // No wait has been set yet, so the prompt may show.
        assertTrue(prefs.isReadyForUpdateDialog());
        prefs.setUpdateDialogWait();
        // Each check while waiting counts down one launch: ten checks answer false, and the
        // eleventh answers true.
        for (int i = 0; i < 10; i++) assertFalse(prefs.isReadyForUpdateDialog());
        assertTrue(prefs.isReadyForUpdateDialog());
    }

    @Test
    public void firstLaunchInEnglishUsesDollars() {
        TPSharedPreferences prefs = prefs();
        assertEquals("en", prefs.getTPUserLang());
        assertEquals("usd", prefs.getCurrencyMain());
        assertEquals("usd", prefs.getCurrencySub());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstLaunchInJapaneseUsesYen() {
        TPSharedPreferences prefs = prefs();
        // A Japanese device starts in Japanese, with yen as both the main and the sub currency.
        assertEquals("ja", prefs.getTPUserLang());
        assertEquals("jpy", prefs.getCurrencyMain());
        assertEquals("jpy", prefs.getCurrencySub());
    }

    @Test
    @Config(qualifiers = "en-rIN")
    public void firstLaunchInIndiaStaysEnglish() {
        TPSharedPreferences prefs = prefs();
        assertEquals("en", prefs.getTPUserLang());
        // An English locale other than Britain gets the same usd sub currency as the default
        // locale.
        assertEquals("usd", prefs.getCurrencySub());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void firstLaunchInBritainShowsPounds() {
        TPSharedPreferences prefs = prefs();
        assertEquals("en", prefs.getTPUserLang());
        assertEquals("usd", prefs.getCurrencyMain());
        // Britain keeps usd as the main currency but gets pounds as the sub currency.
        assertEquals("gbp", prefs.getCurrencySub());
    }
}
