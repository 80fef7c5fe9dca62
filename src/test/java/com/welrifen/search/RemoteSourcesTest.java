/*
 * Robolectric end-to-end tests of each remote integration. Switching a row on in
 * IntegrationsActivity starts an authorize intent, phone.Browser follows it and hands back the app
 * intent that completes the sign-in. A dot-command typed into the home screen's box then shows
 * that source's cards. Taps, shares and edits on those cards are checked through the intents the
 * app started, through toasts, and through the requests phone.Services recorded. Tests share the
 * home activity from setUp and Billing's subscription flag set by premium(). They edit the token
 * entries in SharedPrefs to act out rejected tokens. SearchScreen.started drains the start queue
 * before each step, so the next read sees only that step's intent.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.db.SharedPrefs;
import com.welrifen.search.model.searchresult.DropboxFile;
import com.welrifen.search.model.searchresult.GmailThread;
import com.welrifen.search.model.searchresult.SalesforceObject;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SlackMatch;
import com.welrifen.search.sources.remote.Box;
import com.welrifen.search.sources.remote.Dropbox;
import com.welrifen.search.sources.remote.Facebook;
import com.welrifen.search.sources.remote.Gmail;
import com.welrifen.search.sources.remote.Slack;
import com.welrifen.search.viewholder.DropboxCardViewHolder;
import com.welrifen.search.viewholder.GmailCardViewHolder;
import com.welrifen.search.viewholder.SalesforceCardViewHolder;
import com.welrifen.search.viewholder.SimpleCardViewHolder;
import com.welrifen.search.viewholder.SlackCardViewHolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Browser;
import phone.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote sources and the sign-in: each remote integration connects through the browser, searches and opens. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSourcesTest {

    private Application app;
    /**
     * The launcher screen every query is typed into. It stays open across sign-ins done on other
     * screens.
     */
    private Activity home;

    @Before
    public void setUp() {
        app = SearchScreen.phone();
        home = SearchScreen.openApp();
        // Drains the starts from launching the app, so a test's first getNextStartedActivity
        // returns its own start.
        SearchScreen.started(app);
    }

    /**
     * Facebook needs no premium, so no premium() call comes first.
     */
    @Test
    public void plainTokenSignInBringsFacebookResults() throws IOException {
        IntegrationsActivity screen = SearchScreen.open(new Intent(app, IntegrationsActivity.class));
        IntegrationsScreenTest.row(screen, "Facebook").enabled.performClick();
        Intent authorize = shadowOf(app).getNextStartedActivity();
        Uri uri = authorize.getData();
        assertEquals("https://search-app.example/oauth", uri.getQueryParameter("redirect_uri"));
        assertEquals("code", uri.getQueryParameter("response_type"));
        // The integration's preference prefix travels as the OAuth state. The redirect carries it
        // back, as the wrong-code test builds by hand with Box's prefix.
        assertEquals(Facebook.SHARED_PREF_PREFIX, uri.getQueryParameter("state"));
        assertNotNull(uri.getQueryParameter("client_id"));

        // Switched on but not signed in yet: nothing is found.
        SearchScreen.type(home, ".facebook cal");
        assertNull(SearchScreen.first(home, "Facebook"));

        // Browser.open follows the authorize page. Its appIntent is the redirect into the app,
        // which lands on the integrations screen with the row on and a token stored.
        IntegrationsActivity back = SearchScreen.open(Browser.open(app, authorize).appIntent);
        assertTrue(IntegrationsScreenTest.row(back, "Facebook").enabled.isChecked());
        assertNotNull(Authentication.getToken(app, Facebook.SHARED_PREF_PREFIX));

        SearchScreen.type(home, ".facebook cal");
        assertEquals(2, SearchScreen.titles(home, "Facebook").size());
        ((SimpleCardViewHolder) SearchScreen.card(home, "Facebook")).root.performClick();
        assertEquals("https://facebook.com/100001", SearchScreen.opened(app));
    }

    @Test
    public void slackKeepsItsBotTokenAndItsCardJumpsAndShares() throws IOException {
        premium();
        // Premium first, since Slack is premium-only and a free user would only be sent to
        // PremiumActivity.
        signIn("Slack");
        assertNotNull(Slack.getBotToken());
        // The app's next start loads the team's channels and users with the bot token.
        Slack.slackUsers = null;
        SearchScreen.open(new Intent(app, IntegrationsActivity.class));
        // Drains the starts from reopening the screen, so the later opened() calls see only card
        // taps.
        SearchScreen.started(app);

        SearchScreen.type(home, ".slack welcome");
        SlackCardViewHolder card = (SlackCardViewHolder) SearchScreen.card(home, SlackMatch.TYPE);
        assertEquals("Welcome to the Acme team, everyone!", card.mTitle.getText().toString());
        assertEquals("#general", card.mChannel.getText().toString());
        assertEquals("ann", card.mUser.getText().toString());
        // The channel, the user and the card body each open a different link.
        card.mChannel.performClick();
        assertEquals("slack://channel?id=C0GENERAL&team=T0ACME01", SearchScreen.opened(app));
        card.mUser.performClick();
        assertEquals("slack://channel?id=U0ANN0001&team=T0ACME01", SearchScreen.opened(app));
        card.mRoot.performClick();
        assertEquals("https://acme.slack.com/archives/C0GENERAL/p1464000000000002", SearchScreen.opened(app));

        card.mShareButton.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The share picker lists exactly two recipients. Their order is kept in names and reused
        // for the second share below.
        List<CharSequence> names = Arrays.asList(shadowOf(picker).getItems());
        assertEquals(2, names.size());
        shadowOf(picker).clickOnItem(names.indexOf("@calvin"));
        SearchScreen.settle();
        // The last request Services recorded is the one this share sent.
        Map<String, String> sent = Services.slackMessages().get(Services.slackMessages().size() - 1);
        assertEquals("@calvin", sent.get("channel"));
        assertEquals("https://acme.slack.com/archives/C0GENERAL/p1464000000000002", sent.get("text"));
        assertEquals("Sent to @calvin", ShadowToast.getTextOfLatestToast());

        // With the stored bot token replaced, the same send ends in the failure toast rather than
        // the sent one.
        SharedPrefs.integrations(app).edit().putString("SLACK_BOT_TOKEN_SHARED_PREF_KEY", "revoked-token").commit();
        card.mShareButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(names.indexOf("@calvin"));
        SearchScreen.settle();
        assertEquals("Could not send to @calvin", ShadowToast.getTextOfLatestToast());

        // The same card shows a direct message next: no channel of the last one stays.
        SearchScreen.type(home, ".slack budget");
        card = (SlackCardViewHolder) SearchScreen.card(home, SlackMatch.TYPE);
        assertEquals("", card.mChannel.getText().toString());
        card.mChannel.performClick();
        // Tapping the blank channel starts nothing.
        assertTrue(SearchScreen.started(app).isEmpty());
    }

    @Test
    public void yammerSignInReadsItsNestedToken() throws IOException {
        premium();
        signIn("Yammer");
        SearchScreen.type(home, ".yammer calendar");
        SimpleCardViewHolder card = (SimpleCardViewHolder) SearchScreen.card(home, "Yammer");
        // first() gives the result behind the card, so its description can be checked without the
        // view.
        assertEquals("Calendar of the all-hands is now shared with everyone", SearchScreen.first(home, "Yammer").getDescription());
        card.root.performClick();
        assertEquals("https://www.yammer.com/acme.example/threads/713001?message_id=713001", SearchScreen.opened(app));
    }

    @Test
    public void salesforceSearchesItsInstanceAndTheCardEditsFields() throws IOException {
        premium();
        signIn("Salesforce");
        SearchScreen.type(home, ".salesforce acme");
        // All four results of this type come from the one search.
        assertEquals(4, SearchScreen.titles(home, SalesforceObject.TYPE).size());
        SalesforceCardViewHolder card = (SalesforceCardViewHolder) SearchScreen.card(home, SalesforceObject.TYPE);
        assertEquals("Opportunity", card.type.getText().toString());
        assertEquals("Acme calendar rollout", card.name.getText().toString());
        assertEquals("56000", card.data1.getText().toString());
        assertEquals("2016-06-30", card.data2.getText().toString());
        assertEquals("Prospecting", card.data3.getText().toString());

        card.data1.performClick();
        android.support.v7.app.AlertDialog amount = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The support dialog's custom frame holds the amount field as its first child.
        EditText input = (EditText) ((ViewGroup) amount.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("56000", input.getText().toString());
        input.setText("60000");
        // The toast echoes the value the card saved, so "60000" shows the edited text was sent.
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchScreen.settle();
        assertEquals("60000", ShadowToast.getTextOfLatestToast());

        card.data3.performClick();
        android.support.v7.app.AlertDialog stage = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the stage at list position 2 (id 2). The toast echoes the chosen stage.
        stage.getListView().performItemClick(null, 2, 2);
        assertEquals("Qualification", ShadowToast.getTextOfLatestToast());

        card.data2.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchScreen.settle();
        assertEquals("2016-5-23", ShadowToast.getTextOfLatestToast());

        card.root.performClick();
        // The link is built on the instance Services reports, so it holds wherever that service
        // runs.
        assertEquals(Services.salesforceInstance() + "/0061a000002BcDeFAL", SearchScreen.opened(app));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gmailCardShowsTheSendersPhotoRepliesAndForwards() throws IOException {
        premium();
        signIn("Gmail");
        SearchScreen.type(home, ".gmail offsite");
        GmailCardViewHolder card = (GmailCardViewHolder) SearchScreen.card(home, GmailThread.TYPE);
        // Settles again after binding so the sender's photo has loaded into the card.
        SearchScreen.settle();
        assertEquals("Calvin Park <calvin@example.com>", card.from.getText().toString());
        assertEquals("Calendar for the offsite", card.subject.getText().toString());
        assertTrue(card.snippet.getText().toString().startsWith("Hi, the calendar for the offsite"));
        Bitmap photo = ((BitmapDrawable) card.photo.getDrawable()).getBitmap();
        assertEquals(Color.rgb(121, 85, 72), photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));

        card.reply.performClick();
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, reply.getAction());
        // Reply is a SENDTO whose scheme-specific part is the sender, with the subject and quoted
        // text as extras.
        assertEquals("Calvin Park <calvin@example.com>", reply.getData().getSchemeSpecificPart());
        assertEquals("Calendar for the offsite", reply.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(reply.getStringExtra(Intent.EXTRA_TEXT).contains("Let me know if Thursday works."));
        card.replyAll.performClick();
        assertEquals("Calvin Park <calvin@example.com>", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
        card.forward.performClick();
        // Forward opens an empty mailto: the text is passed without a recipient.
        assertEquals("mailto:", shadowOf(app).getNextStartedActivity().getDataString());

        card.root.performClick();
        assertEquals("https://mail.google.com/mail/#all/1548c2ab09a1e001", SearchScreen.opened(app));

        // A card recycled for another thread answers nothing until that thread has loaded.
        SearchResult offsite = SearchScreen.first(home, GmailThread.TYPE);
        SearchScreen.type(home, ".gmail budget");
        card = (GmailCardViewHolder) SearchScreen.card(home, GmailThread.TYPE);
        // Binds the earlier offsite result onto the card now showing the budget thread, so the
        // card's thread has not loaded for that result.
        offsite.setViewBinder(home, (SearchResultsAdapter) SearchScreen.list(home).getAdapter(), offsite, card, card.getAdapterPosition(), "budget");
        card.reply.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dropboxCardSharesALink() throws IOException {
        premium();
        signIn("Dropbox");
        SearchScreen.type(home, ".dropbox calendar");
        DropboxCardViewHolder card = (DropboxCardViewHolder) SearchScreen.card(home, DropboxFile.TYPE);
        assertEquals("Calendar_2016.pdf", card.name.getText().toString());
        assertEquals("/Docs/Calendar_2016.pdf", card.path.getText().toString());
        // Size is shown in megabytes with one decimal.
        assertEquals("2.3 MB", card.size.getText().toString());

        card.shareButton.performClick();
        SearchScreen.settle();
        // The last share request Services recorded carries the file's path and the link it handed
        // back.
        Map<String, String> share = Services.dropboxShares().get(Services.dropboxShares().size() - 1);
        assertEquals("/Docs/Calendar_2016.pdf", share.get("path"));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The sent text lists the name, the size and the shared link, each on its own line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Calendar_2016.pdf\n2.3 MB\n" + share.get("url") + "\n"));

        // A thumbnail card bound again loads with the same Picasso, no new dispatcher thread.
        SearchScreen.type(home, ".dropbox offsite");
        // Counts dispatcher threads before the rebind. A new Picasso instance per bind would raise
        // the count.
        long dispatchers = picassoDispatchers();
        rebind();
        assertEquals(dispatchers, picassoDispatchers());

        // The token expired after the search: the share gets no link and opens no chooser.
        SharedPrefs.integrations(app).edit().putString(Dropbox.SHARED_PREF_PREFIX + "_ACCESS_TOKEN", "expired-token").commit();
        rebind();
        ((DropboxCardViewHolder) SearchScreen.card(home, DropboxFile.TYPE)).shareButton.performClick();
        SearchScreen.settle();
        // No link came back, so no chooser was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * notifyDataSetChanged makes the list bind every shown card again, and settle lets their loads
     * run.
     */
    private void rebind() {
        SearchScreen.list(home).getAdapter().notifyDataSetChanged();
        SearchScreen.settle();
    }

    private static long picassoDispatchers() {
        // Counts live threads by the name Picasso gives its dispatcher thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void boxAndOffice365ResultsOpenWhatTheySay() throws IOException {
        premium();
        signIn("Box");
        signIn("Office 365");

        SearchScreen.type(home, ".box calendar");
        ((SimpleCardViewHolder) SearchScreen.card(home, "Box")).root.performClick();
        // Follows the started intent in the browser. The page must answer 200 with the file's
        // text.
        Browser.Page file = Browser.open(app, shadowOf(app).getNextStartedActivity());
        assertEquals(200, file.status);
        assertEquals("Q1 launch, Q2 beta, Q3 release", file.body);

        SearchScreen.type(home, ".office 365 calendar");
        // Exactly one Office 365 result, checked through the list's toString form.
        assertEquals("[Calendar update for June]", SearchScreen.titles(home, "Office 365").toString());
        ((SimpleCardViewHolder) SearchScreen.card(home, "Office 365")).root.performClick();
        assertTrue(SearchScreen.opened(app).startsWith("https://outlook.office365.com/owa/?ItemID="));
    }

    @Test
    public void aWrongCodeStoresNoTokenAndAnUnknownTokenFindsNothing() {
        // Opens the redirect by hand with a code the services did not issue and Box's prefix as
        // state.
        SearchScreen.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://search-app.example/oauth?code=made-up&state=" + Box.SHARED_PREF_PREFIX)));
        // The failed exchange stores no Box token.
        assertNull(Authentication.getToken(app, Box.SHARED_PREF_PREFIX));

        // Premium is set only now, so Gmail's empty result below comes from the token and not from
        // the premium check.
        premium();
        SharedPrefs.integrations(app).edit().putString(Gmail.SHARED_PREF_PREFIX + "_ACCESS_TOKEN", "expired-token").commit();
        SearchScreen.type(home, ".gmail offsite");
        assertNull(SearchScreen.first(home, GmailThread.TYPE));
    }

    /** Switches the integration on, follows its sign-in in the browser and comes back into the app. */
    private void signIn(String name) throws IOException {
        IntegrationsActivity screen = SearchScreen.open(new Intent(app, IntegrationsActivity.class));
        // Drains the starts from opening the screen, so the next read is the authorize intent.
        SearchScreen.started(app);
        IntegrationsScreenTest.row(screen, name).enabled.performClick();
        Intent authorize = shadowOf(app).getNextStartedActivity();
        SearchScreen.open(Browser.open(app, authorize).appIntent);
        // Drains the starts from the return, so callers see only their own.
        SearchScreen.started(app);
    }

    /** Sets the user to paid, as Billing remembers a bought subscription. */
    private void premium() {
        // Same file and key as Billing's subscription flag in PremiumTest.
        app.getSharedPreferences("BillingSharedPrefs", 0).edit().putBoolean("USER_PREMIUM_SUBSCRIPTION", true).commit();
    }
}
