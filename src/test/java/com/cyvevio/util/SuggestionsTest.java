/*
 * Seeds the suggestion table through GetSuggestionsTask, then checks which names
 * SearchContentProvider.getSuggestions returns for typed text and a user language.
 */
package com.cyvevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local suggestion table: seeded from raw/api_get_suggestions, searched as the user types. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    @Test
    public void oneCharacterMatchesNamePrefixesAndMoreMatchAnywhere() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // get() blocks until the task has finished, so the table is filled before the first
        // search.
        new GetSuggestionsTask(context).execute().get();
        SearchContentProvider provider = new SearchContentProvider();
        assertEquals(Arrays.asList("Rolex", "Rolex Submariner", "Rolex Daytona", "Rolex Datejust"),
                provider.getSuggestions(context, "R", "en"));
        // Two or more characters also match inside a name.
        assertEquals(Arrays.asList("Omega Speedmaster"), provider.getSuggestions(context, "peed", "en"));
        // kana readings match too, and Japanese rows only for a Japanese user
        assertTrue(provider.getSuggestions(context, "ろれ", "ja").contains("ロレックス"));
        // An English user typing the same kana gets only the English rows.
        assertEquals(Arrays.asList("Rolex", "Rolex Submariner", "Rolex Daytona", "Rolex Datejust"),
                provider.getSuggestions(context, "ろれ", "en"));
    }
}
