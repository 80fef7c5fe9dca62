/*
 * Salesforce sign-in settings with no scope, plus an override that keeps two values from the token
 * answer: the access token, and the instance URL under a key of its own.
 */
package com.welrifen.search.authentication;

import android.content.Context;

import com.welrifen.search.R;
import com.welrifen.search.sources.remote.SalesForce;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesForceAuthentication extends Authentication {

    public static final String INSTANCE_URL_KEY = "SALESFORCE_INSTANCE_URL_SHARED_PREF_KEY";

    public SalesForceAuthentication() {
        super(SalesForce.SHARED_PREF_PREFIX, "https://login.salesforce.com/services/oauth2/authorize", null,
                "https://login.salesforce.com/services/oauth2/token", R.string.salesforce_client_id, R.string.salesforce_client_secret);
    }

    @Override
    public String getSampleSearchString() {
        return "Acme";
    }

    @Override
    public String getLabel() {
        return "Salesforce";
    }

    /**
     * The account's own server, which every search is sent to.
     */
    @Override
    void saveAnswer(Context context, JSONObject answer) throws JSONException {
        // instance_url is read before anything is saved, so an answer without it throws and stores
        // neither the token nor the URL.
        String instanceUrl = answer.getString("instance_url");
        super.saveAnswer(context, answer);
        saveCustomTokenData(context, INSTANCE_URL_KEY, instanceUrl);
    }
}
