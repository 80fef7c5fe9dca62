/*
 * Checks the all-apps drawer opened from the home screen. By default apps are grouped under their
 * first letter. After the sort setting changes to category, a first open shows a placeholder group
 * and the next open shows real categories. Tapping a group header lists its apps in a dialog, and
 * long-pressing one adds it to the home grid. openDrawer closes any drawer still open, taps "All
 * apps" and reads the adapter back as ordered group names with sorted titles, so assertions
 * compare plain strings.
 */
package com.welrifen.search;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.welrifen.search.adapter.IconListAdapter;
import com.welrifen.search.model.ResultGroup;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.view.AppGrid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import phone.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The all-apps drawer of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppsDrawerTest {

    @Test
    public void drawerGroupsByNameThenByCategoryAndAddsAnAppToTheGridFromAGroup() {
        Application app = SearchScreen.phone();
        SearchActivity home = SearchScreen.open(Device.launcherIntent(app, true));
        Map<String, List<String>> groups = openDrawer(home);
        // Titles come back through adapter.sort, so the "C" group is expected in alphabetical
        // order.
        assertEquals("[Calculator, Calendar, Camera, Candy Crush Saga, Chrome, Contacts]", groups.get("C").toString());

        // Choosing the sort by category fetches the categories; the drawer open meanwhile keeps
        // the apps in the placeholder group, the next one groups them.
        SettingsActivity settings = SearchScreen.open(new Intent(home, SettingsActivity.class));
        ((ListPreference) settings.findPreference(SettingsActivity.ALL_APPS_SCREEN_SORT_KEY)).setValueIndex(1);
        // The preference change and this open run one after the other, so the categories are not
        // yet fetched when the drawer is read.
        groups = openDrawer(home);
        assertTrue(groups.get("Categorizing…").contains("Candy Crush Saga"));
        groups = openDrawer(home);
        assertEquals("[Candy Crush Saga]", groups.get("Games").toString());
        assertEquals("[Calculator, Calendar, Chrome, Gmail]", groups.get("Productivity").toString());
        assertTrue(groups.get("System & More").contains("Settings"));

        // The map is filled in adapter order, so a key's position in keySet equals the group's
        // adapter position, and scrolling to it brings that header on screen before the tap.
        RecyclerView drawer = (RecyclerView) home.appsFragment.getView();
        drawer.scrollToPosition(new ArrayList<>(groups.keySet()).indexOf("Productivity"));
        SearchScreen.settle();
        SearchScreen.tap(drawer, "Productivity");
        // The group's apps appear in the dialog's custom view, whose first child is their list.
        ViewGroup custom = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        RecyclerView more = (RecyclerView) custom.getChildAt(0);
        ((IconListAdapter.ViewHolder) more.findViewHolderForAdapterPosition(0)).mTapArea.performLongClick();
        SearchScreen.settle();
        // Calculator is the first sorted Productivity app, at position 0. The grid is expected to
        // place it at key 23, the highest of 24 slots, which is also where shared links land in
        // the other tests.
        assertEquals("Calculator", AppGrid.getUserChoiceApps(home).get(23).getTitle());
    }

    /** Taps "All apps" and gives the drawer's groups with their apps, closing any drawer open before. */
    private static Map<String, List<String>> openDrawer(SearchActivity home) {
        // Closing the previous dialog first makes each call open a fresh drawer, so it reflects
        // the latest sort setting.
        if (home.appsFragment != null && home.appsFragment.getDialog() != null) {
            home.appsFragment.getDialog().onBackPressed();
            SearchScreen.settle();
        }
        SearchScreen.tap(home.getWindow().getDecorView(), "All apps");
        AllAppsAdapter adapter = (AllAppsAdapter) ((RecyclerView) home.appsFragment.getView()).getAdapter();
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ResultGroup group = adapter.getAppGroup(i);
            List<String> titles = new ArrayList<>();
            for (SearchResult result : adapter.sort(group.getSearchResultList())) {
                titles.add(result.getTitle());
            }
            groups.put(group.getName(), titles);
        }
        return groups;
    }
}
