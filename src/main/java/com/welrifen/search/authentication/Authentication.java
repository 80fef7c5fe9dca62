package com.welrifen.search.authentication;

import android.content.Context;
import android.net.Uri;

import com.welrifen.search.IndexingService;
import com.welrifen.search.db.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in for one remote source. The prefix is the source's integrationID(); its token is kept in
 * the integrations preferences under prefix + "_ACCESS_TOKEN". Client ids and secrets are string
 * resources (res/values/auth.xml).
 */
public abstract class Authentication {

    static final String REDIRECT_URI = "https://search-app.example/oauth";
    private static final String TOKEN_SUFFIX = "_ACCESS_TOKEN";

    final String prefix;
    private final String authorizeUri;
    private final String scope;
    final String tokenUri;
    final int clientId;
    final int clientSecret;

    Authentication(String prefix, String authorizeUri, String scope, String tokenUri, int clientId, int clientSecret) {
        this.prefix = prefix;
        this.authorizeUri = authorizeUri;
        this.scope = scope;
        this.tokenUri = tokenUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static String getToken(Context context, String prefix) {
        return getCustomTokenData(context, prefix + TOKEN_SUFFIX);
    }

    public static String getCustomTokenData(Context context, String key) {
        return SharedPrefs.integrations(context).getString(key, null);
    }

    static void saveToken(Context context, String prefix, String token) {
        saveCustomTokenData(context, prefix + TOKEN_SUFFIX, token);
    }

    static void saveCustomTokenData(Context context, String key, String value) {
        SharedPrefs.integrations(context).edit().putString(key, value).commit();
    }

    public boolean hasToken(Context context) {
        return getToken(context, prefix) != null;
    }

    /**
     * The client id is read through the service's context, so the indexing service must be
     * running. The state carries the prefix, which tells AccessTokenTask whose code comes back.
     */
    public String getAuthorizationUri() {
        Uri.Builder builder = Uri.parse(authorizeUri).buildUpon()
                .appendQueryParameter("client_id", IndexingService.context().getString(clientId))
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", prefix);
        if (scope != null) {
            builder.appendQueryParameter("scope", scope);
        }
        return builder.build().toString();
    }

    /**
     * Stores the token endpoint's answer. Providers whose answer differs override this.
     */
    void saveAnswer(Context context, JSONObject answer) throws JSONException {
        saveToken(context, prefix, answer.getString("access_token"));
    }

    public abstract String getSampleSearchString();

    public abstract String getLabel();
}
