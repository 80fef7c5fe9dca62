/*
 * Searches Slack messages for a query and turns each match into a result that opens the message
 * permalink. The first instance fills shared static maps of channels, users and bots from one
 * rtm.start call on a background task. The same call also sets the team id and the bot name.
 * parseSearchTerm reads those maps to turn a one-word query into an in: or from: filter, and
 * slackObjectUriIntent uses the team id. Until that task finishes the maps are empty, so queries
 * pass through unchanged. Searches use the user token from getToken, while the metadata call uses
 * a separate bot token.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.IndexingService;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.authentication.SlackAuthentication;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SlackMatch;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Slack extends AsyncSearchRemoteAuth {
	/**
	 * Returned by integrationID as this source's key.
	 */
	public static final String SHARED_PREF_PREFIX = "SLACK_SHARED_PREF_PREFIX";
	/**
	 * Team id from rtm.start; it stays null until MetaDataTask has parsed it, and
	 * slackObjectUriIntent then writes team=null into its URI.
	 */
	public static String team;
	/**
	 * Keyed by channel id, with the channel name as value; parseSearchTerm matches queries against
	 * the names only.
	 */
	public static Map<String, String> slackChannels;
	/**
	 * Keyed by lower-cased bot name, with the bot's image_72 icon URL as value; bots without an
	 * icons object are never added.
	 */
	public static Map<String, String> slackBots;
	/**
	 * Keyed by user id; the maps are concurrent because the background task writes them while
	 * search threads may read them.
	 */
	public static Map<String, SlackUser> slackUsers;
	public static String botUser;

	public Slack() {
		// slackUsers is the guard, so only the first instance creates the maps and starts the
		// load, and later instances reuse them. The maps exist before the task starts, so readers
		// never meet null. A load that fails is not retried while these statics live.
		if (slackUsers == null) {
			slackUsers = new ConcurrentHashMap<>();
			slackChannels = new ConcurrentHashMap<>();
			slackBots = new ConcurrentHashMap<>();
			new MetaDataTask().execute();
		}
	}

	/**
	 * Turns a single word into a Slack search filter. Channels are checked before users. Matching
	 * is case-sensitive, and among several prefix matches the winner depends on map order.
	 * With a channel "general", "gen" becomes "in:#general".
	 */
	public String parseSearchTerm(String searchString) {
		// Multi-word and one-character queries skip the name lookup and are sent as typed.
		if (searchString.contains(" ") || searchString.length() < 2) {
			return searchString;
		}
		for (String channelName : slackChannels.values()) {
			if (channelName.startsWith(searchString)) {
				return "in:#" + channelName;
			}
		}
		for (SlackUser slackUser : slackUsers.values()) {
			if (slackUser.name.startsWith(searchString)) {
				return "from:@" + slackUser.name;
			}
		}
		return searchString;

	}

	/**
	 * Returns null when the indexing service has no context, which makes MetaDataTask cancel
	 * itself.
	 */
	public static String getBotToken() {
		final Context context = IndexingService.context();
		if (null == context)
			return null;
		return Authentication.getCustomTokenData(context, "SLACK_BOT_TOKEN_SHARED_PREF_KEY");
	}



	/**
	 * Loads team, bot user, channels, users and bots in one rtm.start call and writes them into
	 * the static fields. An IO or JSON error goes to ExceptionCatcher and ends the load at that
	 * point, so entries put before the failure stay.
	 */
	class MetaDataTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {

			final String token = getBotToken();
			if (token == null) {
				// Without a bot token no metadata is fetched and the maps stay empty.
				cancel(true);
				return null;
			}

			String urlString = "https://slack.com/api/rtm.start?token=" + token;
			URL url;
			try {
				url = new URL(urlString);
				InputStream is = url.openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				reader.close();
				JSONTokener tokener = new JSONTokener(builder.toString());
				JSONObject response = new JSONObject(tokener);
				// getJSONObject and getString throw JSONException on a missing key, so a response
				// without team or self fills none of the maps.
				team = response.getJSONObject("team").getString("id");
				botUser = response.getJSONObject("self").getString("name");
				JSONArray channels = response.getJSONArray("channels");
				for (int i = 0; i < channels.length(); i++) {
					JSONObject channelItem = channels.getJSONObject(i);
					slackChannels.put(channelItem.getString("id"), channelItem.getString("name"));
				}
				JSONArray users = response.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject userItem = users.getJSONObject(i);
					// A user lacking profile.image_192 or deleted throws here and ends the loop,
					// so later users are not stored.
					String image = userItem.getJSONObject("profile").getString("image_192");
					SlackUser u = new SlackUser();
					u.image = image;
					u.deleted = userItem.getBoolean("deleted");
					u.id = userItem.getString("id");
					u.name = userItem.getString("name");
					slackUsers.put(u.id, u);

				}
				JSONArray bots = response.getJSONArray("bots");
				for (int i = 0; i < bots.length(); i++) {
					JSONObject botItem = bots.getJSONObject(i);
					// optJSONObject returns null instead of throwing, so a bot without icons is
					// only skipped.
					JSONObject icons = botItem.optJSONObject("icons");
					if (icons != null) {
						slackBots.put(botItem.getString("name").toLowerCase(),
								icons.getString("image_72"));
					}


				}
			} catch (IOException e) {
				ExceptionCatcher.catchError(e);
			} catch (JSONException e) {
				ExceptionCatcher.catchError(e);
			}
			return null;
		}
	}

	/**
	 * One user as read from rtm.start: profile image URL, id, name and deleted flag.
	 */
	public class SlackUser {
		public String image;
		public String id;
		public String name;
		public boolean deleted;
	}

	@Override
	protected List<SearchResult> searchAsyncRemoteAuth(Context context, String query) throws IOException, JSONException {
		// A one-word query may become a channel or user filter before it is URL-encoded; count is
		// inherited.
		String apiQuery = parseSearchTerm(query);
		final String request = "https://slack.com/api/search.all?token=" + getToken(context) + "&count=" + count + "&query=" + Uri.encode(apiQuery);
		HttpURLConnection con = getUrlConnection(request);

		// The body is read as UTF-8 lines joined with newlines, then parsed as one JSON object.
		final InputStream response = con.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line).append("\n");
		}
		reader.close();
		JSONTokener tokener = new JSONTokener(builder.toString());
		JSONObject json = new JSONObject(tokener);
		List<SearchResult> list = new ArrayList<SearchResult>();
		// Only message matches become results.
		list.addAll(getMessages(json));
		return list;

	}

	@Override
	public Authentication initAuthentication() {
		return new SlackAuthentication();
	}

	/**
	 * Builds one result per entry in messages.matches and keeps the whole match JSON on it as
	 * extra data. The title is the message text or, when that is empty, the first attachment's
	 * text, then its pretext, then its fallback. A match with empty text and no attachments array
	 * throws, which fails the whole search.
	 */
	private Collection<? extends SearchResult> getMessages(JSONObject result) throws JSONException {
		JSONArray messages = result.getJSONObject("messages").getJSONArray("matches");
		List<SearchResult> messagesList = new ArrayList<SearchResult>();
		for (int i = 0; i < messages.length(); i++) {
			SearchResult searchResult = getSearchResultTypeObject();
			JSONObject message = messages.getJSONObject(i);
			searchResult.setExtraJsonData(message);
			String message_txt = message.getString("text");
			if (TextUtils.isEmpty(message_txt)) {
				JSONArray attachments = message.getJSONArray("attachments");
				JSONObject first_attachment = attachments.getJSONObject(0);
				message_txt = first_attachment.optString("text");
				if (TextUtils.isEmpty(message_txt)) {
					message_txt = first_attachment.optString("pretext");
					if (TextUtils.isEmpty(message_txt)) {
						message_txt = first_attachment.getString("fallback");
					}
				}
			}
			Intent intent = WebSearchSuggestion.browseIntent(message.getString("permalink"));
			searchResult.setTitle(message_txt);
			searchResult.setIntent(intent);
			messagesList.add(searchResult);
		}
		return messagesList;
	}

	/**
	 * Builds results from files.matches, titled by the file title and opening the file permalink.
	 */
	private Collection<? extends SearchResult> getFiles(JSONObject result) throws JSONException {
		JSONArray files = result.getJSONObject("files").getJSONArray("matches");
		List<SearchResult> filesList = new ArrayList<SearchResult>();
		for (int i = 0; i < files.length(); i++) {
			SearchResult searchResult = new SlackMatch();
			JSONObject file = files.getJSONObject(i);
			searchResult.setTitle((file.getString("title")));
			searchResult.setIntent(WebSearchSuggestion.browseIntent(file.getString("permalink")));
			filesList.add(searchResult);
		}
		return filesList;
	}

	@Override
	public SearchResult getSearchResultTypeObject() {
		return new SlackMatch();
	}

	static public Intent slackObjectUriIntent(String id) {
		String uriString = "slack://" +
				"channel" +
				"?id=" + id +
				"&team=" + team;
		Uri uri = Uri.parse(uriString);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	@Override
	public String integrationID() {
		return SHARED_PREF_PREFIX;
	}

	@Override
	public boolean isPremium() {
		return true;
	}

}
