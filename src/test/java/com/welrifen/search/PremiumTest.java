/*
 * Robolectric tests of the premium flow: the premium screen opened from the preferences, the
 * integration switch for a free user, the coupon result, and Billing's premium checks. Each test
 * gets a freshly set-up application from SearchScreen.phone() and drives screens through
 * SearchScreen and PreferencesTest helpers. The state the tests share with Billing is the
 * "BillingSharedPrefs" preferences file, which billing() returns and which tests write keys into
 * before asserting what Billing answers.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrifen.search.model.searchresult.CustomIntent;
import com.welrifen.search.sources.remote.Box;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Set in setUp. Used for string resources, Billing's preferences and the activities the app
     * started.
     */
    private Application app;

    @Before
    public void setUp() {
        app = SearchScreen.phone();
    }

    @Test
    public void premiumFromPreferencesListsIntegrationsTakesNoEntitlementRefusesPurchaseAndCloses() {
        // A stale invite entitlement: the invite server's answer (none) must replace it.
        billing().edit().putLong("LAST_INVITE_DATE", System.currentTimeMillis() + 86400000L).commit();
        Activity preferences = PreferencesTest.preferences(SearchScreen.openApp());
        PreferencesTest.clickPreference(preferences, "Premium");
        // Opens the activity the Premium preference started, cast to PremiumActivity.
        PremiumActivity premium = SearchScreen.open(PreferencesTest.started(PremiumActivity.class));

        String apps = text(premium, R.id.supported_premium_apps);
        // Each supported integration appears as a bullet line. Facebook must be absent, and
        // RemoteSourcesTest signs in to Facebook without setting premium.
        assertTrue(apps, apps.contains("\u2022 Box") && apps.contains("\u2022 Slack") && apps.contains("\u2022 Dropbox"));
        assertFalse(apps, apps.contains("Facebook"));
        // A hidden progress bar and an empty state label mean the screen's state check has
        // finished and has nothing to show.
        assertEquals(View.GONE, premium.findViewById(R.id.premium_state_progress_bar).getVisibility());
        assertEquals("", text(premium, R.id.premium_state));
        // False even though the same kind of future date makes getPremiumType answer "Invited" in
        // the last test.
        assertFalse(Billing.isUserPremium(app));

        premium.findViewById(R.id.buy_premium).performClick();
        SearchScreen.settle();
        // The purchase attempt ends in the purchase_error toast, starts no activity and sets no
        // premium flag.
        assertEquals(app.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(Billing.isUserPremium(app));

        ActionBar bar = premium.getSupportActionBar();
        // Home-as-up must be on, or the home menu item below would not act as a back button.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(premium).clickMenuItem(android.R.id.home);
        assertTrue(premium.isFinishing());
    }

    /**
     * Switching on a premium-only integration as a free user opens the premium screen and leaves
     * the integration off.
     */
    @Test
    public void premiumIntegrationSwitchOpensPremiumForFreeUserAndWelcomeOpensIntegrations() {
        IntegrationsActivity integrations = SearchScreen.open(new Intent(app, IntegrationsActivity.class));
        RecyclerView list = (RecyclerView) integrations.findViewById(R.id.integrations_recycler_view);
        View box = null;
        // Stops at the first laid-out row named Box. If none is found, box stays null and the
        // click below fails the test.
        for (int i = 0; i < list.getChildCount() && box == null; i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares the characters, so a styled CharSequence from getText still
            // matches.
            box = "Box".contentEquals(name.getText()) ? list.getChildAt(i) : null;
        }
        box.findViewById(R.id.enabled).performClick();
        SearchScreen.settle();
        assertEquals(PremiumActivity.class.getName(), next(integrations).getComponent().getClassName());
        // The switch did not turn Box on.
        assertFalse(new Box().isEnabled(app));

        Activity welcome = SearchScreen.open(new Intent(app, PremiumWelcomeActivity.class));
        // Taps the first view in the welcome layout whose text is this label.
        SearchScreen.tap(welcome.getWindow().getDecorView(), "Choose integrations");
        assertEquals(IntegrationsActivity.class.getName(), next(welcome).getComponent().getClassName());
    }

    @Test
    public void couponResultRefusesAWrongCode() {
        Activity search = SearchScreen.openApp();
        // "coupon" matches the coupon tool, which SearchTest expects under the title "Use WhereDat
        // Coupon".
        SearchScreen.type(search, "coupon");
        RecyclerView.ViewHolder card = SearchScreen.card(search, CustomIntent.TYPE);
        card.itemView.findViewById(R.id.generic_tap_area).performClick();
        SearchScreen.settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The coupon dialog's only custom view is the code field.
        EditText code = (EditText) shadowOf(dialog).getView();
        code.setText("FREE-PREMIUM");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchScreen.settle();
        assertEquals(app.getString(R.string.wrong_coupon_code), ShadowToast.getTextOfLatestToast());
        assertFalse(Billing.isUserPremium(app));
    }

    /**
     * Billing reads premium state only from the stored flags. An invite date in the past grants
     * nothing, a date one day ahead (86400000 ms) makes the type "Invited", and a stored
     * subscription makes the user premium and takes precedence with "PayingSubscriber".
     */
    @Test
    public void userIsPremiumOnlyThroughBillingsStoredFlags() {
        assertFalse(Billing.isUserPremium(app));
        assertNull(Billing.getPremiumType(app));
        billing().edit().putLong("LAST_INVITE_DATE", System.currentTimeMillis() - 1000L).commit();
        assertFalse(Billing.isUserPremium(app));
        billing().edit().putLong("LAST_INVITE_DATE", System.currentTimeMillis() + 86400000L).commit();
        assertEquals("Invited", Billing.getPremiumType(app));
        billing().edit().putBoolean("USER_PREMIUM_SUBSCRIPTION", true).commit();
        assertTrue(Billing.isUserPremium(app));
        assertEquals("PayingSubscriber", Billing.getPremiumType(app));
    }

    private android.content.SharedPreferences billing() {
        // Must be the same file name Billing reads. Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("BillingSharedPrefs", 0);
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts from any activity land in the application's queue. Each call removes and returns the
     * oldest start, or null when there is none.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
