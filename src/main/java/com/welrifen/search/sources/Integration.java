/*
 * Base class for an optional integration whose on/off flag lives in the integrations
 * SharedPreferences under "ENABLED_" plus integrationID(). When a premium integration is switched
 * on by a non-premium user, enable opens PremiumActivity and saves nothing. Otherwise it runs the
 * runConfigurationFlow hook (only when enabling) and commits the flag.
 */
package com.welrifen.search.sources;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.squareup.picasso.RequestCreator;
import com.welrifen.search.Billing;
import com.welrifen.search.PremiumActivity;
import com.welrifen.search.db.SharedPrefs;

public abstract class Integration {
    /**
     * This field is set while the base constructor runs, before subclass fields are initialized.
     * So integrationID() must not depend on subclass instance fields. An ID of "x" gives the key
     * "ENABLED_x".
     */
    String ENABLED_SHARED_PREF_KEY = "ENABLED_" + integrationID();

    public boolean isEnabled(Context context) {
        // isEnabledByDefault supplies the answer only while the key has never been written.
        return SharedPrefs.integrations(context).getBoolean(ENABLED_SHARED_PREF_KEY, isEnabledByDefault(context));
    }

    protected boolean isEnabledByDefault(Context context) {
        return true;
    }

    public void enable(Context context, boolean enable) {
        if (enable && isPremium() && !Billing.isUserPremium(context)) {
            context.startActivity(new Intent(context, PremiumActivity.class));
        } else {
            if (enable) {
                runConfigurationFlow(context, enable);
            }
            // commit writes synchronously. Disabling always lands here without running the
            // configuration hook.
            SharedPrefs.integrations(context).edit().putBoolean(ENABLED_SHARED_PREF_KEY, enable).commit();
        }
    }

    protected void runConfigurationFlow(Context context, boolean enable) {
    }

    public abstract String name();
    public abstract String integrationID();
    public abstract RequestCreator getPicasso(Context context);
    public abstract boolean isPremium();

    public void showSettings(Context context) {
        Toast.makeText(context, "Just switch to enable " + name(), Toast.LENGTH_LONG).show();
    }

    public boolean showInIntegrationSelectionScreen() {
        return true;
    }

}
