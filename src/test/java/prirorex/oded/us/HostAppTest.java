/*
 * Checks the launcher path of the host app. A first launch shows AppActivity with the
 * WhereDatFragment search screen and starts the integrations and walkthrough screens. Once the
 * walkthrough's Continue is tapped, a later launch starts nothing new. Recreating the activity
 * still leaves a single child in the fragment container.
 */
package prirorex.oded.us;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.welrifen.search.IndexingService;
import com.welrifen.search.IntegrationsActivity;
import com.welrifen.search.SearchScreen;
import com.welrifen.search.fragment.WhereDatFragment;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostAppTest {

    @Before
    public void setUp() {
        SearchScreen.phone();
    }

    @Test
    public void launcherIconOpensSearchWithWalkthroughAndIntegrationsOnce() {
        Activity app = SearchScreen.openApp();

        assertTrue(app instanceof AppActivity);
        assertTrue(app.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof WhereDatFragment);
        assertNotNull(SearchScreen.box(app));
        // By now the launch has handed the indexing service a context.
        assertNotNull(IndexingService.context());
        Map<String, Intent> started = startedActivities(app);
        assertTrue(started.containsKey(IntegrationsActivity.class.getName()));
        Intent walkthrough = started.get(AppWalkthroughActivity.class.getName());

        AppWalkthroughActivity walkthroughScreen = SearchScreen.open(walkthrough);
        SearchScreen.tap(walkthroughScreen.getWindow().getDecorView(), "Continue");
        assertTrue(walkthroughScreen.isFinishing());

        Activity again = SearchScreen.openApp();
        // startedActivities drained the queue at the first launch, so this sees only what the
        // second launch started.
        assertTrue(startedActivities(again).isEmpty());
        // Turning the phone recreates the screen with its one search screen.
        Activity turned = Robolectric.buildActivity(AppActivity.class).setup().recreate().get();
        // One child means recreation did not add the search fragment a second time.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());
    }

    /**
     * Empties the application's queue of started activities into a map keyed by class name; a
     * class started twice keeps only its last Intent.
     */
    private static Map<String, Intent> startedActivities(Activity activity) {
        Map<String, Intent> started = new HashMap<>();
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            started.put(intent.getComponent().getClassName(), intent);
        }
        return started;
    }
}
