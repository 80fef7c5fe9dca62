/*
 * Base class for remote sources that need a stored token for their integration id.
 * searchAsyncRemote is final: it looks up the token and calls the subclass's searchAsyncRemoteAuth
 * only when a token exists. The Authentication object is created lazily from initAuthentication.
 * It drives enablement, the sample search string and the configuration flow, which opens its
 * authorization URI in a browser.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;

import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public abstract class AsyncSearchRemoteAuth extends AsyncSearchRemote {

    Authentication authentication;

    public String getToken(Context context){
        return Authentication.getToken(context, integrationID());
    }

    @Override
    protected final List<SearchResult> searchAsyncRemote(Context context, String query) throws IOException, JSONException {
        String token = getToken(context);
        // With no token, the search is abandoned and null is returned, the same value the base
        // class uses for a failed request.
        if (token == null) {
            cancelPrevious();
            return null;
        }

        return searchAsyncRemoteAuth(context, query);
    }

    protected abstract List<SearchResult> searchAsyncRemoteAuth(Context context, String query) throws IOException, JSONException;

    public Authentication getAuthentication(){
        // Created once per instance on first use, and reused by later calls.
        if (authentication == null){
            authentication = initAuthentication();
        }

        return authentication;
    }

    @Override
    protected void runConfigurationFlow(Context context, boolean enabled) {
        Authentication authentication = getAuthentication();

        // Opens the authorization page only when no token exists, whatever the enabled flag is.
        if (!authentication.hasToken(context)) {
            context.startActivity(WebSearchSuggestion.browseIntent(authentication.getAuthorizationUri()));
        }
    }

    @Override
    protected boolean isEnabledByDefault(Context context) {
        return getAuthentication().hasToken(context);
    }

    @Override
    public boolean isEnabled(Context context) {
        // A source counts as enabled only while a token exists, whatever the stored setting says.
        return getAuthentication().hasToken(context) && super.isEnabled(context);
    }

    @Override
    public void showSettings(Context context) {
        Authentication authentication = getAuthentication();
        context.startActivity(WebSearchSuggestion.browseIntent(authentication.getAuthorizationUri()));
    }

    /**
     * The searchKey argument is ignored, and the sample comes from the authentication object.
     */
    @Override
    protected String getSampleSearchString(String searchKey) {
        return getAuthentication().getSampleSearchString();
    }

    abstract Authentication initAuthentication();
}
