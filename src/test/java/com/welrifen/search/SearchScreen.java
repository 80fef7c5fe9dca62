package com.welrifen.search;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welrifen.search.model.searchresult.SearchResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import phone.Device;

/**
 * Test support: drives the app's screens the way a user and the system do, on the phone's
 * stand-ins (stubs/phone).
 */
public final class SearchScreen {

    private SearchScreen() {
    }

    /** The phone with its data, apps, granted permissions and the services stand-in. */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        return app;
    }

    /** Launches an activity, then lets the app settle, starting the services it asks for. */
    public static <T extends Activity> T open(Intent intent) {
        T activity = Device.launch(intent);
        settle();
        return activity;
    }

    /** The host app from its launcher icon. */
    public static Activity openApp() {
        return open(Device.launcherIntent(RuntimeEnvironment.getApplication(), false));
    }

    public static void settle() {
        do {
            Device.settle();
        } while (!Device.startServices().isEmpty());
    }

    public static EditText box(Activity activity) {
        return (EditText) activity.findViewById(R.id.search_box);
    }

    /** Types a query into the search box and waits for the live sources. */
    public static void type(Activity activity, String query) {
        box(activity).setText(query);
        settle();
    }

    public static RecyclerView list(Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.recycler_view_search_results_holder)).getChildAt(0);
    }

    /** The results the list shows, from position 0 (next to the box) upwards. */
    public static List<SearchResult> results(Activity activity) {
        SearchResultsAdapter adapter = (SearchResultsAdapter) list(activity).getAdapter();
        String term = box(activity).getText().toString().toLowerCase();
        List<SearchResult> results = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            results.add(adapter.getItem(term, i));
        }
        return results;
    }

    /** The first shown result of a type, or null. */
    public static SearchResult first(Activity activity, String type) {
        for (SearchResult result : results(activity)) {
            if (result != null && type.equals(result.getType())) {
                return result;
            }
        }
        return null;
    }

    /** The titles of the shown results of a type. */
    public static List<String> titles(Activity activity, String type) {
        List<String> titles = new ArrayList<>();
        for (SearchResult result : results(activity)) {
            if (result != null && type.equals(result.getType())) {
                titles.add(result.getTitle());
            }
        }
        return titles;
    }

    /** The activities the app started since the last call, in order. */
    public static List<Intent> started(Application app) {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /** The link the app opened last, after dropping what it started before. */
    public static String opened(Application app) {
        List<Intent> started = started(app);
        return started.isEmpty() ? null : started.get(started.size() - 1).getDataString();
    }

    /** Taps the first view showing this text, as a user taps a labelled control. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The bound card of the first shown result of a type. */
    public static RecyclerView.ViewHolder card(Activity activity, String type) {
        List<SearchResult> results = results(activity);
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i) != null && type.equals(results.get(i).getType())) {
                RecyclerView list = list(activity);
                list.scrollToPosition(i);
                settle();
                return list.findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }
}
