/*
 * The constructor scans the registered integrations for an AsyncSearchRemoteAuth whose
 * integrationID equals the state, and keeps its Authentication. doInBackground then posts the
 * code, client credentials and redirect URI as a form to that Authentication's token URI. It
 * checks the response, parses the body as JSON and hands it to saveAnswer. Any I/O or JSON failure
 * is reported and yields false.
 */
package com.welrifen.search.authentication;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.IndexingService;
import com.welrifen.search.sources.Integration;
import com.welrifen.search.sources.remote.AsyncSearchRemote;
import com.welrifen.search.sources.remote.AsyncSearchRemoteAuth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges the code from a sign-in redirect for a token at the provider's token endpoint and
 * stores it. The state names the integration that asked for the sign-in. The result is true once
 * the token is stored.
 */
public class AccessTokenTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final String code;
    private Authentication authentication;

    public AccessTokenTask(Context context, String code, String state) {
        this.context = context;
        this.code = code;
        for (Integration integration : IndexingService.getIntegrations()) {
            // If several integrations share the ID, the last match wins. With no match,
            // authentication stays null and the task returns false.
            if (integration instanceof AsyncSearchRemoteAuth && integration.integrationID().equals(state)) {
                authentication = ((AsyncSearchRemoteAuth) integration).getAuthentication();
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (authentication == null || code == null) {
            return false;
        }
        try {
            // Uri.Builder is used here only to percent-encode the form: getEncodedQuery gives, for
            // example, code=abc&client_id=...&grant_type=authorization_code with no leading
            // question mark.
            String form = new Uri.Builder()
                    .appendQueryParameter("code", code)
                    .appendQueryParameter("client_id", context.getString(authentication.clientId))
                    .appendQueryParameter("client_secret", context.getString(authentication.clientSecret))
                    .appendQueryParameter("redirect_uri", Authentication.REDIRECT_URI)
                    .appendQueryParameter("grant_type", "authorization_code")
                    .build().getEncodedQuery();
            HttpURLConnection con = (HttpURLConnection) new URL(authentication.tokenUri).openConnection();
            // With output enabled, HttpURLConnection sends the request as a POST once the body is
            // written.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            ExceptionCatcher.checkConnectionException(con);
            JSONObject answer = new JSONObject(streamToBuilder(con.getInputStream()).toString());
            // Providers override saveAnswer, so which keys are read depends on the matched
            // Authentication. A missing key throws JSONException, and the task returns false.
            authentication.saveAnswer(context, answer);
            return true;
        } catch (IOException e) {
            ExceptionCatcher.catchError(e);
        } catch (JSONException e) {
            ExceptionCatcher.catchError(e);
        }
        return false;
    }

    /**
     * A null stream (getErrorStream() of a response without a body) gives an empty builder.
     */
    public static StringBuilder streamToBuilder(InputStream stream) throws IOException {
        return stream == null ? new StringBuilder() : AsyncSearchRemote.streamToBuilder(stream);
    }
}
