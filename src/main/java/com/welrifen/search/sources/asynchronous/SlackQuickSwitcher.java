/*
 * Offers jump-to results for Slack users and channels whose name contains the query, read from
 * static maps held by Slack. The source is enabled only while at least one of those maps is
 * loaded. It is premium and is hidden from the integration selection screen.
 */
package com.welrifen.search.sources.asynchronous;

import android.content.Context;
import android.content.Intent;

import com.welrifen.search.R;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;
import com.welrifen.search.sources.remote.Slack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SlackQuickSwitcher extends AsyncSearch {
    @Override
    protected List<SearchResult> searchAsync(Context context, String query) {
        // No count cap is applied here; AsyncSearch trims the list afterwards.
        List<SearchResult> results = new ArrayList<>();
        String title = context.getResources().getString(R.string.slack_jump);
        if (Slack.slackUsers != null) {
            for (Slack.SlackUser slackUser : Slack.slackUsers.values()) {
                // On cancellation it returns null rather than the partial list.
                if (isCancelled()) return null;
                // A case-sensitive substring test: "dev" finds "devops" but not "Dev".
                if (slackUser.name.contains(query)) {
                    SearchResult searchResult = getSearchResultTypeObject();
                    searchResult.setTitle(title);
                    searchResult.setDescription("@" + slackUser.name);
                    searchResult.setIntent(Slack.slackObjectUriIntent(slackUser.id));
                    results.add(searchResult);
                }
            }
        }
        if (Slack.slackChannels != null) {
            // Each channel entry maps an id to a name. The key builds the intent, and the value is
            // matched and shown.
            for (Map.Entry<String, String> slackChannel : Slack.slackChannels.entrySet()) {
                if (isCancelled()) return null;
                if (slackChannel.getValue().contains(query)) {
                    SearchResult searchResult = getSearchResultTypeObject();
                    searchResult.setTitle(title);
                    searchResult.setDescription("#" + slackChannel.getValue());
                    searchResult.setIntent(Slack.slackObjectUriIntent(slackChannel.getKey()));
                    results.add(searchResult);
                }
            }
        }

        return results;
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        // FLAG_ACTIVITY_SINGLE_TOP reuses the target activity when it is already on top instead of
        // starting another copy.
        return new SimpleSearchResult("Slack Quick Switcher", R.drawable.my_integrations_slack_icon) {
            @Override
            public Integer getIntentFlags() {
                return Intent.FLAG_ACTIVITY_SINGLE_TOP;
            }
        };
    }

    @Override
    public String integrationID() {
        return "SLACK_SWITCHER";
    }

    @Override
    public boolean isPremium() {
        return true;
    }

    @Override
    public boolean showInIntegrationSelectionScreen() {
        return false;
    }

    @Override
    public boolean isEnabled(Context context) {
        // Does not call the base class check and ignores stored settings; it depends only on the
        // loaded maps.
        return Slack.slackUsers != null || Slack.slackChannels != null;
    }
}
