/*
 * Dropbox sign-in settings with no scope parameter. The inherited saveAnswer stores access_token
 * under the Dropbox prefix, and a one-letter query serves as the sample search.
 */
package com.welrifen.search.authentication;

import com.welrifen.search.R;
import com.welrifen.search.sources.remote.Dropbox;

public class DropBoxAuthentication extends Authentication {

    public DropBoxAuthentication() {
        super(Dropbox.SHARED_PREF_PREFIX, "https://www.dropbox.com/oauth2/authorize", null,
                "https://api.dropboxapi.com/oauth2/token", R.string.dropbox_client_id, R.string.dropbox_client_secret);
    }

    @Override
    public String getSampleSearchString() {
        return "a";
    }

    @Override
    public String getLabel() {
        return "Dropbox";
    }
}
