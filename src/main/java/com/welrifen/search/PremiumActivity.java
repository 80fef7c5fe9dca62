/*
 * Shows the premium offer by listing the premium integrations, setting up billing and, on every
 * resume, asking the server for an invitation-based premium end date. The reply is read on a
 * background thread into a field of the task. onPostExecute then shows the date on the main
 * thread, stores it through Billing and calls Index.reIndex. updateFromBilling takes a price and a
 * purchase state and puts them on screen. The class also holds static helpers for the share-invite
 * dialog and for reading JSON from a URL.
 */
package com.welrifen.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrifen.search.design.Fonts;
import com.welrifen.search.sources.Integration;
import com.welrifen.search.statistics.Tracking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumActivity extends CloseableAppCompatActivity {

    private TextView premiumButton;
    private TextView premiumState;
    private ProgressBar premiumStateProgressBar;
    /**
     * Created and set up in onCreate, disposed of in onDestroy.
     */
    private Billing billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        Tracking.track(this, "PremiumClicked");
        premiumState = (TextView) findViewById(R.id.premium_state);
        premiumStateProgressBar = (ProgressBar) findViewById(R.id.premium_state_progress_bar);
        TextView premiumApps = (TextView) findViewById(R.id.supported_premium_apps);
        billing = new Billing(this);
        billing.setupBilling();
        premiumButton = (TextView) findViewById(R.id.buy_premium);
        premiumApps.setText(getPremiumAppsList());
        Fonts.setFontBoldToViews(this, R.id.buy_premium, R.id.get_premium_button);
        Fonts.setFontToViews(this, R.id.repetition, R.id.premium_desc, R.id.supported_premium_apps, R.id.premium_state);
    }

    /**
     * Keeps integrations that both appear on the selection screen and are premium, each on its own
     * bulleted line, so two matches A and B give "\n• A\n• B".
     */
    private String getPremiumAppsList() {
        StringBuilder apps = new StringBuilder();
        for (Integration integration: IndexingService.getIntegrations()) {
            if (integration.showInIntegrationSelectionScreen() && integration.isPremium()) {
                apps.append("\n\u2022 ");
                apps.append(integration.name());
            }
        }
        return apps.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkInvitationEntitlement();
    }

    /**
     * The progress bar is hidden only when a reply arrives; if the request fails, onPostExecute
     * does nothing and the bar stays visible.
     */
    private void checkInvitationEntitlement() {
        premiumStateProgressBar.setVisibility(View.VISIBLE);
        new AsyncTask() {

            public JSONObject jsonResponse;

            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    // String.valueOf turns a null address into the text "null" before URL
                    // encoding.
                    jsonResponse = readJsonFromUrl("https://search-app.example/premium?leader=" + URLEncoder.encode(String.valueOf(Tracking.getEmailAddress(PremiumActivity.this)), "UTF-8"));
                } catch (IOException e) {
                    ExceptionCatcher.catchError(e);
                } catch (JSONException e) {
                    ExceptionCatcher.catchError(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (jsonResponse != null) {
                    // optLong yields 0 for a missing key; seconds are converted to milliseconds,
                    // so a reply of 1500 gives 1500000.
                    Long entitledDate = jsonResponse.optLong("premium_end_date")*1000L;
                    long currentTime = System.currentTimeMillis();
                    // Zero means no invitation premium, and the state text is cleared.
                    if (entitledDate != null && entitledDate != 0) {
                        if (entitledDate > currentTime) {
                            premiumState.setText("You have premium until " + DateUtils.formatDateTime(PremiumActivity.this, entitledDate, DateUtils.FORMAT_ABBREV_ALL));
                        } else {
                            premiumState.setText("Your premium expired: " + DateUtils.formatDateTime(PremiumActivity.this, entitledDate, DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        premiumState.setText("");
                    }
                    // Stored even when it is zero, so a reply without an end date overwrites any
                    // date saved earlier.
                    Billing.setEntitledDate(PremiumActivity.this, entitledDate);
                    premiumStateProgressBar.setVisibility(View.GONE);
                    premiumStateChanged();
                }
            }
        }.execute();
    }

    /**
     * Shows a one-button dialog; pressing it sends a plain-text share intent made of the invite
     * message, a space, and the invite link ending in the user's email address.
     */
    static void shareWhereDatToGetFreeAccess(final Context context) {
        Tracking.track(context, "ShareWhereDatClicked");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setMessage(context.getResources().getText(R.string.invite_description));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getText(R.string.invite_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tracking.track(context, "ShareWhereDatIntentClicked");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getShareMessage(context) + " " + getShareLink(context));
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
            }
        });
        alertDialog.show();
    }

    private static String getShareMessage(Context context) {
        return context.getString(R.string.invite_message);
    }

    private static String getShareLink(Context context) {
        return context.getString(R.string.invite_api_uri) + Tracking.getEmailAddress(context);
    }

    /**
     * Reads the whole response as UTF-8 and parses it as one JSON object, throwing JSONException
     * when the body is not an object. It does network I/O, so it must run off the main thread, as
     * in checkInvitationEntitlement's doInBackground.
     */
    public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        String jsonText = readAll(rd);
        return new JSONObject(jsonText);
    }

    /**
     * Reads one char at a time until read returns -1 at the end of the stream.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        billing.dispose();
    }

    /**
     * The price always goes into the pay button text; only a true userPremium replaces the state
     * text and hides the progress bar.
     */
    public void updateFromBilling(String price, boolean userPremium) {
        premiumButton.setText(getResources().getString(R.string.pay_for_premium, price));
        if (userPremium) {
            premiumState.setText(R.string.premium_user_bought);
            premiumStateProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the index whenever the entitlement changes.
     */
    void premiumStateChanged() {
        Index.reIndex(this);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, PremiumActivity.class));
    }

    /**
     * Starts the purchase on the billing object set up in onCreate.
     */
    public void getPremium(View view) {
        Tracking.track(this, "BuyPremiumClicked");
        billing.launchPurchaseFlow();
    }

}
