/*
 * Box sign-in settings: its authorize and token endpoints, no scope parameter, and the inherited
 * saveAnswer, which stores access_token. The sample search is one letter.
 */
package com.welrifen.search.authentication;

import com.welrifen.search.R;
import com.welrifen.search.sources.remote.Box;

public class BoxAuthentication extends Authentication {

    public BoxAuthentication() {
        super(Box.SHARED_PREF_PREFIX, "https://account.box.com/api/oauth2/authorize", null,
                "https://api.box.com/oauth2/token", R.string.box_client_id, R.string.box_client_secret);
    }

    @Override
    public String getSampleSearchString() {
        return "a";
    }

    @Override
    public String getLabel() {
        return "Box";
    }
}
