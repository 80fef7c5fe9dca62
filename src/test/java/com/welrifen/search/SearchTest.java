/*
 * Robolectric tests of the search screen. They cover typing into the box, highlighted cards and
 * their type footers, indexed results from IndexingService followed by live ones, history on an
 * empty box, app actions, dot-commands, and the entry points in WhereDat. They also check that
 * package changes reindex. setUp resets IndexingService's static index by reflection before
 * launching the app, because its statics outlive a test. Private helpers read titles, counts, card
 * holders, the next started intent and options-menu picks through SearchScreen.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;

import com.welrifen.search.model.searchresult.AndroidApp;
import com.welrifen.search.model.searchresult.CustomIntent;
import com.welrifen.search.model.searchresult.PhoneContact;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.GenericCardViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import phone.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Application app;
    private Activity screen;

    /**
     * Order matters: the index is cleared before the app opens, so the launch builds a new one.
     */
    @Before
    public void setUp() throws Exception {
        app = SearchScreen.phone();
        // Each test starts as a fresh process would: no index yet (statics outlive a test).
        clear("index");
        screen = SearchScreen.openApp();
        // Drops the starts from launching, so nextStarted() sees only what a test does.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void typedQueryShowsHighlightedCardsGroupedByTypeAndTheBoxButton() {
        SearchScreen.type(screen, "cam");
        GenericCardViewHolder tool = (GenericCardViewHolder) SearchScreen.card(screen, CustomIntent.TYPE);
        Spanned title = (Spanned) tool.mTitle.getText();
        TextAppearanceSpan[] bold = title.getSpans(0, title.length(), TextAppearanceSpan.class);
        assertEquals("Camera", title.toString());
        // The bold span covers characters 0 to 3 of "Camera", the "Cam" that was typed.
        assertEquals(0, title.getSpanStart(bold[0]));
        assertEquals(3, title.getSpanEnd(bold[0]));
        assertEquals("Tools", tool.footerLabel.getText().toString());
        assertEquals("Apps", ((CardViewHolder) SearchScreen.card(screen, AndroidApp.TYPE)).footerLabel.getText().toString());

        SearchScreen.type(screen, "cal");
        assertEquals("Apps", holder(0).footerLabel.getText().toString());
        // Position 0 carries the Apps footer, while the card at position 1 shows none.
        assertEquals(View.GONE, holder(1).footer.getVisibility());

        // Pairs of a typed query and a title that query must bring up.
        String[][] found = {{"phone", "Phone"}, {"add new", "Add New Contact"}, {"home", "Navigate Home"},
                {"work", "Navigate to Work"}, {"coupon", "Use WhereDat Coupon"}, {"integ", "Integrations"}};
        for (String[] query : found) {
            SearchScreen.type(screen, query[0]);
            assertTrue(query[1], titles().contains(query[1]));
        }

        screen.findViewById(R.id.search_box_button).performClick();
        // With text in the box, the button clears it.
        assertEquals("", SearchScreen.box(screen).getText().toString());
        screen.findViewById(R.id.search_box_button).performClick();
        // With the box empty, the same button opens the search preferences.
        assertEquals(SearchPreferencesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void liveResultsFollowTheIndexedOnesRankedAndTheIndicatorGoesOff() {
        SearchScreen.type(screen, "Cal");
        List<SearchResult> results = SearchScreen.results(screen);
        // getCount takes the lowercase term. Two indexed results come first, so the first live
        // result sits at index 2 and is a web suggestion.
        int indexed = IndexingService.getCount("cal");
        assertEquals(2, indexed);
        assertEquals(AndroidApp.TYPE, results.get(1).getType());
        assertEquals(WebSearchSuggestion.TYPE, results.get(indexed).getType());
        assertTrue(titles().contains("Calvin Park"));
        // Once every live source has answered, the indicator is invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.search_progress_indicator).getVisibility());
    }

    /**
     * With at least four indexed results, the list holds exactly the indexed ones. If "ca" had
     * five, five results would be shown, with nothing added from live sources.
     */
    @Test
    public void aCapitalisedQueryWithEnoughIndexedResultsAsksNoLiveSource() {
        SearchScreen.type(screen, "Ca");
        int indexed = IndexingService.getCount("ca");
        assertTrue(indexed >= 4);
        assertEquals(indexed, SearchScreen.results(screen).size());
    }

    /**
     * An empty box lists the run results newest first: Calculator was run after Phone.
     */
    @Test
    public void emptyBoxShowsTheResultsRunLatestFirst() {
        SearchScreen.type(screen, "phone");
        ((GenericCardViewHolder) SearchScreen.card(screen, CustomIntent.TYPE)).mTapArea.performClick();
        SearchScreen.type(screen, "calc");
        ((GenericCardViewHolder) SearchScreen.card(screen, AndroidApp.TYPE)).mTapArea.performClick();
        SearchScreen.type(screen, "");
        List<String> titles = titles();
        assertEquals(2, titles.size());
        assertEquals("Calculator", titles.get(0));
        assertEquals("Phone", titles.get(1));
    }

    @Test
    public void runningAnAppLaunchesItCountsUsageAndItsCardOffersInfoUninstallAndStore() {
        SearchScreen.type(screen, "calc");
        GenericCardViewHolder card = (GenericCardViewHolder) SearchScreen.card(screen, AndroidApp.TYPE);
        card.mTapArea.performClick();
        assertEquals("com.android.calculator2", nextStarted().getPackage());
        // Each run adds one to the app's usage score, kept under its package name.
        assertEquals(1, app.getSharedPreferences("PERSONAL_USAGE_SCORE_SHARED_PREFS", Context.MODE_PRIVATE).getInt("com.android.calculator2", 0));

        Uri pkg = Uri.parse("package:com.android.calculator2");
        card.mExtraIntentButton.performClick();
        // The extra button opens the app's system details page.
        assertTrue(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg).filterEquals(nextStarted()));
        card.mOptionsButton.performClick();
        // Each menu pick needs a fresh click on the options button, since the pick closes the
        // dialog.
        assertTrue(menuItem("Uninstall").filterEquals(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, pkg)));
        card.mOptionsButton.performClick();
        assertEquals("market://details?id=com.android.calculator2", menuItem("View on play store").getDataString());
    }

    @Test
    public void aDotCommandAsksOnlyItsSourceForMoreAndTheMoreButtonRunsIt() {
        SearchScreen.type(screen, "ae");
        // The mixed results show only three contacts for "ae".
        assertEquals(3, count(SearchScreen.results(screen), PhoneContact.TYPE));
        SearchScreen.card(screen, PhoneContact.TYPE).itemView.findViewById(R.id.card_more_button).performClick();
        Intent dot = nextStarted();
        assertEquals(Intent.ACTION_SEARCH, dot.getAction());
        // The more button starts a search intent whose query is the source's dot-command plus the
        // typed term.
        assertEquals(".contacts ae", dot.getStringExtra("query"));

        Activity dotScreen = SearchScreen.open(dot);
        assertTrue(dotScreen instanceof SearchIntentActivity);
        List<SearchResult> results = SearchScreen.results(dotScreen);
        assertEquals(6, results.size());
        // The dot-command screen asks only the contacts source and shows all six matches.
        assertEquals(6, count(results, PhoneContact.TYPE));
    }

    @Test
    public void aSearchTaskThatStartsAtOnceChecksItsOwnCancellation() throws Exception {
        // A pool thread may run the task before search() returns; here it runs on the spot.
        Field executor = IndexingService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        executor.set(null, new Executor() {
            public void execute(Runnable task) {
                task.run();
            }
        });
        SearchScreen.type(screen, ".contacts ae");
        // With the task run inline, the search still returns all six contacts.
        assertEquals(6, count(SearchScreen.results(screen), PhoneContact.TYPE));
    }

    @Test
    public void searchFromOtherCallersOpensTheRightScreens() throws Exception {
        // A process that the search starts: the system creates the service after the screen has
        // resumed, here after the first live results came in.
        clear("index", "history", "executor");
        WhereDat.search(app, "Calc");
        Activity searchScreen = Device.launch(nextStarted());
        // Settles the device without starting services, so the service is created by hand only
        // after the screen has its first live results.
        Device.settle();
        Robolectric.buildService(IndexingService.class).create();
        SearchScreen.settle();
        assertTrue(searchScreen instanceof SearchIntentActivity);
        assertEquals("Calc", SearchScreen.box(searchScreen).getText().toString());
        // Calculator comes first for the query "Calc" that was passed in.
        assertEquals("Calculator", SearchScreen.results(searchScreen).get(0).getTitle());
        // Turning the phone recreates the screen with its one search screen.
        Activity turned = Robolectric.buildActivity(SearchIntentActivity.class).setup().recreate().get();
        // One child in the fragment container means recreation did not add a second search
        // fragment.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());

        WhereDat.runActivity(app);
        assertEquals(SearchIntentActivity.class.getName(), nextStarted().getComponent().getClassName());
        WhereDat.runActivityWithViewPager(app);
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Clears earlier service starts, so the start read below comes from getFragment.
        shadowOf(app).clearStartedServices();
        assertTrue(WhereDat.getFragment(app) != null);
        assertEquals(IndexingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void installingOrRemovingAnAppAndAPremiumChangeReindex() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.example.zebra";
        info.nonLocalizedLabel = "Zebra Notes";
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = info.packageName;
        packageInfo.applicationInfo = info;
        // A package with a launcher activity, so the index lists it as an app.
        packages.installPackage(packageInfo);
        ComponentName main = new ComponentName(info.packageName, "com.example.zebra.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // The add broadcast makes the index pick up the new app.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zebra")));
        SearchScreen.settle();
        SearchScreen.type(screen, "zebra");
        assertEquals("Zebra Notes", SearchScreen.results(screen).get(0).getTitle());

        packages.removePackage(info.packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.zebra")));
        SearchScreen.settle();
        // The remove broadcast takes the app out of the index.
        assertEquals(0, IndexingService.getCount("zebra"));

        Index before = IndexingService.getIndex();
        Index.reIndex(app);
        SearchScreen.settle();
        // reIndex builds a new Index instance in place of the old one.
        assertNotSame(before, IndexingService.getIndex());
    }

    /**
     * Sets each named static field of IndexingService to null. A wrong name throws
     * NoSuchFieldException.
     */
    private static void clear(String... fields) throws Exception {
        for (String name : fields) {
            Field field = IndexingService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Removes and returns the oldest start, or null when there is none.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent menuItem(String label) {
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Clicks the menu row with this label and returns what it started. A missing label gives
        // index -1.
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(label));
        return nextStarted();
    }

    /**
     * Scrolls first and settles so the holder is laid out. Otherwise
     * findViewHolderForAdapterPosition returns null.
     */
    private CardViewHolder holder(int position) {
        RecyclerView list = SearchScreen.list(screen);
        list.scrollToPosition(position);
        SearchScreen.settle();
        return (CardViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (SearchResult result : SearchScreen.results(screen)) {
            titles.add(result.getTitle());
        }
        return titles;
    }

    /**
     * Counts the results whose type equals the given type string.
     */
    private static int count(List<SearchResult> results, String type) {
        int count = 0;
        for (SearchResult result : results) {
            count += type.equals(result.getType()) ? 1 : 0;
        }
        return count;
    }
}
