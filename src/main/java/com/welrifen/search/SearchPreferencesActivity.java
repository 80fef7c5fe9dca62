/*
 * Builds a settings screen in code and stores its values in a named preferences file. The screen
 * holds five entries: integrations, premium, invite, default texting app and feedback. The
 * texting-app list is filled from the apps that answer an SMS send intent. The static helpers that
 * build that list take any Context, so they can be used outside this screen. The screen finishes
 * itself whenever it pauses.
 */
package com.welrifen.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

public class SearchPreferencesActivity extends PreferenceActivity {
    /**
     * The preference stores the package name of the chosen app, not its label.
     */
    public static final String TEXTING_APP_PACKAGE_KEY = "TEXTING_APP_PACKAGE_KEY";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingsActivity passes the same file name, so both screens read and write one
        // preferences file.
        getPreferenceManager().setSharedPreferencesName("com.nextstagesearch_preferences");
        PreferenceScreen rootPrefScreen = getPreferenceManager().createPreferenceScreen(this);
        rootPrefScreen.addPreference(getIntegrations());
        rootPrefScreen.addPreference(premium());
        rootPrefScreen.addPreference(shareWheredat());
        rootPrefScreen.addPreference(getTextingAppSetting(this));
        rootPrefScreen.addPreference(getSendFeedBackPref());
        setPreferenceScreen(rootPrefScreen);
    }

    private Preference permissions(final Context context) {
        Preference preference = new Preference(context);
        preference.setTitle(R.string.permission_preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PermissionsHelper.show(new ContextThemeWrapper(context, R.style.PermissionsDialog),
                        getString(R.string.permission_title));

                return true;
            }
        });

        preference.setIcon(R.drawable.permissions_icon);

        return preference;
    }

    public static ListPreference getTextingAppSetting(final Context context) {
        ListPreference listPreference = new ListPreference(context);
        listPreference.setTitle(R.string.default_texting_app);
        // The labels and package names each run their own package-manager query. The entries and
        // values pair up by index because both lists are built from the same query in the same
        // order.
        listPreference.setEntries(intentLabels(context).toArray(new CharSequence[intentLabels(context).size()]));
        listPreference.setEntryValues(packages(context).toArray(new CharSequence[packages(context).size()]));
        listPreference.setKey(TEXTING_APP_PACKAGE_KEY);
        // With a null default nothing is stored under the key until the user picks an app.
        listPreference.setDefaultValue(null);

        // ListPreference puts the label of the current entry in place of "%s", so the summary
        // shows the chosen app.
        listPreference.setSummary("%s");
        listPreference.setIcon(R.drawable.default_messaging_icon);

        return listPreference;
    }

    public static List<CharSequence> intentLabels(final Context context) {

        List<CharSequence> intentLabels = new ArrayList<>();
        for (ResolveInfo resolveInfo : shareIntentResolveInfoList(context)) {
            intentLabels.add(resolveInfo.loadLabel(context.getPackageManager()));
        }
        return intentLabels;
    }

    public static List<CharSequence> packages(final Context context) {

        List<CharSequence> packages = new ArrayList<>();
        for (ResolveInfo resolveInfo : shareIntentResolveInfoList(context)) {
            packages.add(resolveInfo.activityInfo.packageName);
        }
        return packages;
    }

    private static List<ResolveInfo> shareIntentResolveInfoList(final Context context) {
        // The number only makes a valid smsto URI. The query asks which activities handle SENDTO
        // with that scheme, and no message is sent.
        Uri uri = Uri.parse("smsto:" + "123456789");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // MATCH_DEFAULT_ONLY limits the results to activities that accept the DEFAULT category,
        // which are the ones startActivity could reach.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    private Preference getSendFeedBackPref() {
        Preference pref = new Preference(this);
        pref.setTitle(R.string.feedback_button);
        pref.setIcon(R.drawable.send_feedback_icon);
        // Tapping the entry starts a mail app addressed to the contact address from resources. The
        // subject joins the app name and the beta feedback text with a space.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.contact_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.beta_feedback));
        pref.setIntent(intent);
        pref.setSummary(getString(R.string.contact_email));

        return pref;
    }

    private Preference getIntegrations() {
        Preference pref = new Preference(this);
        pref.setTitle(R.string.integrate);
        pref.setIntent(new Intent(this, IntegrationsActivity.class));
        pref.setIcon(R.drawable.integration_icon);

        return pref;
    }

    private Preference premium() {
        Preference pref = new Preference(this);
        pref.setTitle(R.string.premium);
        pref.setIcon(R.drawable.premium_icon);
        pref.setIntent(new Intent(this, PremiumActivity.class));
        return pref;
    }

    private Preference shareWheredat() {
        Preference pref = new Preference(this);
        pref.setTitle(R.string.invite_button);
        pref.setIcon(R.drawable.send_feedback_icon);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The click goes to PremiumActivity's sharing flow. Returning true marks the click
                // as handled, so nothing else runs for it.
                PremiumActivity.shareWhereDatToGetFreeAccess(SearchPreferencesActivity.this);
                return true;
            }
        });
        return pref;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Opening any entry's intent pauses this activity, which then closes. Coming back lands on
        // the previous screen, and the next visit builds this screen again.
        finish();
    }

}
