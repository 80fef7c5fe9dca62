/*
 * Builds one SOSL query across five object types and sends it, with a bearer token, to the
 * instance URL saved at sign-in. Each returned record becomes a SalesforceObject: tasks are titled
 * by Subject and the other types by Name, the record is attached whole for the card, and the
 * intent opens instance URL slash Id. SalesForceAuthentication supplies the sign-in, and the
 * source reports itself as premium.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.authentication.SalesForceAuthentication;
import com.welrifen.search.model.searchresult.SalesforceObject;
import com.welrifen.search.model.searchresult.SearchResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * One SOSL search across leads, opportunities, contacts, accounts and tasks, on the account's own
 * server (the instance URL stored at sign-in). Each record is kept whole for SalesforceCardBinder.
 */
public class SalesForce extends AsyncSearchRemoteAuth {

    public static final String SHARED_PREF_PREFIX = "SALESFORCE_SHARED_PREF_PREFIX";

    @Override
    protected List<SearchResult> searchAsyncRemoteAuth(Context context, String query) throws IOException, JSONException {
        // Read from the token data stored at sign-in; the same base serves both the API call and
        // the record links.
        String instanceUrl = Authentication.getCustomTokenData(context, SalesForceAuthentication.INSTANCE_URL_KEY);
        // The fields returned per object are the ones the card shows.
        String sosl = "FIND {" + query + "} IN ALL FIELDS RETURNING Lead(Name,Company,LeadSource,AnnualRevenue), " +
                "Opportunity(Name,Amount,CloseDate,StageName), Contact(Name,LastActivityDate,MobilePhone,Email), " +
                "Account(Name,AccountNumber,AnnualRevenue,Ownership), Task(Subject,Description,Priority,Status) LIMIT " + count;
        // The whole SOSL text is encoded as the single q parameter, and its trailing LIMIT caps
        // how many records the search returns.
        String url = instanceUrl + "/services/data/v37.0/search/?q=" + Uri.encode(sosl);
        HttpURLConnection con = getUrlConnection(url);
        con.setRequestProperty("Authorization", "Bearer " + getToken(context));
        ExceptionCatcher.checkConnectionException(con);

        InputStream in = new BufferedInputStream(con.getInputStream());

        JsonObject root = new JsonParser().parse(streamToBuilder(in).toString()).getAsJsonObject();
        List<SearchResult> results = new ArrayList<>();
        for (JsonElement entry : root.get("searchRecords").getAsJsonArray()) {
            JsonObject record = entry.getAsJsonObject();
            SearchResult result = getSearchResultTypeObject();
            // Each record carries attributes.type, such as Lead or Task, which decides the title
            // field.
            String type = record.get("attributes").getAsJsonObject().get("type").getAsString();
            // Tasks have a subject where the other objects have a name.
            result.setTitle(record.get("Task".equals(type) ? "Subject" : "Name").getAsString());
            // Kept as Gson data, where Gmail attaches org.json data.
            result.setExtraGsonData(record);
            // For an Id X the link is instanceUrl/X, on the same server as the API.
            result.setIntent(browseIntent(instanceUrl + "/" + record.get("Id").getAsString()));
            results.add(result);
        }
        return results;
    }

    @Override
    public Authentication initAuthentication() {
        return new SalesForceAuthentication();
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new SalesforceObject();
    }

    @Override
    public String integrationID() {
        return SHARED_PREF_PREFIX;
    }

    @Override
    public boolean isPremium() {
        return true;
    }
}
