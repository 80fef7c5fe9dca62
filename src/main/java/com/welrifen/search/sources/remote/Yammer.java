/*
 * Queries Yammer's message search with the user's bearer token and turns each returned message
 * into a result. Each result is titled by the message's trimmed creation time, described by its
 * parsed body, and opens the message inside its thread. The network part of that link is taken
 * from the message's own web_url.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.R;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.authentication.YammerAuthentication;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class Yammer extends AsyncSearchRemoteAuth {
	public static final String SHARED_PREF_PREFIX = "YAMMER_SHARED_PREF_PREFIX";

	@Override
	public String integrationID() {
		return SHARED_PREF_PREFIX;
	}

	@Override
	protected List<SearchResult> searchAsyncRemoteAuth(Context context, final String query) throws IOException, JSONException {
		List<SearchResult> searchResults = new ArrayList<SearchResult>();
		// The query is URL-encoded; count is inherited.
		String urlBuild = "https://www.yammer.com/api/v1/search.json?search=" + Uri.encode(query) + "&num_per_page=" + count;
		HttpURLConnection con = getUrlConnection(urlBuild);
		con.setRequestProperty("Authorization", "Bearer " + getToken(context));
		// The connection is checked before its input stream is read.
		ExceptionCatcher.checkConnectionException(con);

		InputStream in = new BufferedInputStream(con.getInputStream());

		String page = AsyncSearchRemote.streamToBuilder(in).toString();
		JsonObject root = new JsonParser().parse(page).getAsJsonObject();
		JsonElement objs = root.get("messages").getAsJsonObject().get("messages");
		for (JsonElement obj : objs.getAsJsonArray()) {
			SearchResult searchResult = getSearchResultTypeObject();
			String text = obj.getAsJsonObject().get("body").getAsJsonObject().get("parsed").getAsString();
			String url = obj.getAsJsonObject().get("web_url").getAsString();
			String networkPermalink = null;
			Pattern p = Pattern.compile("https://www.yammer.com/(.*?)/messages");
			Matcher m = p.matcher(url);
			while (m.find()) {
				networkPermalink = m.group(1);
			}
			String go_to_message_id = obj.getAsJsonObject().get("id").getAsString();
			String go_to_thread_id = obj.getAsJsonObject().get("thread_id").getAsString();
			String forward_url = "https://www.yammer.com/" + networkPermalink + "/threads/" + go_to_thread_id + "?message_id=" + go_to_message_id;
			String date = obj.getAsJsonObject().get("created_at").getAsString();
			searchResult.setTitle(removeLastZTime(date));
			searchResult.setDescription(text);
			searchResult.setIntent(AsyncSearchRemote.browseIntent(forward_url));
			searchResults.add(searchResult);

		}
		return searchResults;
	}

	@Override
	public Authentication initAuthentication() {
		return new YammerAuthentication();
	}

	@Override
	public SearchResult getSearchResultTypeObject() {
		return new SimpleSearchResult("Yammer", R.drawable.my_integrations_yammer_icon);
	}

	@Override
	public boolean isPremium() {
		return true;
	}

	/**
	 * Drops the last six characters of created_at; a string shorter than six throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String removeLastZTime(String text) {
		return text.substring(0, text.length() - 6);
	}
}
