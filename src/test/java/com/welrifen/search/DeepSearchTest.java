/*
 * Tests in-app search from the generic card of an installed app, reached by typing the app's name.
 * One app gets a view URL built from its template with the typed text, another gets a search
 * intent sent to its own package, and an app with neither shows no search row. appCard finds the
 * app's card, and latest takes the newest started intent and drains the rest so later calls start
 * clean.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.welrifen.search.viewholder.GenericCardViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching inside an app from its generic card.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepSearchTest {

    @Before
    public void setUp() {
        SearchScreen.phone();
    }

    @Test
    public void deepSearchBoxOpensTheAppsWebTemplateForTheTypedText() {
        Activity a = SearchScreen.openApp();
        GenericCardViewHolder maps = appCard(a, "maps");
        assertEquals("Maps", maps.mTitle.getText().toString());
        assertEquals(View.VISIBLE, maps.mDeepSearchWrapper.getVisibility());
        // The hint uses the card's title, here "Maps".
        assertEquals("Search inside Maps", maps.mDeepSearchBox.getHint().toString());

        maps.mDeepSearchBox.setText("coffee shops");
        // Pressing done on the keyboard starts the search just like the button does.
        maps.mDeepSearchBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SearchScreen.settle();
        Intent opened = latest(a);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The typed text goes into the app's template URI, with the space encoded as %20.
        assertEquals("geo:0,0?q=coffee%20shops", opened.getDataString());
        assertEquals(0, maps.mDeepSearchBox.getText().length());
    }

    @Test
    public void appWithItsOwnSearchActivityGetsTheQueryAndOtherAppsHaveNoBox() {
        Activity a = SearchScreen.openApp();
        GenericCardViewHolder youtube = appCard(a, "youtube");
        youtube.mDeepSearchBox.setText("cats");
        // This time the button triggers the search instead of the keyboard action.
        youtube.mDeepSearchButton.performClick();
        SearchScreen.settle();
        Intent search = latest(a);
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // The intent is aimed at the app's own package, with the text under SearchManager.QUERY.
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("cats", search.getStringExtra(SearchManager.QUERY));

        assertEquals(View.GONE, appCard(a, "netflix").mDeepSearchWrapper.getVisibility());
    }

    private static GenericCardViewHolder appCard(Activity a, String query) {
        SearchScreen.type(a, query);
        // The card is looked up by the app result type, and the title check proves it is the typed
        // app, case aside: "maps" matches "Maps".
        GenericCardViewHolder card = (GenericCardViewHolder) SearchScreen.card(a, "ANDROID_APP");
        assertTrue(card.mTitle.getText().toString().equalsIgnoreCase(query));
        return card;
    }

    /** The latest activity started; Robolectric hands the latest out first. */
    private static Intent latest(Activity a) {
        Intent latest = shadowOf(a).getNextStartedActivity();
        // Emptying the queue here stops older intents from this step leaking into a later latest
        // call.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // drop the older ones
        }
        return latest;
    }
}
