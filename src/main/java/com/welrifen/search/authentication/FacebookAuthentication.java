/*
 * Facebook sign-in settings: the OAuth dialog as the authorize endpoint, the Graph access_token
 * endpoint for the exchange, and no scope. The inherited saveAnswer reads access_token, and the
 * sample search is one letter.
 */
package com.welrifen.search.authentication;

import com.welrifen.search.R;
import com.welrifen.search.sources.remote.Facebook;

public class FacebookAuthentication extends Authentication {

    public FacebookAuthentication() {
        super(Facebook.SHARED_PREF_PREFIX, "https://www.facebook.com/dialog/oauth", null,
                "https://graph.facebook.com/oauth/access_token", R.string.facebook_client_id, R.string.facebook_client_secret);
    }

    @Override
    public String getSampleSearchString() {
        return "a";
    }

    @Override
    public String getLabel() {
        return "Facebook";
    }
}
