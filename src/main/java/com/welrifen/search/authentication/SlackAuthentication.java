/*
 * Slack sign-in settings that ask for the search:read and bot scopes. saveAnswer keeps both the
 * user token and the bot token from the answer.
 */
package com.welrifen.search.authentication;

import android.content.Context;

import com.welrifen.search.R;
import com.welrifen.search.sources.remote.Slack;

import org.json.JSONException;
import org.json.JSONObject;

public class SlackAuthentication extends Authentication {

    public SlackAuthentication() {
        super(Slack.SHARED_PREF_PREFIX, "https://slack.com/oauth/authorize", "search:read,bot",
                "https://slack.com/api/oauth.access", R.string.slack_client_id, R.string.slack_client_secret);
    }

    @Override
    public String getSampleSearchString() {
        return "in:#general";
    }

    @Override
    public String getLabel() {
        return "Slack";
    }

    /**
     * The bot token goes under its own key, where Slack.getBotToken reads it.
     */
    @Override
    void saveAnswer(Context context, JSONObject answer) throws JSONException {
        // The nested bot token is read first, so an answer without the bot object throws before
        // the user token is stored.
        String botToken = answer.getJSONObject("bot").getString("bot_access_token");
        super.saveAnswer(context, answer);
        saveCustomTokenData(context, "SLACK_BOT_TOKEN_SHARED_PREF_KEY", botToken);
    }
}
