/*
 * Checks the search preferences and settings screens by tapping preference rows and picking list
 * entries. It then checks the intents that follow or the effect on the search and home screens.
 * preferences opens the search preferences from the search box button, and clickPreference and
 * choose drive the preference list and its dialog. startedIntents and started read and empty the
 * app's started-activity queue, so each read sees only what was started since the previous one.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.welrifen.search.model.searchresult.PhoneContact;
import com.welrifen.search.viewholder.ContactCardViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private Application app;

    @Before
    public void setUp() {
        app = SearchScreen.phone();
    }

    @Test
    public void searchPreferencesOpenIntegrationsFeedbackAndInvite() {
        Activity preferences = preferences(SearchScreen.openApp());

        clickPreference(preferences, "Integrations");
        assertNotNull(started(IntegrationsActivity.class));

        clickPreference(preferences, "Send feedback");
        // The integrations read has already emptied the queue, so the first intent now is the
        // feedback mail.
        Intent feedback = startedIntents().get(0);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        assertEquals(app.getString(R.string.contact_email), feedback.getData().getSchemeSpecificPart());

        clickPreference(preferences, "Invite friends");
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.invite_description), shadowOf(invite).getMessage().toString());
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchScreen.settle();
        Intent share = startedIntents().get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                app.getString(R.string.invite_message) + " " + app.getString(R.string.invite_api_uri)));
    }

    @Test
    public void textingAppChosenInPreferencesTextsAContact() {
        Activity search = SearchScreen.openApp();
        // The entry chosen here sets the package the contact card's text intent is bound to.
        choose(preferences(search), "Default texting app", "WhatsApp");

        SearchScreen.type(search, "dana");
        ((ContactCardViewHolder) SearchScreen.card(search, PhoneContact.TYPE)).textButton.performClick();
        Intent text = startedIntents().get(0);
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto", text.getData().getScheme());
        assertEquals("com.whatsapp", text.getPackage());
    }

    @Test
    public void swipeRightChosenOnTheSettingsScreenTakesEffect() {
        Activity settings = SearchScreen.open(new Intent(app, SettingsActivity.class));
        choose(settings, "Swipe right action", "Phone");
        SearchActivity home = SearchScreen.open(Device.launcherIntent(app, true));
        // Drains what opening the home screen started, so the next read holds only the swipe's
        // intent.
        startedIntents();

        // Moving the pager to page 0 acts as the right swipe, which starts a dial with Phone
        // chosen.
        home.viewPager.setCurrentItem(0);
        assertEquals(Intent.ACTION_DIAL, startedIntents().get(0).getAction());
    }

    /** The search preferences, from the button of the app's empty search box. */
    static Activity preferences(Activity search) {
        search.findViewById(R.id.search_box_button).performClick();
        SearchScreen.settle();
        // started returns the latest preferences intent, and open starts that activity.
        return SearchScreen.open(started(SearchPreferencesActivity.class));
    }

    /** Taps the row of a preference, as a user does. */
    static void clickPreference(Activity activity, String title) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is taken as a Preference and compared by title. The first match is
            // clicked with a view freshly built by getView, and its position doubles as the row
            // id.
            if (title.contentEquals(((Preference) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                SearchScreen.settle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /** Taps a list preference and picks one of its entries in its dialog. */
    static void choose(Activity activity, String title, String entry) {
        clickPreference(activity, title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> entries = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            entries.add(item.toString());
        }
        // Items are copied to Strings first, since a CharSequence item such as a spanned string is
        // not equal to a String and indexOf would miss it.
        shadowOf(dialog).clickOnItem(entries.indexOf(entry));
        SearchScreen.settle();
    }

    /** The activities started since the last call, oldest first. */
    static List<Intent> startedIntents() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // The queue hands out the latest intent first, so inserting each at the front restores
            // start order. After A then B, the loop gets B, then A, and returns [A, B].
            started.add(0, intent);
        }
        return started;
    }

    /** The last started intent for this activity, or null; the others are dropped. */
    static Intent started(Class<? extends Activity> type) {
        Intent found = null;
        for (Intent intent : startedIntents()) {
            // Intents without a component are skipped. Scanning oldest first and overwriting keeps
            // the latest match, and the whole queue is emptied either way.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }
}
