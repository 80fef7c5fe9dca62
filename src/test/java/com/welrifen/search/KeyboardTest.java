/*
 * Types on the home screen's own keyboard and checks the search box text, search mode, the first
 * result and key vibration. setUp opens the launcher intent and drains the activities it starts.
 * Each test then presses keys by label through key(String) or by view id through key(int), and
 * reads the box back through text().
 */
package com.welrifen.search;

import android.app.Application;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import phone.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's on-screen keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private Application app;
    private SearchActivity home;

    @Before
    public void setUp() {
        app = SearchScreen.phone();
        home = SearchScreen.open(Device.launcherIntent(app, true));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the first start's walkthrough and integrations screens
        }
    }

    @Test
    public void keysTypeCapsOnceDeleteAndSpaceAndReturnRunsTheFirstResult() {
        key("c");
        assertTrue(home.launchFragment.isSearchMode());
        // Caps applies to the next letter only: after it the key labelled A types a capital and l
        // types lower case, giving cAl.
        key(R.id.caps_key);
        key("A");
        key("l");
        assertEquals("cAl", text());
        key(R.id.space_key);
        assertEquals("cAl ", text());
        key(R.id.backspace_key);
        assertEquals("cAl", text());
        // A long press on backspace clears the whole box, not one character.
        home.findViewById(R.id.backspace_key).performLongClick();
        SearchScreen.settle();
        assertEquals("", text());

        key("c");
        key("a");
        key("l");
        key("e");
        assertEquals("Calendar", SearchScreen.results(home).get(0).getTitle());
        // Return runs the top result for cale, so the started intent names the calendar package.
        key(R.id.return_key);
        assertEquals("com.android.calendar", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void backspaceOnTheLastLetterReturnsToTheGrid() {
        key("c");
        key(R.id.backspace_key);
        assertEquals("", text());
        assertFalse(home.launchFragment.isSearchMode());
        assertEquals(View.VISIBLE, home.findViewById(R.id.app_grid).getVisibility());
    }

    @Test
    public void keysVibrateOnlyWhenSetInSettings() {
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        key("c");
        // ShadowVibrator keeps the duration of the last vibration, so 0 means the first key did
        // not vibrate with the setting off.
        assertEquals(0, vibrator.getMilliseconds());

        SettingsActivity settings = SearchScreen.open(new Intent(app, SettingsActivity.class));
        ((CheckBoxPreference) settings.findPreference(SettingsActivity.KEYBOARD_VIBRATION_KEY)).setChecked(true);
        // Checking the preference on the settings screen takes effect on the already open home
        // screen's keyboard, which then vibrates for 10 ms.
        key("a");
        assertEquals(10, vibrator.getMilliseconds());
    }

    private void key(String label) {
        SearchScreen.tap(home.findViewById(R.id.keyboard), label);
    }

    private void key(int id) {
        home.findViewById(id).performClick();
        SearchScreen.settle();
    }

    private String text() {
        return SearchScreen.box(home).getText().toString();
    }
}
