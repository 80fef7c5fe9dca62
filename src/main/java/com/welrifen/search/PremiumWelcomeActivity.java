/*
 * Shows a premium welcome screen whose single action opens IntegrationsActivity; the static start
 * opens it from any context.
 */
package com.welrifen.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class PremiumWelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_welcome);
    }

    public void integrations(View view) {
        startActivity(new Intent(this, IntegrationsActivity.class));
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, PremiumWelcomeActivity.class));
    }

}
