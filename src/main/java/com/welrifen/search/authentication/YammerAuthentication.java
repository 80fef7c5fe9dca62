/*
 * Yammer sign-in settings with no scope. Its saveAnswer replaces the default instead of calling
 * it, because the token string sits one level deeper in the answer.
 */
package com.welrifen.search.authentication;

import android.content.Context;

import com.welrifen.search.R;
import com.welrifen.search.sources.remote.Yammer;

import org.json.JSONException;
import org.json.JSONObject;

public class YammerAuthentication extends Authentication {

    public YammerAuthentication() {
        super(Yammer.SHARED_PREF_PREFIX, "https://www.yammer.com/oauth2/authorize", null,
                "https://www.yammer.com/oauth2/access_token.json", R.string.yammer_client_id, R.string.yammer_client_secret);
    }

    @Override
    public String getSampleSearchString() {
        return "a";
    }

    @Override
    public String getLabel() {
        return "Yammer";
    }

    /**
     * Yammer answers with the token inside an access_token object.
     */
    @Override
    void saveAnswer(Context context, JSONObject answer) throws JSONException {
        // The answer has the shape access_token: {token: "..."}, so a plain string under
        // access_token makes getJSONObject throw.
        saveToken(context, prefix, answer.getJSONObject("access_token").getString("token"));
    }
}
