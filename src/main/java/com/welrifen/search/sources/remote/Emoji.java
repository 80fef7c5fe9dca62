/*
 * Searches an emoji catalogue that is fetched on every query as one JSON object keyed by emoji
 * name, with a unicode hex code per entry. A name matches when every space-separated word of the
 * query appears in it. Each match whose code is a single code point is turned into its character,
 * which becomes the description and is shared as plain text. Results stop once count is reached,
 * and the source is off by default.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrifen.search.model.searchresult.PhotoSearchResult;
import com.welrifen.search.model.searchresult.SearchResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Emoji extends AsyncSearchRemote {

    public static final String SHARED_PREF_PREFIX = "EMOJI_SHARED_PREF_PREFIX";

    @Override
    protected List<SearchResult> searchAsyncRemote(Context context, String searchQuery) throws IOException, JSONException {
        String url = "https://raw.githubusercontent.com/Ranks/emojione/master/emoji.json";

        HttpURLConnection conn = getUrlConnection(url);

        // The whole catalogue is downloaded and parsed on each search, and this class keeps no
        // copy between searches.
        JsonElement jsonResponse = new JsonParser().parse(streamToBuilder(conn.getInputStream()).toString());

        JsonObject emojis = jsonResponse.getAsJsonObject();

        List<SearchResult> searchResultList = new ArrayList<>();

        int resultCount = 0;

        String[] words;

        // A query without spaces is kept as a single word, which is the same single-element array
        // that split(" ") would give.
        if (searchQuery.contains(" ")) {
            words = searchQuery.split(" ");
        }
        else {
            words = new String[]{ searchQuery };
        }

        for (Map.Entry<String, JsonElement> emoji : emojis.entrySet()) {

            // Every query word must appear in the lowercased name, in any order: for example,
            // "face joy" matches "face_with_tears_of_joy".
            if (!match(emoji.getKey().toLowerCase(), words)){
                continue;
            }

            SearchResult searchResult = getSearchResultTypeObject();
            searchResult.setTitle(emoji.getKey());

            String unicode = emoji.getValue().getAsJsonObject().get("unicode").getAsString();

            final String emojiText = getEmoji(unicode);

            if (emojiText == null) {
                // combined emoji codes (joined by '-') can't be turned into a single character
                continue;
            }

            searchResult.setDescription(emojiText);

            searchResult.setIntent(shareIntent(emojiText));

            searchResultList.add(searchResult);
            resultCount++;

            // Only added results count toward the cap, so skipped multi-code entries do not use it
            // up.
            if (resultCount >= count) {
                break;
            }
        }

        return searchResultList;
    }

    /**
     * Returns true only if every word is a substring of the name, and stops at the first word that
     * is missing. An empty words array returns true.
     */
    private boolean match(String emojiName, String[] words) {
        boolean wordsMatch = true;

        for (String word : words) {
            if (emojiName.contains(word.toLowerCase())) {
                wordsMatch = true;
            }
            else {
                wordsMatch = false;
                break;
            }
        }

        return wordsMatch;
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new PhotoSearchResult("Emoji", android.R.drawable.ic_menu_edit);
    }

    @Override
    public String integrationID() {
        return Emoji.SHARED_PREF_PREFIX;
    }

    /**
     * Generate an emoji string from the given hex code.
     *
     * @param unicode A unicode-specific hexadecimal code.
     * @return String
     */
    private static String getEmoji(String unicode) {

        if (unicode.contains("-")){
            return null;
        }

        // Prefixing "0x" lets Integer.decode read the hex: "1f602" becomes 128514. toChars returns
        // a surrogate pair for code points above 0xFFFF.
        final int unicodeAsInt = Integer.decode("0x" + unicode);
        final char[] chars = Character.toChars(unicodeAsInt);

        return new String(chars);
    }

    @Override
    protected boolean isEnabledByDefault(Context context) {
        return false;
    }

    /**
     * An intent suitable for sharing an emoji.
     *
     * @param emoji The emoji.
     * @return Intent
     */
    private Intent shareIntent(String emoji) {
        // ACTION_SEND with type text/plain lets any app that accepts shared text receive the
        // emoji.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, emoji);
        sendIntent.setType("text/plain");
        return sendIntent;
    }
}
