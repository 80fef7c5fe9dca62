/*
 * Gmail sign-in settings: Google's OAuth endpoints with the read-only Gmail scope, so the token
 * can read mail but not change it. The inherited saveAnswer stores access_token, and the sample
 * search is limited to the inbox.
 */
package com.welrifen.search.authentication;

import com.welrifen.search.R;
import com.welrifen.search.sources.remote.Gmail;

public class GmailAuthentication extends Authentication {

    public GmailAuthentication() {
        super(Gmail.SHARED_PREF_PREFIX, "https://accounts.google.com/o/oauth2/auth", "https://www.googleapis.com/auth/gmail.readonly",
                "https://oauth2.googleapis.com/token", R.string.gmail_client_id, R.string.gmail_client_secret);
    }

    @Override
    public String getSampleSearchString() {
        return "in:inbox";
    }

    @Override
    public String getLabel() {
        return "Gmail";
    }
}
