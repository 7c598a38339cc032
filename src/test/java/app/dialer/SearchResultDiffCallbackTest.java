/*
 * Checks SearchResultDiffCallback on two results for one contact that differ only in their
 * highlighted positions: it must treat them as the same item with changed contents, so the row is
 * rebound.
 */
package app.dialer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import dialer.search.DialerSearchResult;

/** The dialer's search results: a contact that still matches a longer query is rebound when its highlight moves. */
public class SearchResultDiffCallbackTest {

    @Test
    public void aLongerQueryOnTheSameContactRebindsItsHighlight() {
        DialerSearchResult typedOne = new DialerSearchResult("7", DialerSearchResult.ResultType.EXTENSION, null,
                "Anna", "1001", Arrays.asList(0), Collections.emptyList(), null, null);
        // Only the highlight list differs from typedOne: [0] becomes [0, 1].
        DialerSearchResult typedTwo = new DialerSearchResult("7", DialerSearchResult.ResultType.EXTENSION, null,
                "Anna", "1001", Arrays.asList(0, 1), Collections.emptyList(), null, null);
        SearchResultDiffCallback callback = new SearchResultDiffCallback();
        assertTrue(callback.areItemsTheSame(typedOne, typedTwo));
        assertFalse(callback.areContentsTheSame(typedOne, typedTwo));
    }
}
