/*
 * Covers screens that other apps or callers open. A text share with a link pins it to the home
 * grid until the grid is full, and one without a link only shows a toast. The voice search
 * fragment turns recognizer results into a web search and releases the recognizer when dismissed.
 * The list dialog shows items with icons and runs the tapped one. Each test starts from a new
 * simulated phone in setUp, and shareText builds the share intent aimed at this app.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.speech.VoiceSearchFragment;
import com.welrifen.search.view.AppGrid;
import com.welrifen.search.view.SweetDialog;
import com.welrifen.search.view.SweetDialogItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import phone.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallerScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = SearchScreen.phone();
    }

    @Test
    public void sharedLinkLandsOnTheHomeGrid() throws Exception {
        // No home screen in this process yet (statics outlive a test).
        Field grid = AppGrid.class.getDeclaredField("instance");
        // setAccessible allows the write whatever the field's access level, and a null receiver
        // works because the field is static.
        grid.setAccessible(true);
        grid.set(null, null);
        // Sharing works with no home screen open: the link is stored, a toast confirms it and the
        // share screen finishes at once.
        Activity share = SearchScreen.open(shareText().putExtra(Intent.EXTRA_TEXT, "https://example.com/recipes"));
        assertEquals(app.getString(R.string.link_added_homescreen), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
        SearchActivity home = SearchScreen.open(Device.launcherIntent(app, true));
        // This result is dropped, so the next call is read as holding only the intent started by
        // the tap below.
        PreferencesTest.startedIntents();

        // app_id24 is grid key 23, the slot a shared link takes when it is free.
        home.findViewById(R.id.app_id24).performClick();
        Intent opened = PreferencesTest.startedIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/recipes", opened.getDataString());

        // One share per free slot fills the grid. For example, with 7 slots taken (6 defaults plus
        // the link), 17 more shares fill all 24.
        for (int slot = AppGrid.getUserChoiceApps(app).size(); slot < 24; slot++) {
            SearchScreen.open(shareText().putExtra(Intent.EXTRA_TEXT, "https://example.com/" + slot));
        }
        // With every slot taken, this share finds no room, and the toast says so.
        SearchScreen.open(shareText().putExtra(Intent.EXTRA_TEXT, "https://example.com/more"));
        assertEquals(app.getString(R.string.no_space_on_screen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingWithoutALinkSaysLinkNotFound() {
        // The intent carries no EXTRA_TEXT, so there is no link to pin.
        Activity share = SearchScreen.open(shareText());
        assertEquals(app.getString(R.string.link_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    @Test
    public void voiceSearchSearchesTheTopResultOnTheWeb() {
        Activity caller = SearchScreen.openApp();
        VoiceSearchFragment voice = new VoiceSearchFragment();
        // Added with a back stack entry, so the fragment removes itself after a result and the
        // isAdded check below can tell.
        caller.getFragmentManager().beginTransaction().add(android.R.id.content, voice).addToBackStack(null).commit();
        SearchScreen.settle();
        PreferencesTest.startedIntents();

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("pizza near me", "pizza near be")));
        // Two hypotheses with confidences 0.9 and 0.1; the search below uses the first, higher
        // one.
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.9f, 0.1f});
        // triggerOnResults delivers the bundle as if the latest recognizer had finished listening.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        SearchScreen.settle();
        List<Intent> searches = PreferencesTest.startedIntents();
        assertEquals(1, searches.size());
        // Spaces in "pizza near me" are encoded as %20 in the query.
        assertEquals("http://www.google.com/search?q=pizza%20near%20me", searches.get(0).getDataString());
        assertFalse(voice.isAdded());

        // A tap outside dismisses the screen while it listens: its recognizer is released.
        VoiceSearchFragment dismissed = new VoiceSearchFragment();
        caller.getFragmentManager().beginTransaction().add(android.R.id.content, dismissed).commit();
        SearchScreen.settle();
        // The bg view covers the area outside the panel, so clicking it stands for a tap outside.
        dismissed.getView().findViewById(R.id.bg).performClick();
        SearchScreen.settle();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void sweetDialogShowsItemsWithIconsAndRunsTheTappedOne() {
        // setup takes a plain Activity through create, start and resume, so the dialog has a live
        // window to show in.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> ran = new ArrayList<>();
        // Each anonymous item records its label when its onClick runs, so the test can see which
        // one ran.
        List<SweetDialogItem> items = Arrays.<SweetDialogItem>asList(
                new SweetDialogItem("Share", R.drawable.send_feedback_icon) {
                    public void onClick() { ran.add("Share"); }
                },
                new SweetDialogItem("Premium", R.drawable.premium_icon) {
                    public void onClick() { ran.add("Premium"); }
                });
        new SweetDialog(caller, items).show();
        SearchScreen.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.dialog_recycler_view);
        // Both items are laid out as list children in their given order, so child 1 is "Premium".
        assertEquals(2, list.getChildCount());
        assertEquals("Premium", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.icon);
        // getCreatedFromResId proves the row's drawable was built from the item's resource.
        assertEquals(R.drawable.premium_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Only the tapped item's action runs, and the dialog dismisses itself afterwards.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Premium"), ran);
        assertFalse(dialog.isShowing());
    }

    private Intent shareText() {
        // setPackage keeps resolution inside this app, so its own share handler receives the text.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName());
    }
}
