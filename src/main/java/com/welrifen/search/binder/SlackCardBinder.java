/*
 * Fills a Slack message card and handles its actions. bind turns the message text into clickable
 * spans through the inner SlackFormatter. It reads channel, user, timestamp and avatar details
 * from the result's extra JSON, and wires taps to open the message, the channel or the user, or to
 * start forwarding. Forwarding lists cached users in a dialog and posts the message permalink to
 * the chosen one with a background request made with the bot token. The user, channel and bot
 * lookups all read the static caches held by Slack.
 */
package com.welrifen.search.binder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;
import com.welrifen.search.sources.CustomIntents;
import com.welrifen.search.sources.remote.Slack;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.SlackCardViewHolder;

import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SlackCardBinder extends ViewBinder {


    public SlackCardBinder(Context context,
                           SearchResultsAdapter searchResultsAdapter,
                           SearchResult item,
                           CardViewHolder viewHolder,
                           int position,
                           String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, item, viewHolder, position);
    }

    @Override
    public void bind(final SearchResult item, RecyclerView.ViewHolder viewHolder) {
        SlackCardViewHolder holder = (SlackCardViewHolder) viewHolder;
        // The title is first turned into spans by format and then passed through
        // highLightSearchTerm; LinkMovementMethod on the next line is what lets the ClickableSpans
        // inside it react to taps.
        holder.mTitle.setText(highLightSearchTerm(context, format(item.getTitle()), searchTerm));
        holder.mTitle.setMovementMethod(LinkMovementMethod.getInstance());
        // Taps on the card root and on the title both open the result through run.
        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                run(item);
            }
        });

        holder.mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run(item);
            }
        });

        holder.mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                forwardMessage(item);
            }
        });
        // A required key missing from the extra JSON ("type", "channel", "username" or "ts")
        // throws JSONException, which skips the rest of this setup and leaves those views as the
        // reused holder last had them.
        try {
            final JSONObject json = item.getExtraJsonData();
            String userName = null;
            String thumbnailLink = null;
            // For direct messages the channel name holds the other user's id. The label is set
            // only when that user is in the cached map, and a direct message has no channel jump.
            holder.mChannel.setText("");
            // Clearing the text and listener first keeps a reused holder from showing or opening
            // the channel of an earlier message, since the direct message branch may set neither.
            holder.mChannel.setOnClickListener(null);
            if (json.getString("type").equals("im")) {
                String imUserId = json.getJSONObject("channel").getString("name");
                Slack.SlackUser imUser = Slack.slackUsers.get(imUserId);
                if (imUser != null) {
                    holder.mChannel.setText("@" + imUser.name);
                }
            } else {
                final String channelName = json.getJSONObject("channel").getString("name");
                holder.mChannel.setText("#" + channelName);
                holder.mChannel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The channel id is read again from the captured JSON at tap time;
                        // "channel" is known to exist because getJSONObject succeeded above, and
                        // optString gives an empty id rather than throwing.
                        JSONObject channel = json.optJSONObject("channel");
                        String channelId = channel.optString("id");
                        context.startActivity(Slack.slackObjectUriIntent(channelId));
                    }
                });
            }
            userName = json.getString("username");
            holder.mUser.setText(userName);
            // optString yields an empty string when "user" is absent, and both userClick and the
            // avatar lookup below treat that as no user.
            String userId = json.optString("user");
            userClick(userId, holder.mUser);

            holder.mDateTime.setText(getTimeForDisplay(context, json.getString("ts")));

            // A known user id uses that user's cached image. With no user id, the bot map is
            // searched by lowercase username, so "Deploy" and "deploy" find the same entry. A user
            // id that is not cached leaves thumbnailLink null.
            if (!TextUtils.isEmpty(userId)) {
                Slack.SlackUser slackUser = Slack.slackUsers.get(userId);
                if (slackUser != null) {
                    thumbnailLink = slackUser.image;
                }
            } else {
                thumbnailLink = Slack.slackBots.get(userName.toLowerCase());
            }
            // With no cached image, the avatar falls back to a logo image looked up by the host of
            // the result's intent data.
            if (thumbnailLink == null) {
                Uri uri = item.getIntent().getData();
                String domain = uri.getHost();
                thumbnailLink = "https://logo.clearbit.com/" + domain;
            }
            Picasso picasso = Picasso.with(context);
            picasso.load(thumbnailLink).into(holder.mImage);

            // The avatar gets the same user-profile tap as the user name.
            userClick(userId, holder.mImage);


        } catch (JSONException e) {
            ExceptionCatcher.catchError(e);
        }


    }

    /**
     * Builds a fresh SlackFormatter on each call, so no span state is shared between bindings.
     */
    private Spanned format(String raw) {
        final SlackFormatter formatter = new SlackFormatter(raw);
        return formatter.format();
    }

    private String pullLink(String str) {
        List<String> links = extractLinks(str);
        if (links.size() < 1) {
            return null;
        }
        return links.get(0);
    }


    /**
     * Collects every Patterns.WEB_URL match in order of appearance; text with no match gives an
     * empty list, which pullLink turns into null.
     */
    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<String>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            links.add(url);
        }
        return links;
    }

    /**
     * Opens the result itself, passing "search_results" as SimpleCardBinder does.
     */
    void run(SearchResult item) {
        item.run(context, "search_results");
    }

    /**
     * Builds the pick list from the cached users, leaving out deleted accounts, "slackbot" and
     * Slack.botUser. The dialog is shown only when at least one name remains, and the return value
     * tells whether it was shown.
     */
    private boolean forwardMessage(SearchResult searchResult) {
        boolean sent = false;
        final String messageArchiveLink = searchResult.getExtraJsonData().optString("permalink");
        final List<String> names = new ArrayList<String>();
        for (Slack.SlackUser slackUser : Slack.slackUsers.values()) {
            if (!slackUser.deleted && !slackUser.name.equals("slackbot") && !slackUser.name.equals(Slack.botUser)) {
                names.add("@" + slackUser.name);
            }
        }

        if (messageArchiveLink != null && names.size() != 0) {
            //show user picker
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Send to");
            // Names carry an "@" prefix, so the chosen entry is passed on as is and becomes the
            // channel of the post.
            builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    String userName = names.get(which);
                    slackBot(messageArchiveLink, userName);

                }
            });
            builder.create().show();
            sent = true;
        }
        return sent;
    }

    /**
     * The token check, URL building and request all run in doInBackground, off the main thread,
     * and the result toast comes back on the main thread.
     */
    void slackBot(final String messageArchiveLink, final String userName) {
        new AsyncTask() {

            /**
             * True once the request went through; null when there is no token or it failed.
             */
            @Override
            protected Object doInBackground(Object[] params) {
                String token = Slack.getBotToken();
                if (token != null) {
                    String base = "https://slack.com/api/chat.postMessage";
                    String iconUrl = "https://logo.clearbit.com/searchapp.example";

                    // All values go in the query string. Channel and text are percent-encoded with
                    // Uri.encode, so "@ann" becomes "%40ann", while the token and icon URL are
                    // appended unencoded.
                    String url = base + "?token=" + token + "&channel=" + Uri.encode(userName) + "&text=" + Uri.encode(messageArchiveLink) + "&username=wheredat&as_user=true&unfurl_links=true&icon_url=" + iconUrl;


                    try {
                        URL realUrl = new URL(url);
                        // Opening and closing the stream sends a GET without reading the reply
                        // body; only an IOException counts as failure.
                        realUrl.openStream().close();
                        return true;
                    } catch (IOException e) {
                        ExceptionCatcher.catchError(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // A non-null result shows "Sent to @ann", otherwise "Could not send to @ann".
                Toast.makeText(context, (o != null ? "Sent to " : "Could not send to ") + userName, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * A null or empty userId, as a bot message has, leaves the view with no click listener.
     */
    void userClick(final String userId, View view) {
        // Clearing first matters because a reused view could still carry the listener set for an
        // earlier message.
        view.setOnClickListener(null);
        if (!TextUtils.isEmpty(userId)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(Slack.slackObjectUriIntent(userId));
                }
            });
        }
    }


    /**
     * Turns Slack's angle-bracket markup into spans: each "<...>" element is replaced by its label
     * and given a ClickableSpan that opens a web link or runs an in-app search.
     */
    private class SlackFormatter {

        /**
         * The lazy quantifier stops at the first ">", so "<a> and <b>" gives two elements rather
         * than one spanning both.
         */
        private String linkFormat = "<(.*?)>";
        private final String source;

        public SlackFormatter(String source) {
            this.source = source;
        }

        public Spanned format() {
            // All elements are collected before any edit, because each replacement changes the
            // text length and would shift the matcher's positions.
            List<String> elements = new ArrayList<String>();
            Pattern pattern = Pattern.compile(linkFormat);
            Matcher matcher = pattern.matcher(source);
            while (matcher.find()) {
                String element = matcher.group();
                elements.add(element);
            }
            SpannableStringBuilder target = new SpannableStringBuilder(source);
            if (elements.size() < 1) {
                return target;
            } else {
                for (String each : elements) {
                    target = setClickableSpan(target, each);
                }
            }
            return target;
        }

        private SpannableStringBuilder setClickableSpan(SpannableStringBuilder target, String element) {
            String noCarets = stripCarets(element);
            Map.Entry<String, String> uriAndLabel = getUriAndLabel(noCarets);
            String uri = uriAndLabel.getKey();
            String label = uriAndLabel.getValue();
            int startIndex = target.toString().indexOf(element);
            int lengthOfOriginal = element.length();
            int endIndex = startIndex + lengthOfOriginal;
            ClickableSpan span = getClickableSpan(uri, label);
            target.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return target.replace(startIndex, endIndex, label);

        }

        private Map.Entry<String, String> getUriAndLabel(String element) {
            Map.Entry<String, String> entry;
            if (element.contains("|")) {
                String[] split = element.split("\\|");
                String uri = split[0];
                String label = split[1];
                entry = new AbstractMap.SimpleEntry<>(uri, label);
            } else {
                String label = getLabelForUsersAndChannels(element);
                entry = new AbstractMap.SimpleEntry<>(element, label);
            }
            return entry;
        }

        private String getLabelForUsersAndChannels(String object) {
            if (object.startsWith("#")) {
                String id = object.replace("#", "");
                String channel = Slack.slackChannels.get(id);
                if (channel != null) {
                    object = "#" + channel;
                }
            } else if (object.startsWith("@")) {
                String id = object.replace("@", "");
                Slack.SlackUser user = Slack.slackUsers.get(id);
                if (user != null) {
                    object = "@" + user.name;
                } else {
                    object = "@user";
                }
            } else if (object.length() > 50) {
                object = object.substring(0, 50) + "...";
            }

            return object;
        }


        private ClickableSpan getClickableSpan(final String uri, final String label) {
            return new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    String url = getUrl(uri);
                    Intent intent;
                    if (url != null) {
                        intent = WebSearchSuggestion.browseIntent(url);
                    } else {
                        intent = CustomIntents.getSearchWhereDatIntent(context, label);
                    }
                    context.startActivity(intent);
                }
            };
        }

        /**
         * Returns only the first URL match inside the target, or null when there is none.
         */
        private String getUrl(String uri) {
            Matcher m = Patterns.WEB_URL.matcher(uri);
            return m.find() ? m.group() : null;
        }

        /**
         * Removes every angle bracket, including any inside the element.
         */
        private String stripCarets(String element) {
            return element.replace("<", "").replace(">", "");
        }
    }
}
