/*
 * Binds a Gmail thread card. The snippet is shown at once. Then an AsyncBinder requests the thread
 * from the Gmail REST API with the stored token and fills in the sender, subject, date, contact
 * photo and the reply, reply-all and forward actions from the first message's headers. Each action
 * opens a mailto draft whose body joins every inline-data body found in the first message's MIME
 * tree, in the order they appear. MessageThread walks that tree, and decode turns each URL-safe
 * Base64 body into UTF-8 text.
 */
package com.welrifen.search.binder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.authentication.GmailAuthentication;
import com.welrifen.search.model.searchresult.GmailThread;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.remote.Gmail;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.GmailCardViewHolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GmailCardBinder extends ViewBinder {
    public GmailCardBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult searchResult, CardViewHolder cardViewHolder, int location, String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, searchResult, cardViewHolder, location);
    }

    /**
     * Both casts assume the adapter paired a GmailThread result with a GmailCardViewHolder; any
     * other pairing throws ClassCastException.
     */
    @Override void bind(SearchResult searchResult, RecyclerView.ViewHolder cardViewHolder) {
        final GmailThread gmailThread = (GmailThread) searchResult;
        final GmailCardViewHolder viewHolder = (GmailCardViewHolder) cardViewHolder;
        viewHolder.snippet.setText(highLightSearchTerm(context, gmailThread.getTitle(), searchTerm));
        // The thread id comes from the result's extra JSON and is appended to the threads endpoint
        // path.
        String threadId = gmailThread.getExtraJsonData().optString("id");
        new AsyncBinder("https://www.googleapis.com/gmail/v1/users/me/threads/" + threadId) {
            // Blanks the fields and the reply actions before the request, so a recycled holder never
            // shows or answers the previous thread's sender, subject or date while this one loads.
            @Override protected void onPreExecute() {
                super.onPreExecute();
                viewHolder.from.setText("");
                viewHolder.subject.setText("");
                viewHolder.date.setText("");
                viewHolder.photo.setImageResource(0);
                viewHolder.reply.setOnClickListener(null);
                viewHolder.replyAll.setOnClickListener(null);
                viewHolder.forward.setOnClickListener(null);
                // The root tap is set before the request finishes, so the card opens the thread
                // even while it is still loading or if the request fails.
                viewHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        gmailThread.run(context, "search_results");
                    }
                });
            }

            // The token is read through GmailAuthentication under Gmail's shared-preference
            // prefix.
            @Override protected String getToken() {
                return GmailAuthentication.getToken(context, Gmail.SHARED_PREF_PREFIX);
            }

            @Override void onResult(JsonElement response) {
                // With no response, the card keeps the blank fields and the cleared reply actions
                // set in onPreExecute.
                if (response == null) {
                    return;
                }
                // Only the first message of the thread is used; headers and bodies of later
                // messages are ignored.
                final JsonObject payload = response.getAsJsonObject().getAsJsonArray("messages").get(0).getAsJsonObject().getAsJsonObject("payload");
                JsonArray headers = payload.getAsJsonArray("headers");
                final GmailThreadData gmailThreadData = new GmailThreadData();
                // Every header is scanned. If a name repeats, its last value wins. A header that
                // is absent leaves its field null.
                for (JsonElement jsonHeader : headers) {
                    JsonObject jsonObjectHeader = jsonHeader.getAsJsonObject();
                    String headerName = jsonObjectHeader.get("name").getAsString();
                    if ("Subject".equals(headerName)) {
                        gmailThreadData.subject = jsonObjectHeader.get("value").getAsString();
                    }
                    if ("From".equals(headerName)) {
                        gmailThreadData.from = jsonObjectHeader.get("value").getAsString();
                    }
                    if ("Date".equals(headerName)) {
                        gmailThreadData.date = jsonObjectHeader.get("value").getAsString();
                    }
                }
                // The From value and the photo view go to AsyncContact before the text fields are
                // filled.
                new AsyncContact(context, gmailThreadData.from, viewHolder.photo);
                viewHolder.from.setText(gmailThreadData.from);
                viewHolder.subject.setText(gmailThreadData.subject);
                viewHolder.date.setText(gmailThreadData.date);
                // Reply and reply-all make the same call, addressed to the From value. Forward
                // passes null, so its draft opens with no recipient.
                viewHolder.reply.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        email(payload, gmailThreadData, gmailThreadData.from);
                    }
                });
                viewHolder.replyAll.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        email(payload, gmailThreadData, gmailThreadData.from);
                    }
                });
                viewHolder.forward.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        email(payload, gmailThreadData, null);
                    }
                });
            }
        };
    }

    /**
     * ACTION_SENDTO with a mailto Uri limits the choice to mail apps. Uri.fromParts encodes the
     * From value as given; null gives a bare "mailto:". The subject is copied unchanged, and the
     * body is the flattened first message.
     */
    void email(JsonObject payload, GmailThreadData gmailThreadData, String email) {
        StringBuilder stringBuilder = flattenThread(payload);
        Uri uri;
        if (email != null) {
            uri = Uri.fromParts("mailto", email, null);
        } else {
            uri = Uri.parse("mailto:");
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, gmailThreadData.subject);
        intent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        context.startActivity(intent);
    }

    /**
     * Bodies are joined with no separator between them.
     */
    private StringBuilder flattenThread(JsonObject payload) {
        MessageThread messageThread = new MessageThread(payload);
        StringBuilder stringBuilder = new StringBuilder();
        for (String message : messageThread.messages) {
            stringBuilder.append(message);
        }
        return stringBuilder;
    }

    /**
     * Gmail sends body data as URL-safe Base64. UTF-8 is a charset Java always supports, so the
     * catch, which reports the error and returns null, is not expected to run.
     */
    String decode(String line) {
        byte[] bytes = Base64.decode(line, Base64.URL_SAFE);
        String s = null;
        try {
            s = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ExceptionCatcher.catchError(e);
        }
        return s;
    }


    /**
     * Holds the header values of the thread's first message; any field stays null if its header is
     * missing.
     */
    class GmailThreadData {String subject, from, date;}

    /**
     * Collects the bodies once, in the constructor; flattenThread then only reads messages.
     */
    private class MessageThread {
        List<String> messages = new ArrayList<>();
        public MessageThread(JsonObject payload) {
            findMessages(payload);
        }

        /**
         * Walks the payload depth-first, so nested multipart messages come out as one flat list.
         * Every "body" with a positive size and data adds its decoded data; zero-size bodies and
         * attachment bodies, which carry only an attachment id, are skipped. Every "parts" array
         * is searched recursively.
         */
        private void findMessages(JsonElement jsonElement) {
            if (jsonElement.isJsonObject()) {
                JsonObject payload = jsonElement.getAsJsonObject();
                // Keys are visited in the JSON's own order, so a body that appears before its
                // "parts" array is added first.
                for (Map.Entry<String, JsonElement> eachEntry : payload.entrySet()) {
                    if (eachEntry.getKey().equals("body")) {
                        // Assumes every "body" object has a numeric "size" field.
                        int size = eachEntry.getValue().getAsJsonObject().get("size").getAsInt();
                        if (size > 0 && eachEntry.getValue().getAsJsonObject().has("data")) {
                            String message = eachEntry.getValue().getAsJsonObject().get("data").getAsString();
                            messages.add(decode(message));
                        }
                    }
                    if (eachEntry.getKey().equals("parts")) {
                        findMessages(eachEntry.getValue());
                    }
                }
            } else if (jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                for (JsonElement eachElement : jsonArray) {
                    findMessages(eachElement);
                }
            }
        }
    }
}
