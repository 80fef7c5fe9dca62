/*
 * Checks the integrations screen's rows against the user's plan and permissions under Robolectric.
 * Each test opens IntegrationsActivity, finds rows by their shown name through row, and clicks a
 * row's switch or icon. It then reads the app's started-activity queue, the latest toast or the
 * activity's last permission request. The first test reopens the screen to show that a switch
 * change outlives the activity that made it.
 */
package com.welrifen.search;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrifen.search.adapter.IntegrationsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The integrations screen. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationsScreenTest {

    @Test
    public void rowsShowTheirIntegrationAndAFreeUserIsOfferedPremium() {
        Application app = SearchScreen.phone();
        SearchScreen.openApp();
        IntegrationsActivity screen = SearchScreen.open(new Intent(app, IntegrationsActivity.class));
        // The empty loop pops each activity queued by opening the app, so later reads see only
        // what this test's clicks start.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        IntegrationsAdapter.ViewHolder box = row(screen, "Box");
        IntegrationsAdapter.ViewHolder google = row(screen, "Google");
        assertEquals(View.VISIBLE, box.premiumLabel.getVisibility());
        assertEquals(View.INVISIBLE, google.premiumLabel.getVisibility());
        assertNotNull(box.icon.getDrawable());
        assertFalse(box.enabled.isChecked());
        assertTrue(google.enabled.isChecked());

        box.enabled.performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A free user's switch stays off, and the null below proves the click started only the
        // premium screen.
        assertFalse(box.enabled.isChecked());
        assertNull(shadowOf(app).getNextStartedActivity());

        box.icon.performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://account.box.com/api/oauth2/authorize?"));
        google.icon.performClick();
        assertEquals("Just switch to enable Google", ShadowToast.getTextOfLatestToast());

        google.enabled.performClick();
        // A second screen that reads the switch as off shows the change was stored, not just
        // drawn.
        IntegrationsActivity again = SearchScreen.open(new Intent(app, IntegrationsActivity.class));
        assertFalse(row(again, "Google").enabled.isChecked());
    }

    @Test
    public void aPermissionGatedIntegrationAsksForItsPermission() {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app, false);
        IntegrationsActivity screen = SearchScreen.open(new Intent(app, IntegrationsActivity.class));

        IntegrationsAdapter.ViewHolder contacts = row(screen, "Contacts");
        assertFalse(contacts.enabled.isChecked());
        contacts.enabled.performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        row(screen, "Calendar").icon.performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    /** The bound row of the integration with this name, scrolled into view. */
    static IntegrationsAdapter.ViewHolder row(Activity screen, String name) {
        // Scans positions in order and returns the first bound holder whose name matches. For a
        // name at position 5, positions 0 to 4 are scrolled to and checked first. With no match it
        // throws an AssertionError naming the row, which fails the test.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.integrations_recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Idling the main looper runs the layout the scroll requested; without it the holder
            // for position i may not be bound yet, and the lookup gives null, which the check
            // below skips.
            shadowOf(Looper.getMainLooper()).idle();
            IntegrationsAdapter.ViewHolder row = (IntegrationsAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            if (row != null && name.contentEquals(row.name.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
