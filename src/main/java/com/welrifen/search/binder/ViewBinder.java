/*
 * Fills one search-result card as soon as a binder is constructed. The constructor stores its
 * arguments, sets the footer, header, more button and long-press handler through genericBind, then
 * passes the holder to the subclass's bind. Static helpers turn a time into display text, and
 * instance helpers make the first match of the search term bold and colored. The inner AsyncBinder
 * fetches JSON from a URL on a worker thread and returns it on the UI thread. picassoWithHeaders
 * keeps one Picasso per distinct header map in a static cache that every binder shares.
 */
package com.welrifen.search.binder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.R;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.remote.AsyncSearchRemote;
import com.welrifen.search.viewholder.CardViewHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ViewBinder {

    Context context;
    SearchResultsAdapter searchResultsAdapter;
    /**
     * The filter string the adapter was queried with; it is passed back to getItem when
     * neighbouring items are looked up.
     */
    String searchTerm;
    /**
     * Adapter position of the bound item; neighbours are read at location - 1 and location + 1.
     */
    int location;
    private SearchResult searchResult;
    private CardViewHolder viewHolder;


    /**
     * Fields are assigned before genericBind and bind run, because headerAndFooter reads the
     * searchResult field and the listeners read context. bind is called from this constructor, so
     * it runs before the subclass's field initializers and constructor body, and a subclass must
     * not rely on its own fields inside bind.
     */
    ViewBinder(Context context, SearchResultsAdapter searchResultsAdapter, String filterString, SearchResult searchResult, CardViewHolder viewHolder, int location){
        this.context = context;
        this.searchResultsAdapter = searchResultsAdapter;
        this.searchTerm = filterString;
        this.searchResult = searchResult;
        this.viewHolder = viewHolder;
        this.location = location;

        genericBind(searchResultsAdapter, filterString, searchResult, viewHolder, location);
        bind(searchResult, viewHolder);
    }

    private void genericBind(SearchResultsAdapter searchResultsAdapter, String filterString, SearchResult searchResult, CardViewHolder viewHolder, int location) {
        headerAndFooter(searchResultsAdapter, filterString, viewHolder, searchResult, location);
        rootView(viewHolder, searchResult);
    }

    /**
     * Returning true from the long-click listener marks the press as handled, and longClickCard
     * then opens the result's options menu.
     */
    void rootView(CardViewHolder viewHolder, SearchResult searchResult) {
        viewHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longClickCard();
                return true;
            }
        });
    }

    /**
     * The result builds its own menu, using the context stored by the constructor.
     */
    void longClickCard() {
        searchResult.optionsMenu(context);
    }

    /**
     * Takes seconds as text, possibly with a fraction, and converts them to milliseconds:
     * "1500000000.75" becomes 1500000000750. Anything below a millisecond is dropped by longValue,
     * and text that is not a number throws NumberFormatException.
     */
    public static String getTimeForDisplay(Context context, String time) {
        Double timeDouble = Double.parseDouble(time) * 1000;
        long timeLong = timeDouble.longValue();
        return  getTimeForDisplay(context, timeLong);
    }

    public static String getTimeForDisplay(Context context, Long time) {
        String dateString;
        // The format is chosen from the signed difference returned by getTimeDelta. Under two
        // hours gives a relative date-time at minute resolution, over two days gives weekday and
        // date, and anything between joins a day-level relative span with the clock time.
        if (getTimeDelta(time) < 2 * ONE_HOUR) {
            dateString = DateUtils.getRelativeDateTimeString(
                    context,
                    time,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_ALL
            ).toString();
        } else if (getTimeDelta(time) > 2 * ONE_DAY) {
            dateString = DateUtils.formatDateTime(
                    context,
                    time,
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
            );
        } else {
            String timeText = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
            String dateText = DateUtils.formatDateTime(
                    context,
                    time,
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_TIME
            );
            dateString = timeText + ", " + dateText;
        }
        return dateString;
    }


    /**
     * Durations in milliseconds: ONE_HOUR is 3,600,000 and ONE_DAY is 86,400,000.
     */
    static private long
            ONE_MINUTE = 1 * 60 * 1000,
            ONE_HOUR = 60 * ONE_MINUTE,
            ONE_DAY = 24 * ONE_HOUR;


    /**
     * Positive for times after now and negative for times before now, in milliseconds.
     */
    static long getTimeDelta(long time) {
        return time - System.currentTimeMillis();
    }

    /**
     * True at location 0, when there is no previous item, or when the previous item's type label
     * differs. For types A, A, B at positions 0, 1, 2 this gives true, false, true, so the
     * labelled footer strip appears once at the start of each run of same-type results.
     */
    boolean isFooter(SearchResult item, SearchResultsAdapter searchResultsAdapter, String searchTerm, int location) {
        SearchResult previousItem = searchResultsAdapter.getItem(searchTerm, location - 1);
        return (location == 0 || previousItem == null || !previousItem.getTypeLabel().equals(item.getTypeLabel()));
    }

    /**
     * True when there is no next item or its type label differs, which marks the end of each run:
     * for A, A, B this gives false, true, true.
     */
    boolean isHeader(SearchResult item, SearchResultsAdapter searchResultsAdapter, String searchTerm, int location) {
        SearchResult nextItem = searchResultsAdapter.getItem(searchTerm, location + 1);
        return (nextItem == null || !nextItem.getTypeLabel().equals(item.getTypeLabel()));
    }

    /**
     * Convenience overload that reads the highlight color from resources before delegating.
     */
    Spannable highLightSearchTerm(Context context, String source, String search) {
        return highLightSearchTerm(source, search, getHighLightColor(context));
    }

    Spannable highLightSearchTerm(Context context, Spanned source, String search) {
        return highLightSearchTerm(source, search, getHighLightColor(context));
    }

    int getHighLightColor(Context context) {
        return context.getResources().getColor(R.color.text_highlight);
    }
    /**
     * A null source gives null rather than an empty span.
     */
    Spannable highLightSearchTerm(String source, String search, int highlightColor) {
        return (	source == null
                ? null
                : highLightSearchTerm(new SpannedString(source), search, highlightColor)
        );
    }

    /**
     * Only the first case-insensitive match is styled. For source "Hello World" and search "wor",
     * startPos is 6 and endPos is 9, so "Wor" becomes bold in the highlight color. Lowercasing
     * uses Locale.US, so matching does not depend on the device locale. A null search, or no
     * match, returns an unstyled copy.
     */
    Spannable highLightSearchTerm(Spanned source, String search, int highlightColor) {

        Spannable spannable;
        if (search == null) {
            // Just return the source text
            spannable = new SpannableString(source);
        } else {
            int startPos = source.toString().toLowerCase(Locale.US).indexOf(search.toLowerCase(Locale.US));
            int endPos = startPos + search.length();
            spannable = new SpannableString(source);
            if (startPos != -1) {
                // A single empty state set matches every view state, so the color applies whatever
                // the view's state.
                ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{highlightColor});
                // No font family, bold style, and size -1 so the text size is left unchanged.
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, colorStateList, null);
                spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }

    private void headerAndFooter(SearchResultsAdapter searchResultsAdapter, final String searchTerm, CardViewHolder viewHolder, final SearchResult item, int location) {

        if (isFooter(item, searchResultsAdapter, searchTerm, location)) {
            viewHolder.footer.setVisibility(View.VISIBLE);
            viewHolder.footerLabel.setText(item.getTypeLabel());

            // Icon and color come from the searchResult field, which the constructor set to the
            // same object that is passed here as item. The else branches reset the drawable and
            // background because a recycled holder may still carry values from its previous item.
            Integer typeIcon = searchResult.getTypeIcon();
            if (typeIcon != null) {
                viewHolder.footerLabel.setCompoundDrawablesWithIntrinsicBounds(typeIcon, 0, 0, 0);
            } else {
                viewHolder.footerLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            Integer typeColor = searchResult.getTypeColor();
            if (typeColor != null) {
                viewHolder.footer.setBackgroundColor(typeColor);
            } else {
                viewHolder.footer.setBackgroundResource(R.color.card_footer_background);
            }

        } else {
            // Visibility is set in both branches for the same reason.
            viewHolder.footer.setVisibility(View.GONE);
        }
        if (isHeader(item, searchResultsAdapter, searchTerm, location)) {
            viewHolder.header.setVisibility(View.VISIBLE);

        } else {
            viewHolder.header.setVisibility(View.GONE);
        }

        // The listener captures item and searchTerm, so the dot search runs with the values from
        // this bind.
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                item.runDotSearch(context, searchTerm);

            }
        });

    }

    //AUTHENTICATION FOR EXTERNAL_URL REQUESTS ///////////////////////////////

    abstract class AsyncBinder extends AsyncTask {

        private String url;
        private JsonElement json;

        /**
         * Creating an instance starts the request at once; AsyncTask allows execute only once per
         * instance.
         */
        AsyncBinder(String url) {
            this.url = url;
            this.execute();
        }

        /**
         * Runs on a worker thread and stores the parsed JSON, or null on failure, for
         * onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            this.json = getJsonFromUrl(url, getToken());
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so onResult may touch views; it receives
         * null when the request or the parsing failed.
         */
        @Override
        protected void onPostExecute(Object o) {
            onResult(json);
            super.onPostExecute(o);
        }

        /**
         * By default no Authorization header is sent; subclasses return a token to add one. It is
         * called on the worker thread.
         */
        protected String getToken() {
            return null;
        }

        abstract void onResult(JsonElement jsonElement);
    }

    /**
     * Called on the background thread. Returns null for HTTP status 400 or above, on IOException
     * and for a body that is not JSON.
     */
    private JsonElement getJsonFromUrl(String urlString, String token) {
        JsonElement json = null;
        try {
            URL url = new URL(urlString);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if (token != null) {
                // The header value is the literal word OAuth, a space, then the token.
                urlConnection.setRequestProperty("Authorization", "OAuth " + token);
            }

            // getResponseCode performs the request; an error status is logged with the URL and
            // json stays null.
            if (urlConnection.getResponseCode() >= 400) {
                Log.e("authlog", "response:" + urlConnection.getResponseMessage() + " | uri: " + urlString);
            } else {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                StringBuilder builder = AsyncSearchRemote.streamToBuilder(in);
                JsonParser parser = new JsonParser();
                json = parser.parse(builder.toString());
            }
            urlConnection.disconnect();
        } catch (IOException | JsonParseException e) {
            // Errors are handed to ExceptionCatcher instead of being thrown to the caller.
            ExceptionCatcher.catchError(e);
        }
        return json;
    }

    /**
     * Static, so the cache outlives binder instances and is shared by every subclass; keys are
     * compared by the contents of the header map.
     */
    private static final Map<Map<String, String>, Picasso> picassosByHeaders = new HashMap<>();

    /**
     * Builds a client and Picasso instance once for each set of headers and reuses it after. The
     * map is read per request, and each entry is added with addHeader, so it does not replace
     * headers already present.
     */
    public Picasso picassoWithHeaders(final Map<String, String> headers) {
        // Any map with equal entries returns the cached instance, even when it is a different map
        // object.
        if (picassosByHeaders.containsKey(headers)) {
            return picassosByHeaders.get(headers);
        }

        OkHttpClient okClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override public Response intercept(Chain chain) throws IOException {
                Request.Builder requestBuilder = chain.request().newBuilder();
                for(Map.Entry<String, String> entry : headers.entrySet()) {
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        }).build();

        // The Picasso is built with this binder's context, and later binders with equal headers
        // reuse it.
        Picasso picasso = new Picasso.Builder(context)
            .downloader(new OkHttp3Downloader(okClient))
            .build();
        // The key is a copy, so later changes to the caller's map leave the stored key unchanged,
        // while the interceptor keeps reading the caller's map.
        picassosByHeaders.put(new HashMap<>(headers), picasso);
        return picasso;
    }


    /**
     * Called once from the constructor after the common parts are set. The holder is typed as
     * RecyclerView.ViewHolder, so subclasses cast it to their own holder type.
     */
    abstract void bind(SearchResult searchResult, RecyclerView.ViewHolder viewHolder);

}
