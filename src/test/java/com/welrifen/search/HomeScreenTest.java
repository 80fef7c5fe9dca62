/*
 * Runs the search app as the home screen on a simulated phone, opened fresh in setUp through the
 * launcher intent. It covers the three-page pager and its swipe actions, the default grid and the
 * one-time walkthrough, and grid taps, drags and drop targets. It also covers slots kept by pinned
 * search results, the empty-slot menu, and a widget picked, kept, changed and removed. Helpers
 * stand in for system parts: drag replays the drag events, pickWidget answers the widget picker,
 * addToGrid picks the first menu item, and seeWalkthrough opens the walkthrough intent from those
 * started.
 */
package com.welrifen.search;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welrifen.search.model.searchresult.WebSearchSuggestion;
import com.welrifen.search.view.AppGrid;
import com.welrifen.search.view.LauncherAppWidgetHostView;
import com.welrifen.search.viewholder.SearchSuggestionViewHolder;
import com.welrifen.search.viewholder.SimpleCardViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.util.Arrays;

import phone.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen mode: SearchActivity started as HOME. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application app;
    private SearchActivity home;

    @Before
    public void setUp() {
        app = SearchScreen.phone();
        home = SearchScreen.open(Device.launcherIntent(app, true));
    }

    @Test
    public void homeShowsPagerGridKeyboardAndDrawerAndTheWalkthroughOnce() {
        assertEquals(3, home.viewPager.getAdapter().getCount());
        assertEquals(SearchActivity.HOME_PAGE, home.viewPager.getCurrentItem());
        // The keys "q", "m", "caps" and "del" show the keyboard is on screen with the grid and
        // drawer.
        assertTrue(Device.screenTexts(home).containsAll(Arrays.asList("All apps", "Search", "q", "m", "caps", "del")));
        // A new user's grid: the dialer and three popular apps, then the two most called contacts.
        assertEquals("{0=Phone, 1=Calendar, 2=Camera, 3=Messages, 4=Calvin Park, 5=Ann Lee}",
                AppGrid.getUserChoiceApps(home).toString());

        seeWalkthrough();
        // On the second open nothing starts, so the walkthrough appears only once.
        SearchScreen.open(Device.launcherIntent(app, true));
        assertTrue(SearchScreen.started(app).isEmpty());
    }

    @Test
    public void swipesRunTheChosenActionOrAnotherLauncherAndBackReturnsHome() {
        // Drains earlier started intents so get(0) below is the swipe's.
        SearchScreen.started(app);
        // Moving to page 0 is the swipe that starts the other installed launcher.
        home.viewPager.setCurrentItem(0);
        assertEquals("com.google.android.apps.nexuslauncher", SearchScreen.started(app).get(0).getComponent().getPackageName());

        SettingsActivity settings = SearchScreen.open(new Intent(app, SettingsActivity.class));
        ListPreference left = (ListPreference) settings.findPreference(SettingsActivity.SWIPE_LEFT_INTENT_KEY);
        // The entry index is looked up by its label, so the test holds even if the entries change
        // order.
        left.setValueIndex(Arrays.asList(left.getEntries()).indexOf("Phone"));
        home.viewPager.setCurrentItem(2);
        assertEquals(Intent.ACTION_DIAL, SearchScreen.started(app).get(0).getAction());
        // Home pressed: the system resumes the home screen, which goes back to its home page.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(SearchActivity.HOME_PAGE, home.viewPager.getCurrentItem());
        home.viewPager.setCurrentItem(2);

        // Back from a side page returns to the home page.
        home.onBackPressed();
        assertEquals(SearchActivity.HOME_PAGE, home.viewPager.getCurrentItem());
        SearchScreen.box(home).performClick();
        // Tapping the box enters search mode, and back leaves it with the app grid visible again.
        assertTrue(home.launchFragment.isSearchMode());
        home.onBackPressed();
        assertFalse(home.launchFragment.isSearchMode());
        assertEquals(View.VISIBLE, home.findViewById(R.id.app_grid).getVisibility());

        // No other home launcher: a swipe to either side starts nothing.
        String pixel = "com.google.android.apps.nexuslauncher";
        // Both the activity and its package go, so no other home launcher resolves.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(pixel, pixel + ".MainActivity"));
        shadowOf(app.getPackageManager()).removePackage(pixel);
        left.setValueIndex(Arrays.asList(left.getEntries()).indexOf("Old launcher"));
        SearchScreen.started(app);
        home.viewPager.setCurrentItem(0);
        home.viewPager.setCurrentItem(2);
        assertTrue(SearchScreen.started(app).isEmpty());
    }

    @Test
    public void gridTapLaunchesAndDragMovesToASlotOrOntoADropTarget() {
        seeWalkthrough();
        // app_id2 is grid key 1, Calendar, so the tap starts the calendar package.
        home.findViewById(R.id.app_id2).performClick();
        assertEquals("com.android.calendar", SearchScreen.started(app).get(0).getPackage());

        home.findViewById(R.id.app_id2).performLongClick();
        SearchScreen.settle();
        View options = home.findViewById(R.id.options_drag);
        assertEquals(View.VISIBLE, options.getVisibility());
        // The options bar shows the app's name and three drop targets: info, Uninstall and Remove.
        assertEquals("[Calendar, info, Uninstall, Remove]", Device.screenTexts(options).toString());
        // Dropping on app_id12 moves Calendar to key 11 and hides the options bar.
        drag(R.id.app_id12);
        assertEquals(View.GONE, options.getVisibility());
        // A slot taller than wide gives a shadow of the same shape.
        View tall = new View(app);
        tall.layout(0, 0, 100, 200);
        Point size = new Point();
        new DraggedItem(tall).onProvideShadowMetrics(size, new Point());
        // A 100 by 200 view gives a 150 by 300 shadow: each side is scaled by 1.5.
        assertEquals(new Point(150, 300), size);
        assertEquals("{0=Phone, 2=Camera, 3=Messages, 4=Calvin Park, 5=Ann Lee, 11=Calendar}",
                AppGrid.getUserChoiceApps(home).toString());
        home.findViewById(R.id.app_id2).performClick();
        // Key 1 is empty now, so tapping its slot starts nothing.
        assertTrue(SearchScreen.started(app).isEmpty());

        home.findViewById(R.id.app_id3).performLongClick();
        // option_menu_1 is the info target: dropping Camera there opens its app details page.
        drag(R.id.option_menu_1);
        Intent info = SearchScreen.started(app).get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.google.android.GoogleCamera", info.getDataString());
        home.findViewById(R.id.app_id3).performLongClick();
        // option_menu_3 is Remove, so key 2 is freed.
        drag(R.id.option_menu_3);
        assertFalse(AppGrid.getUserChoiceApps(home).containsKey(2));
        // A shared link has one action, so the second drop target hides.
        SearchScreen.open(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/recipes"));
        // The link shared above took key 23, shown in app_id24.
        home.findViewById(R.id.app_id24).performLongClick();
        assertEquals(View.GONE, home.findViewById(R.id.option_menu_2).getVisibility());
    }

    @Test
    public void searchResultsAddedToTheGridKeepTheirSlotsWhenOneMoves() {
        seeWalkthrough();
        // The user has chosen this app as the home screen.
        IntentFilter homes = new IntentFilter(Intent.ACTION_MAIN);
        homes.addCategory(Intent.CATEGORY_HOME);
        // With this activity the preferred home, the grid offers adding search results.
        app.getPackageManager().addPreferredActivity(homes, IntentFilter.MATCH_CATEGORY_EMPTY, null, home.getComponentName());
        SearchScreen.box(home).performClick();
        // A text card cannot be restored on the grid, so its slot stays free.
        SearchScreen.type(home, "budget");
        // Each addition takes the highest free slot. The text card takes key 23 but cannot be
        // restored, so key 23 is free again. Then "calendar" takes key 23, "calendar 2016" takes
        // key 22, and dragging app_id23 (key 22) to app_id12 moves it to key 11 while "calendar"
        // keeps key 23.
        addToGrid(((SimpleCardViewHolder) SearchScreen.card(home, "Text")).root);
        SearchScreen.type(home, ".google calen");
        addToGrid(((SearchSuggestionViewHolder) SearchScreen.card(home, WebSearchSuggestion.TYPE)).root);
        SearchScreen.type(home, ".google calendar 2");
        addToGrid(((SearchSuggestionViewHolder) SearchScreen.card(home, WebSearchSuggestion.TYPE)).root);
        home.onBackPressed();
        home.findViewById(R.id.app_id23).performLongClick();
        drag(R.id.app_id12);
        assertEquals("{0=Phone, 1=Calendar, 2=Camera, 3=Messages, 4=Calvin Park, 5=Ann Lee, 11=calendar 2016, 23=calendar}",
                AppGrid.getUserChoiceApps(home).toString());
    }

    @Test
    public void emptySlotMenuChangesWallpaperPlacesSetsLauncherAndOpensSettings() {
        SearchScreen.started(app);
        AlertDialog menu = emptySlotMenu();
        // Long-pressing an empty slot vibrates for 20 ms before the menu shows.
        assertEquals(20, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        assertEquals("[Change wallpaper, Place in grid, Widget, Set as launcher, Settings]",
                Arrays.toString(shadowOf(menu).getItems()));
        // Item order follows the menu text asserted above: 0 wallpaper, 1 place, 2 widget, 3
        // launcher, 4 settings.
        shadowOf(menu).clickOnItem(0);
        assertEquals(Intent.ACTION_SET_WALLPAPER, SearchScreen.started(app).get(0).getAction());
        shadowOf(emptySlotMenu()).clickOnItem(1);
        assertEquals("Drag any app to that spot", ShadowToast.getTextOfLatestToast());
        shadowOf(emptySlotMenu()).clickOnItem(3);
        // Setting as launcher starts a home-category intent and leaves the FakeHome component
        // disabled.
        assertTrue(SearchScreen.started(app).get(0).hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, FakeHome.class)));
        shadowOf(emptySlotMenu()).clickOnItem(4);
        assertEquals(SettingsActivity.class.getName(), SearchScreen.started(app).get(0).getComponent().getClassName());
    }

    @Test
    public void widgetIsPickedAddedKeptChangedAndRemoved() {
        AppWidgetProviderInfo month = provider("com.android.calendar", "Month");
        AppWidgetProviderInfo music = provider("com.google.android.music", "Player");
        // The Widget item starts the system picker, which pickWidget answers.
        shadowOf(emptySlotMenu()).clickOnItem(2);
        pickWidget(home, month);
        ViewGroup holder = (ViewGroup) home.findViewById(R.id.widget_holder);
        assertEquals(month.provider, widget(holder).getAppWidgetInfo().provider);

        // Opening home again shows the same widget, so the choice is stored, not just held by the
        // first activity.
        SearchActivity again = SearchScreen.open(Device.launcherIntent(app, true));
        ViewGroup kept = (ViewGroup) again.findViewById(R.id.widget_holder);
        assertEquals(month.provider, widget(kept).getAppWidgetInfo().provider);

        widget(kept).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickWidget(again, music);
        // Changing swaps the widget in place, leaving one child in the holder.
        assertEquals(1, kept.getChildCount());
        assertEquals(music.provider, widget(kept).getAppWidgetInfo().provider);

        widget(kept).performLongClick();
        AlertDialog widgetMenu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Change widget, Remove widget]", Arrays.toString(shadowOf(widgetMenu).getItems()));
        shadowOf(widgetMenu).clickOnItem(1);
        // Removal empties the holder, and a later open does not bring the widget back.
        assertEquals(0, kept.getChildCount());
        SearchActivity after = SearchScreen.open(Device.launcherIntent(app, true));
        assertEquals(0, ((ViewGroup) after.findViewById(R.id.widget_holder)).getChildCount());
    }

    private AppWidgetProviderInfo provider(String pkg, String name) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + "." + name);
        // Registering the provider as installed lets the picker flow bind to it.
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        return info;
    }

    /** The system's widget picker: binds the chosen provider to the id it was given and answers. */
    private void pickWidget(SearchActivity activity, AppWidgetProviderInfo info) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        // -1 is only a fallback when the picker intent carries no id.
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, info.provider);
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        SearchScreen.settle();
    }

    private static LauncherAppWidgetHostView widget(ViewGroup holder) {
        // The newest hosted widget is taken to be the holder's last child.
        return (LauncherAppWidgetHostView) holder.getChildAt(holder.getChildCount() - 1);
    }

    /** A result's options menu on the home screen offers Add to Home screen first. */
    private void addToGrid(View card) {
        // The first item of a result's options menu is taken to be Add to Home screen.
        card.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SearchScreen.settle();
    }

    private AlertDialog emptySlotMenu() {
        // app_id24 (key 23) is empty in these tests, so a long-press opens the empty-slot menu.
        home.findViewById(R.id.app_id24).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The system's drag of the last long-pressed item: it starts everywhere, drops on a view, ends. */
    private void drag(int targetId) {
        // Long-pressing a slot starts a system drag; the clip it passed is read back here.
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        View screen = home.getWindow().getDecorView();
        // The start goes to the whole decor view so every drop target can show itself, the drop
        // goes to the target alone with the clip, and the end goes to all views without data.
        screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        home.findViewById(targetId).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipDescription(clip.getDescription()).setClipData(clip).build());
        screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        SearchScreen.settle();
    }

    /** First start shows the walkthrough, which the user opens. */
    private void seeWalkthrough() {
        for (Intent intent : SearchScreen.started(app)) {
            // Intents with no component are skipped by this check rather than failing on null.
            if (WalkthroughActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                SearchScreen.open(intent);
                return;
            }
        }
        // Reached only when no started intent opens the walkthrough, so the test fails here.
        throw new AssertionError("no walkthrough");
    }
}
