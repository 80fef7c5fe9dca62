/*
 * Describes a settings search result with its own type key, label and bundled icon.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.R;

public class SystemSetting extends SearchResult {
    public static final String TYPE = "SYSTEM_SETTING";


    @Override
    public String getType() {
        return TYPE;
    }


    @Override
    public String getTypeLabel() {
        return "Settings";
    }

    /**
     * The exception passed here is not used; the user is sent to the general system settings
     * screen instead.
     */
    @Override
    void handleError(Exception e, Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        context.startActivity(intent);
    }

    public RequestCreator getPicasso(Context context) {
        return Picasso.with(context).load(R.drawable.my_integrations_settings_icon);
    }

}
