/*
 * Exercises each device search source end to end. A query typed into the app yields a card of a
 * given type, and clicking its buttons must start the right intent, send an SMS, show a dialog or
 * toast, or ask for a permission. search opens the app and types, click clicks and settles,
 * started takes the latest started intent and empties the queue, and view finds a view by text or
 * hint. Several tests call a source's search or enable directly instead of going through the
 * screen. Tests share the app's started-activity queue, the default SmsManager shadow, the latest
 * dialog and the latest toast.
 */
package com.welrifen.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welrifen.search.db.SharedPrefs;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.asynchronous.AsyncSearch;
import com.welrifen.search.sources.asynchronous.AsyncSearchResultListener;
import com.welrifen.search.sources.asynchronous.ContactsPhonesAsync;
import com.welrifen.search.sources.asynchronous.SystemSettingsAsync;
import com.welrifen.search.sources.asynchronous.TextMessages;
import com.welrifen.search.sources.asynchronous.WidgetSearch;
import com.welrifen.search.sources.asynchronous.Webhooks;
import com.welrifen.search.sources.remote.Emoji;
import com.welrifen.search.sources.remote.Slack;
import com.welrifen.search.viewholder.ContactCardViewHolder;
import com.welrifen.search.viewholder.GenericCardViewHolder;
import com.welrifen.search.viewholder.SimpleCardViewHolder;
import com.welrifen.search.viewholder.WidgetCardViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import phone.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live device sources, each through its card on the phone's data stand-ins, and the
 * permission gate.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSourcesTest {
    private Application app;

    @Before
    public void setUp() {
        app = SearchScreen.phone();
        // The default SmsManager shadow keeps the last sent text, so clearing it means each ping
        // assertion sees only a message sent in its own test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Native graphics mode makes Robolectric render real bitmap pixels, which the photo's pixel
     * checks read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contactCardShowsThePhotoInACircleAndCallsTextsMailsAndPings() {
        Activity a = search("calvin");
        ContactCardViewHolder card = (ContactCardViewHolder) SearchScreen.card(a, "PHONE_CONTACT");
        assertEquals("Calvin Park", card.name.getText().toString());
        Bitmap photo = ((BitmapDrawable) card.photo.getDrawable()).getBitmap();
        // A transparent corner with an opaque colour at the centre shows the photo is clipped to a
        // circle rather than drawn as a full square.
        assertEquals(0, Color.alpha(photo.getPixel(0, 0)));
        assertEquals(Color.rgb(121, 85, 72), photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));

        click(card.callButton);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight out with ACTION_CALL on a tel URI of the contact's formatted
        // number.
        assertEquals("tel:+1 650-555-0102", call.getDataString());

        click(card.textButton);
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Messages", shadowOf(apps).getItems()[0].toString());
        // The text button first offers texting apps in a dialog; picking item 0 starts an smsto
        // intent bound to that app's package.
        shadowOf(apps).clickOnItem(0);
        Intent text = started();
        assertEquals("smsto:+1 650-555-0102", text.getDataString());
        assertEquals("com.google.android.apps.messaging", text.getPackage());

        click(card.emailButton);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("calvin@example.com", mail.getData().getSchemeSpecificPart());

        // Ping sends its fixed text through SmsManager to the contact's number.
        click(card.pingButton);
        ShadowSmsManager.TextSmsParams ping = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+1 650-555-0102", ping.getDestinationAddress());
        assertEquals("whered.at ?", ping.getText());
    }

    @Test
    public void contactWithSeveralNumbersOffersThemAndOneWithoutMailOpensItsCard() {
        // A SIM gives the country for Ann's number stored without one.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        Activity a = search("ann");
        ContactCardViewHolder card = (ContactCardViewHolder) SearchScreen.card(a, "PHONE_CONTACT");
        assertEquals("Ann Lee", card.name.getText().toString());
        click(card.callButton);
        // With two numbers the call button shows a dialog of them; item 1 is the second number,
        // formatted as +1 650-555-0199.
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(numbers).getItems().length);
        shadowOf(numbers).clickOnItem(1);
        assertEquals("tel:+1 650-555-0199", started().getDataString());
        click(card.emailButton);
        // The email list shows each address with its type label in parentheses.
        assertEquals("ann@example.com (Work)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());

        SearchScreen.type(a, "callie");
        card = (ContactCardViewHolder) SearchScreen.card(a, "PHONE_CONTACT");
        // For a contact without an address, the email button opens the contact's own card through
        // a lookup content URI, and a Not found toast appears.
        click(card.emailButton);
        assertTrue(started().getDataString().startsWith("content://com.android.contacts/contacts/lookup/"));
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionGatedSourceAsksThenSearchesAndPingWaitsForSmsPermission() {
        // Both permissions are denied up front, so the first search shows no contact card at all.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        Activity a = search("calvin");
        assertNull(SearchScreen.first(a, "PHONE_CONTACT"));

        Activity integrations = SearchScreen.open(new Intent(app, IntegrationsActivity.class));
        // The switch sits under the name in the row.
        View row = (View) view(integrations.getWindow().getDecorView(), "Contacts").getParent();
        // Switching the gated source on requests READ_CONTACTS from the integrations screen.
        click(row.findViewById(R.id.enabled));
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(integrations).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // After the grant, typing again in the same search activity now finds the contact without
        // reopening it.
        SearchScreen.type(a, "calvin");
        ContactCardViewHolder card = (ContactCardViewHolder) SearchScreen.card(a, "PHONE_CONTACT");
        // Without SEND_SMS the ping sends nothing, and the search activity asks for that
        // permission instead.
        click(card.pingButton);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void calendarEventOpensNavigatesAndCalendarOffersANewEvent() {
        Activity a = search("calendar");
        GenericCardViewHolder event = (GenericCardViewHolder) SearchScreen.card(a, "CALENDAR_EVENT");
        assertEquals("Calendar review", event.mTitle.getText().toString());
        assertTrue(event.mDesc.getText().toString().contains("at Room 4 Calvin Park"));
        // Tapping the event views it by a URI under the events content URI.
        click(event.mTapArea);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().startsWith(CalendarContract.Events.CONTENT_URI + "/"));
        click(event.mExtraIntentButton);
        // The navigate button starts an intent that carries the map intent in EXTRA_INTENT, as a
        // chooser wraps its target. Its geo query holds only Room 4, not the rest of the
        // description.
        Intent navigate = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:0,0?q=Room 4", navigate.getDataString());

        SimpleCardViewHolder newEvent = (SimpleCardViewHolder) SearchScreen.card(a, "Calendar");
        assertEquals("New Event", newEvent.content.getText().toString());
        // The calendar app's card offers a new event, which it opens with ACTION_INSERT on the
        // events URI.
        click(newEvent.root);
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());

        // Standup has no location.
        SearchScreen.type(a, "standup");
        event = (GenericCardViewHolder) SearchScreen.card(a, "CALENDAR_EVENT");
        // An event without a location must leave the word null out of its description and hide the
        // navigate button with GONE.
        assertFalse(event.mDesc.getText().toString().contains("null"));
        assertEquals(View.GONE, event.mExtraIntentButton.getVisibility());
    }

    @Test
    public void textMessageAndFileCardsShareAndOpen() {
        Activity a = search("budget");
        SimpleCardViewHolder text = (SimpleCardViewHolder) SearchScreen.card(a, "Text");
        assertEquals("+14155550134", text.title.getText().toString());
        assertEquals("Budget looks good, thanks!", text.content.getText().toString());
        assertTrue(text.time.getText().length() > 0);
        click(text.root);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Tapping a text message shares it as plain text built from the sender, a spaced colon and
        // the body.
        assertEquals("+14155550134 : Budget looks good, thanks!", share.getStringExtra(Intent.EXTRA_TEXT));

        SearchScreen.type(a, "resume");
        SimpleCardViewHolder file = (SimpleCardViewHolder) SearchScreen.card(a, "Files");
        assertEquals("Calvin_resume.pdf", file.title.getText().toString());
        click(file.root);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().startsWith("content://media/external/file/"));
        // The file is viewed through its media content URI with the MIME type application/pdf.
        assertEquals("application/pdf", open.getType());
        // startActivity sets these flags; the history's GUID clears them on the shared intent afterwards.
        assertTrue((SearchScreen.first(a, "Files").getIntentFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void systemSettingScreenOpens() {
        ActivityInfo wifi = new ActivityInfo();
        wifi.packageName = "com.android.settings";
        wifi.name = "com.android.settings.WifiSettings";
        wifi.nonLocalizedLabel = "Wi-Fi";
        wifi.exported = true;
        try {
            // The settings package must already be known to the package manager.
            // NameNotFoundException becomes an AssertionError, so the test fails with the cause
            // and needs no throws clause.
            wifi.applicationInfo = app.getPackageManager().getApplicationInfo(wifi.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // Registering the exported activity with the shadow package manager makes it findable by
        // the settings source.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(wifi);

        Activity a = search("wi-fi");
        GenericCardViewHolder setting = (GenericCardViewHolder) SearchScreen.card(a, "SYSTEM_SETTING");
        assertEquals("Wi-Fi", setting.mTitle.getText().toString());
        click(setting.mTapArea);
        assertEquals(new ComponentName(wifi.packageName, wifi.name), started().getComponent());

        // A count of 0 has no limit.
        ActivityInfo calling = new ActivityInfo(wifi);
        // Only the name and label change on the copy; the package, application info and exported
        // flag come from wifi.
        calling.name = "com.android.settings.WifiCallingSettings";
        calling.nonLocalizedLabel = "Wi-Fi calling";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(calling);
        List<SearchResult> all = new ArrayList<>();
        // The source is called directly so its raw result list is seen. Both entries match wi-fi,
        // so the listener collects two results.
        new SystemSettingsAsync().search("wi-fi", app, 0, new AsyncSearchResultListener() {
            public void onResult(AsyncSearch source, List<SearchResult> results) {
                all.addAll(results);
            }
        });
        SearchScreen.settle();
        assertEquals(2, all.size());
    }

    @Test
    public void sourcesWithoutTheirProviderAnswerWithoutResults() {
        // Resetting the shadow content resolver removes its registered providers, so neither
        // source's query finds a provider.
        ShadowContentResolver.reset();
        List<AsyncSearch> answered = new ArrayList<>();
        AsyncSearchResultListener listener = new AsyncSearchResultListener() {
            public void onResult(AsyncSearch source, List<SearchResult> results) {
                answered.add(source);
            }
        };
        new ContactsPhonesAsync().search("calvin", app, 3, listener);
        new TextMessages().search("budget", app, 3, listener);
        SearchScreen.settle();
        // Each source still calls its listener once a provider is missing, two calls in all.
        assertEquals(2, answered.size());
    }

    @Test
    public void installedWidgetShowsInItsCardAndItsSettingsConfigureIt() {
        Activity a = SearchScreen.openApp();
        AppWidgetProviderInfo agenda = new AppWidgetProviderInfo();
        agenda.label = "Agenda";
        agenda.provider = new ComponentName("com.android.calendar", "com.android.calendar.AgendaWidget");
        agenda.configure = new ComponentName("com.android.calendar", "com.android.calendar.AgendaSetup");
        // The widget provider is added to the shadow AppWidgetManager with a configure activity,
        // and the widget source is switched on directly.
        shadowOf(AppWidgetManager.getInstance(a)).addInstalledProvider(agenda);
        new WidgetSearch().enable(a, true);

        SearchScreen.type(a, "agenda");
        WidgetCardViewHolder card = (WidgetCardViewHolder) SearchScreen.card(a, "WIDGET");
        // The card hosts the widget itself: its holder's first child is an AppWidgetHostView.
        assertTrue(card.cardWidgetHolder.getChildAt(0) instanceof AppWidgetHostView);
        click(card.settings);
        // Configuring uses startActivityForResult from the activity, so the intent is read from
        // the activity shadow's for-result queue rather than through started.
        Intent configure = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
        assertEquals(agenda.configure, configure.getComponent());
    }

    @Test
    public void webhookIsCreatedTriggeredAndDeleted() {
        Activity a = SearchScreen.openApp();
        new Webhooks().enable(a, true);
        // Enabling webhooks shows a form; its empty fields are found by their hints, and Save is
        // tapped by its label.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) view(form.getWindow().getDecorView(), "Label")).setText("Deploy site");
        ((EditText) view(form.getWindow().getDecorView(), "URL")).setText("https://hooks.example/deploy");
        SearchScreen.tap(form.getWindow().getDecorView(), "Save");

        SearchScreen.type(a, "deploy");
        GenericCardViewHolder hook = (GenericCardViewHolder) SearchScreen.card(a, "WEBHOOK");
        assertEquals("Deploy site", hook.mTitle.getText().toString());
        click(hook.mTapArea);
        // Tapping the hook starts a view of its URL.
        assertEquals("https://hooks.example/deploy", started().getDataString());

        hook.mTapArea.performLongClick();
        // A long press asks to delete the hook. Confirming with the positive button removes it, so
        // a later search gives no webhook card.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Deleted :(", ShadowToast.getTextOfLatestToast());
        SearchScreen.type(a, "webhooks");
        assertNull(SearchScreen.first(a, "WEBHOOK"));
    }

    @Test
    public void emojiIsShared() {
        Activity a = SearchScreen.openApp();
        // The emoji source is switched on directly before searching by emoji name.
        new Emoji().enable(a, true);
        SearchScreen.type(a, "grinning");
        SimpleCardViewHolder emoji = (SimpleCardViewHolder) SearchScreen.card(a, "Emoji");
        assertEquals("grinning", emoji.title.getText().toString());
        click(emoji.root);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing sends the emoji character itself as the text, not its name.
        assertEquals("\uD83D\uDE00", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void slackQuickSwitcherJumpsToAUser() {
        // The bot token is stored in the integrations preferences before the search runs.
        SharedPrefs.integrations(app).edit().putString("SLACK_BOT_TOKEN_SHARED_PREF_KEY", Services.token("slack_bot")).commit();
        // Both static lists are nulled, so the source starts with no users or channels left by an
        // earlier test in the same process.
        Slack.slackUsers = null;
        Slack.slackChannels = null;
        Activity a = search("calvin");
        SimpleCardViewHolder jump = (SimpleCardViewHolder) SearchScreen.card(a, "Slack Quick Switcher");
        assertEquals("@calvin", jump.content.getText().toString());
        click(jump.root);
        // Jumping opens a deep-link URI naming the user's id and the team id.
        assertEquals("slack://channel?id=U0CALVIN1&team=T0ACME01", started().getDataString());
    }

    private static Activity search(String query) {
        // Opens the app and types the query, returning the activity the cards are read from.
        Activity a = SearchScreen.openApp();
        SearchScreen.type(a, query);
        return a;
    }

    private static void click(View view) {
        // Settling after the click lets the assertions see what the click set off.
        view.performClick();
        SearchScreen.settle();
    }

    /** The latest activity the app started; the older ones are dropped. */
    private Intent started() {
        // Takes the first intent the queue gives, which is the latest one, then drains the rest.
        // After starts A then B it returns B, and the next call sees neither.
        Intent latest = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Robolectric hands the latest out first.
        }
        return latest;
    }

    /** The first view showing this text or hint. */
    private static View view(View root, String text) {
        // Searches depth first, in child order. A TextView matches on its text or on its hint, and
        // a missing hint becomes the string null through String.valueOf. Views that are not groups
        // skip the loop and give null when they do not match.
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.equals(String.valueOf(((TextView) root).getHint())))) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
