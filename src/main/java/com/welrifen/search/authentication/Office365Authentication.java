/*
 * Office 365 sign-in settings: the Microsoft identity platform's common endpoints, which accept
 * both work and personal accounts, with the Mail.Read scope. The inherited saveAnswer stores
 * access_token, and the sample search is one letter.
 */
package com.welrifen.search.authentication;

import com.welrifen.search.R;
import com.welrifen.search.sources.remote.Office365;

public class Office365Authentication extends Authentication {

    public Office365Authentication() {
        super(Office365.SHARED_PREF_PREFIX, "https://login.microsoftonline.com/common/oauth2/v2.0/authorize", "Mail.Read",
                "https://login.microsoftonline.com/common/oauth2/v2.0/token", R.string.office365_client_id, R.string.office365_client_secret);
    }

    @Override
    public String getSampleSearchString() {
        return "a";
    }

    @Override
    public String getLabel() {
        return "Office 365";
    }
}
