/*
 * Robolectric tests for the web sources. Each test types a dot-prefixed query (".google",
 * ".feeling lucky", ".play store") into the search box, checks the titles of that source's cards,
 * and checks the link a tap opens. The last test calls the product search directly instead of
 * going through the screen. Before each test, setUp builds the phone and the home activity, and
 * also calls SearchScreen.opened once, dropping its result.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;

import com.welrifen.search.amazon.ProductSearch;
import com.welrifen.search.model.searchresult.AmazonProduct;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;
import com.welrifen.search.viewholder.SearchSuggestionViewHolder;
import com.welrifen.search.viewholder.SimpleCardViewHolder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The web sources, which need no sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WebSourcesTest {

    private Application app;
    private Activity home;

    @Before
    public void setUp() {
        app = SearchScreen.phone();
        home = SearchScreen.openApp();
        SearchScreen.opened(app);
    }

    @Test
    public void googleSuggestionsSearchTheWebAndCompleteTheBox() {
        SearchScreen.type(home, ".google calen");
        // Titles come in card order; the card fetched next shows "calendar", the first of them.
        assertEquals("[calendar, calendar 2016]", SearchScreen.titles(home, WebSearchSuggestion.TYPE).toString());
        SearchSuggestionViewHolder card = (SearchSuggestionViewHolder) SearchScreen.card(home, WebSearchSuggestion.TYPE);
        assertEquals("calendar", card.title.getText().toString());

        card.root.performClick();
        assertEquals("http://www.google.com/search?q=calendar", SearchScreen.opened(app));

        card.root.performLongClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the long-press menu is the image search, which opens Google with tbm=isch for
        // the same suggestion.
        assertEquals("Image search", shadowOf(actions).getItems()[1].toString());
        shadowOf(actions).clickOnItem(1);
        assertEquals("https://www.google.com/search?tbm=isch&q=calendar", SearchScreen.opened(app));
        SearchScreen.type(home, ".google salt");
        ((SearchSuggestionViewHolder) SearchScreen.card(home, WebSearchSuggestion.TYPE)).root.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Reading "salt & pepper" back from q shows the ampersand went out encoded; a raw one
        // would end q before it.
        assertEquals("salt & pepper", Uri.parse(SearchScreen.opened(app)).getQueryParameter("q"));

        // The completed text is searched by every source; the test waits for them.
        card.autoComplete.performClick();
        SearchScreen.settle();
        // Completing replaces the whole box, ".google" prefix included, with the suggestion plus a
        // trailing space. The card used is still the earlier "calendar" one.
        assertEquals("calendar ", SearchScreen.box(home).getText().toString());
    }

    @Test
    public void feelingLuckyOffersThePageTheRedirectGives() {
        SearchScreen.type(home, ".feeling lucky acme");
        // This card's title is the address the redirect led to, not a page title.
        assertEquals("[https://en.wikipedia.org/wiki/Acme_Corporation]", SearchScreen.titles(home, "Feeling Lucky").toString());
        ((SimpleCardViewHolder) SearchScreen.card(home, "Feeling Lucky")).root.performClick();
        assertEquals("https://en.wikipedia.org/wiki/Acme_Corporation", SearchScreen.opened(app));
    }

    @Test
    public void playStoreResultsOpenTheirStorePage() {
        SearchScreen.type(home, ".play store calendar");
        assertEquals("[Google Calendar, Calendar & Planner]", SearchScreen.titles(home, "Play Store").toString());
        ((SimpleCardViewHolder) SearchScreen.card(home, "Play Store")).root.performClick();
        // The store page opens by market: scheme and package id, not by a web address.
        assertEquals("market://details?id=com.google.android.calendar", SearchScreen.opened(app));
    }

    @Test
    public void productSearchFindsProductsThatOpenTheirPage() {
        // Calls the source directly, so no screen or box is involved; "calendar" yields exactly
        // one product.
        List<SearchResult> products = ProductSearch.search("calendar");
        assertEquals(1, products.size());
        AmazonProduct product = (AmazonProduct) products.get(0);
        assertEquals("2016 Wall Calendar", product.getTitle());
        assertEquals("https://images.amazon.example/I/calendar.jpg", product.getThumbnailParameter());
        assertEquals("https://www.amazon.com/dp/B00X4WHP5E", product.getIntent().getDataString());
    }
}
